// Stand-in of the platform's message center: a sent message is kept in the store as a msg_message record.
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    /** Keeps the message (receivers as comma-joined user ids) and returns its id. */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject msg = new DynamicObject(Meta.entity("msg_message"));
        msg.set("title", message.getTitle());
        msg.set("content", message.getContent());
        msg.set("type", message.getType());
        msg.set("sender", message.getSenderId());
        msg.set("receivers", message.getUserIds() == null ? "" : message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        msg.set("sendtime", TimeServiceHelper.now());
        return (Long) Store.save(msg);
    }
}
