// Stand-in of the platform's push result: success, message, the saved targets' ids or the cache pages of unsaved ones.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Botp;
import kd.bos.standin.Store;

public class ConvertOperationResult {
    private boolean success;
    private String message = "";
    private String targetEntityNumber;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<String> cachePageIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The targets: the unsaved ones of the cache pages, else the saved ones; references loaded by the loader. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> loader, MainEntityType type) {
        List<DynamicObject> objs = new ArrayList<>();
        for (String pageId : cachePageIds) {
            objs.add(Botp.pushed(pageId));
        }
        if (cachePageIds.isEmpty()) {
            for (Object id : targetBillIds) {
                objs.add(Store.load(type.getName(), id));
            }
        }
        loader.accept(objs.toArray(), type);
        return objs;
    }

    public void updateTargetDataObject(String pageId, DynamicObject dataEntity) {
        Botp.putPushed(pageId, dataEntity);
    }
}
