package account;

/** The user on whose behalf the support SDK sends a request. */
public interface ParamsSource {
    String getProfileId();
}
