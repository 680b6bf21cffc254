/*
 * Decides whether a failed download is retried: never from attempt five on, otherwise on stopping,
 * socket, unknown-host and end-of-stream errors, and on HTTP 5xx, 408 or 429.
 */
package ru.obsaro.veyro;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class DownloadPolicy {
    static boolean retry(Throwable error, int attempt, boolean stopping) {
        if (attempt >= 5) return false;
        if (stopping || error instanceof SocketTimeoutException
                || error instanceof SocketException) return true;
        if (error instanceof Api.HttpFailure f) {
            return f.status >= 500 || f.status == 408 || f.status == 429;
        }
        return error instanceof UnknownHostException || error instanceof EOFException;
    }
}
