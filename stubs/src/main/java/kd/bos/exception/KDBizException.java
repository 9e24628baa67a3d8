// Stand-in of the platform's business exception: a message the user sees.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("KDBizException", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
