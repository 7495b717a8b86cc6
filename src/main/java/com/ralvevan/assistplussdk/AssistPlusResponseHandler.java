package com.ralvevan.assistplussdk;

/**
 * Receives the result of an AssistPlus call, on the main thread.
 */
public interface AssistPlusResponseHandler<T> {

    void onSuccess(T response);

    void onFailure(AssistPlusError error);
}
