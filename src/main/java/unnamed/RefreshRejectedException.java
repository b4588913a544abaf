package unnamed;

/** The gateway refused a refresh token (400 invalid_grant). */
public final class RefreshRejectedException extends Exception {
    public RefreshRejectedException() {
        super("invalid_grant");
    }
}
