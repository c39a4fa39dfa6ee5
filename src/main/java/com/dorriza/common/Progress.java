/*
 * Callback that DownloadUtils.download drives: progress once per chunk read, then handleError or
 * handleComplete.
 */
package com.dorriza.common;

public interface Progress {

    void progress(int total, int receivedLen);

    void handleError(String message);

    void handleComplete();
}
