package com.dorriza.common;

import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Posts files, params and headers as a multipart form, emitting "uploadProgress" events
 * {total, complete} while the body is sent; resolves the response body or rejects on failure.
 */
public class UploadTask extends AsyncTask<Void, Integer, String> {

    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final ReadableMap files;
    private final ReadableMap params;
    private final ReadableMap headers;
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private final Promise promise;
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
        MultipartBody.Builder rqbBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        ReadableMapKeySetIterator keySetIterator = files.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            File file = new File(files.getString(key));
            if (file.exists()) {
                MediaType mediaType = MediaType.parse(MimeUtil.getMimeType(file.getName()));
                rqbBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            }
        }
        keySetIterator = params.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            rqbBuilder.addFormDataPart(key, params.getString(key));
        }
        Request.Builder requestBuilder = new Request.Builder();
        keySetIterator = headers.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            requestBuilder.addHeader(key, headers.getString(key));
        }
        Request request = requestBuilder.url(url).post(countingBody(rqbBuilder.build())).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (IOException e) {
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
                final int total = (int) contentLength();
                BufferedSink counter = Okio.buffer(new ForwardingSink(sink) {
                    private int complete;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        complete += byteCount;
                        publishProgress(total, complete);
                    }
                });
                body.writeTo(counter);
                counter.flush();
            }
        };
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        WritableMap progress = Arguments.createMap();
        progress.putInt("total", values[0]);
        progress.putInt("complete", values[1]);
        emitter.emit("uploadProgress", progress);
    }

    @Override
    protected void onPostExecute(String body) {
        if (error != null) {
            promise.reject(error);
        } else {
            promise.resolve(body);
        }
    }
}
