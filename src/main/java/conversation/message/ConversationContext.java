package conversation.message;

import account.ParamsSource;
import errors.ErrorCode;

/** The conversation that messages belong to: its session token, and who hears of a rejected token. */
public class ConversationContext {
    /** Told when the service rejects the session's token, so that the user signs in again. */
    public interface AuthHandler {
        void onAuthError(ParamsSource source, ErrorCode errorCode);
    }

    private final String sessionToken;
    private final AuthHandler authHandler;

    public ConversationContext(String sessionToken, AuthHandler authHandler) {
        this.sessionToken = sessionToken;
        this.authHandler = authHandler;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public AuthHandler getAuthHandler() {
        return authHandler;
    }
}
