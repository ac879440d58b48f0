/*
 * Sends a confirmation-rejected reply for a conversation that already has an issue, then merges
 * the server's answer back into this message. send builds form parameters and posts them through
 * fetch. fetch calls the parent fetch, which uses the request chain from buildRequest. send then
 * parses the response, takes its fields, id and status, refreshes state and saves the message.
 * Errors are rethrown after their side effects: an expired reopen window changes the status, and
 * auth-token errors are reported to the conversation's auth handler.
 */
package conversation.message;

import util.StringUtils;
import network.RequestParams;
import network.Request;
import network.PathRequest;
import network.AuthRequest;
import network.RetryRequest;
import network.ErrorMapRequest;
import network.JsonRequest;
import network.HeaderRequest;
import network.LoggingRequest;
import network.ResponseRequest;
import network.HttpRequest;
import errors.ApiException;
import errors.ErrorCode;
import account.ParamsSource;
import http.HttpResponse;
import issue.ConversationTarget;
import java.util.Map;

public class ConfirmationRejectedMessage extends ConfirmationMessage {

    public ConfirmationRejectedMessage(
            String id,
            String body,
            long timestamp,
            ConversationContext conversation,
            int status) {
        super(id, body, timestamp, conversation, false, MessageKind
                .CONFIRMATION_REJECTED, status);
    }

    /**
     * Used only by copy(); all state copying is left to the parent copy constructor.
     */
    private ConfirmationRejectedMessage(ConfirmationRejectedMessage other) {
        super(other);
    }

    @Override
    HttpResponse fetch(String target, Map<String, String> params) {
        try {
            return super.fetch(target, params);
        } catch (ApiException apiError) {
            // An expired reopen window still moves the message to its final status
            if (apiError.errorCode == ErrorCode.CONVERSATION_REOPEN_EXPIRED) {
                setStatus(3);
            }
            throw apiError;
        }
    }

    @Override
    public void send(ParamsSource source, ConversationTarget target) {

        // Precondition: the target must have an issue id; an empty one fails fast, before any
        // parameters are built or any request is made.
        if (StringUtils.isEmpty(target.getIssueId())) {
            throw new UnsupportedOperationException("ConfirmationRejectedMessageDM send called with " +
                    "conversation in pre issue mode.");
        }
        Map<String, String> params = RequestParams.create(source);
        params.put("body", body);

        params.put("type", "ncr");
        params.put("refers", "");

        try {
            HttpResponse response = fetch(buildPath(target), params);
            Message newMessage = appContext.getMessageParser()
                    .parse(response.body);
            // The parsed reply overwrites this message in place rather than replacing it, so id
            // and status are also set directly before updateState and the save.
            copyFrom(newMessage);
            this.id = newMessage.id;
            this.status = newMessage.status;
            updateState();
            appContext.getMessageStore().save(this);
        } catch (ApiException apiError) {
            if (apiError.errorCode == ErrorCode.INVALID_AUTH_TOKEN ||
                    apiError.errorCode == ErrorCode.AUTH_TOKEN_NOT_PROVIDED) {
                conversation.getAuthHandler().onAuthError(source, apiError.errorCode);
            }
            throw apiError;
        }
    }

    @Override
    public ConfirmationRejectedMessage copy() {
        return new ConfirmationRejectedMessage(this);
    }

    @Override
    Request buildRequest(String target) {
        Request base = new PathRequest(target, conversation, appContext);
        // Each wrapper takes the previous request, so PathRequest is innermost and HttpRequest
        // outermost; the message timestamp, as a string, is the last value handed to AuthRequest.
        base = new AuthRequest(base, appContext, getSessionToken(), target,
                String.valueOf(this.timestamp));
        base = new RetryRequest(base, appContext);
        base = new ErrorMapRequest(base);
        base = new JsonRequest(base);
        base = new HeaderRequest(base, appContext);
        base = new LoggingRequest(base);
        base = new ResponseRequest(base);
        base = new HttpRequest(base);
        return base;
    }

    @Override
    public boolean isPreIssueMode() {
        return true;
    }
}
