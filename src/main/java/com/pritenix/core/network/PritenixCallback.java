/*
 * Receives the outcome of an asynchronous API call, either the parsed result or the wrapped
 * network error.
 */
package com.pritenix.core.network;

public interface PritenixCallback<T> {

    void handleSuccess(T object);

    void handleError(PritenixNetworkErrorException error);
}
