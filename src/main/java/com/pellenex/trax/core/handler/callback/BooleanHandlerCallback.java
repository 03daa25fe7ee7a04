package com.pellenex.trax.core.handler.callback;

/**
 * Result of a request that only succeeds or fails. errorMessage is the user-facing text (null on
 * success), serverMessage the text the server sent, if any.
 */
public interface BooleanHandlerCallback {

    void didCompleteRequest(boolean success, String errorMessage, String serverMessage);
}
