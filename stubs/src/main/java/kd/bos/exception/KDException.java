// Stand-in of the platform's exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        return msg == null || args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
