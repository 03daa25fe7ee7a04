package com.pellenex.trax.core.handler.callback;

/**
 * Result of a request that delivers a value; a null result means the request failed.
 */
public interface GenericHandlerCallback<T> {

    void didCompleteRequest(T result, String errorMessage);
}
