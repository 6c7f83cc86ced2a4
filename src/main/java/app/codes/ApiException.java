package app.codes;

/** The server's error, or bad_reply, for a rejected call. */
public class ApiException extends Exception {
    public final int code;

    public ApiException(String error) {
        this(error, 0);
    }

    public ApiException(String error, int code) {
        super(error);
        this.code = code;
    }
}
