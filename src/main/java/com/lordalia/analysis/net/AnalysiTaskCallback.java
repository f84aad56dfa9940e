package com.lordalia.analysis.net;

/**
 * The answer of an upload: the server's text, or an error type (an HTTP status, or -1 when the
 * server could not be reached).
 */
public interface AnalysiTaskCallback<T> {
    void onSuccess(T t);

    void onError(int errorType);
}
