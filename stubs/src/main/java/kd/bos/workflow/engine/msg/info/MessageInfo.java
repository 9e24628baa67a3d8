// Stand-in of the platform's message-center message: sender, title, content, type and receivers.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a message's sender id, title, content, type and receiver user ids; the receiver list
 * starts empty and setUserIds keeps the given list itself.
 */
public class MessageInfo {
    private Long senderId;
    private String title;
    private String content;
    private String type;
    private List<Long> userIds = new ArrayList<>();

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
