// Stand-in of the platform's result of an operation: success, messages, and the pks it succeeded on.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<String> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The validation errors, one text per failed bill. */
    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
        success = false;
    }
}
