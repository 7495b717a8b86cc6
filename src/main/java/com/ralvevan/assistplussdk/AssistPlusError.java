package com.ralvevan.assistplussdk;

/**
 * Failures reported to an {@link AssistPlusResponseHandler}.
 */
public enum AssistPlusError {
    UNAUTHORIZED_ACCESS,
    SDK_INTERNAL_ERROR,
    NO_INTERNET,
    SESSION_EXPIRED
}
