/*
 * Streams a URL into a file on OkHttp's background threads and reports through a Progress
 * callback. progress is called after each chunk is written, then either handleError or
 * handleComplete. download returns before any bytes arrive, so the file is not there yet when it
 * returns. One shared client serves every download.
 */
package com.dorriza.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtils {

    private static final OkHttpClient client = new OkHttpClient();

    public static void download(String url, final String savePath, final Progress pg) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A connection failure reports only the exception message, and nothing is written
                // to savePath.
                pg.handleError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx response is closed and reported as "HTTP " plus the code, for example
                // "HTTP 404". The file is never opened in that case.
                if (!response.isSuccessful()) {
                    response.close();
                    pg.handleError("HTTP " + response.code());
                    return;
                }
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(savePath)) {
                    // contentLength is -1 when the server sends no length, so total can be -1
                    // while receivedLen still grows.
                    int total = (int) response.body().contentLength();
                    int receivedLen = 0;
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        receivedLen += len;
                        // The count is cumulative. A 5-byte body read in one chunk gives a single
                        // progress(5, 5).
                        pg.progress(total, receivedLen);
                    }
                } catch (IOException e) {
                    // A failure after the file is opened leaves whatever bytes were written at
                    // savePath and skips handleComplete.
                    pg.handleError(e.getMessage());
                    return;
                }
                pg.handleComplete();
            }
        });
    }
}
