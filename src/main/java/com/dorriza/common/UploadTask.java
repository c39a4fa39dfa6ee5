/*
 * Runs the multipart request built by FileModule.uploadRequest on an AsyncTask worker thread,
 * after swapping its body for a wrapper that counts bytes as OkHttp writes them. The counts pass
 * through publishProgress, so onProgressUpdate emits them on the main thread. onPostExecute
 * settles the promise there once the call has ended. The error field carries a failure from the
 * worker thread to onPostExecute.
 */
package com.dorriza.common;

import android.os.AsyncTask;

import com.dorriza.modules.FileModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Sends FileModule's upload request, emitting "uploadProgress" events {total, complete} while the
 * body is written; resolves the response body or rejects on failure.
 */
public class UploadTask extends AsyncTask<Void, Integer, String> {

    /**
     * One client is shared by every upload task.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final ReadableMap files;
    private final ReadableMap params;
    private final ReadableMap headers;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private final Promise promise;
    /**
     * Set only in doInBackground and read in onPostExecute. Non-null means reject, null means
     * resolve.
     */
    private IOException error;

    public UploadTask(String url, ReadableMap files, ReadableMap params, ReadableMap headers,
                      DeviceEventManagerModule.RCTDeviceEventEmitter emitter, Promise promise) {
        this.url = url;
        this.files = files;
        this.params = params;
        this.headers = headers;
        this.emitter = emitter;
        this.promise = promise;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Request request = FileModule.uploadRequest(files, params, url, headers);
        // The wrapper keeps the original body's type, length and bytes and intercepts only the
        // writing. Calling post also fixes the method as POST.
        request = request.newBuilder().post(countingBody(request.body())).build();
        try (Response response = client.newCall(request).execute()) {
            // The body text is read whatever the HTTP status is, so any completed response
            // resolves with its text.
            return response.body().string();
        } catch (IOException e) {
            // Returning null tells onPostExecute to reject with this exception.
            error = e;
            return null;
        }
    }

    private RequestBody countingBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Read once per writeTo, so every event from one write carries the same total. An
                // unknown length gives -1.
                final int total = (int) contentLength();
                BufferedSink counter = Okio.buffer(new ForwardingSink(sink) {
                    // A new sink is created on each writeTo, so the count restarts at zero if the
                    // body is written again.
                    private int complete;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // Bytes are forwarded before they are counted, so complete never exceeds
                        // what reached the real sink.
                        super.write(source, byteCount);
                        complete += byteCount;
                        // Called on the thread writing the body, which is the worker thread
                        // because execute is synchronous. For a 20000-byte body, the last event
                        // reports (20000, 20000).
                        publishProgress(total, complete);
                    }
                });
                body.writeTo(counter);
                // Without the flush, the bytes still held in Okio's buffer would never reach the
                // real sink, and the final count would fall short of total.
                counter.flush();
            }
        };
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        WritableMap progress = Arguments.createMap();
        // values[0] is total and values[1] the running count, matching the argument order given to
        // publishProgress.
        progress.putInt("total", values[0]);
        progress.putInt("complete", values[1]);
        emitter.emit("uploadProgress", progress);
    }

    @Override
    protected void onPostExecute(String body) {
        // The error field decides the outcome, because body is null only when error has been set.
        if (error != null) {
            promise.reject(error);
        } else {
            promise.resolve(body);
        }
    }
}
