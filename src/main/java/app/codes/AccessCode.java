package app.codes;

/** An access code issued by the service, with its expiry and days of validity. */
public final class AccessCode {
    public final String code;
    public final long expiresAt;
    public final int ttlDays;

    public AccessCode(String code, long expiresAt, int ttlDays) {
        this.code = code;
        this.expiresAt = expiresAt;
        this.ttlDays = ttlDays;
    }
}
