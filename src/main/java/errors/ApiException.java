package errors;

/** A request to the support service failed; [errorCode] says how. */
public class ApiException extends RuntimeException {
    public final ErrorCode errorCode;

    public ApiException(ErrorCode errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }
}
