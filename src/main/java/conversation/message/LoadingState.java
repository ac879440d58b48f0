/*
 * Enumerates three loading states: NONE, LOADING and ERROR.
 */
package conversation.message;

public enum LoadingState {
    NONE, LOADING, ERROR;
}
