/*
 * Bridges file work to JavaScript as the "File" module. It checks, deletes, renames and hashes
 * files under the app's private files directory, downloads with progress events, and sends
 * multipart uploads. Most methods answer through the Promise; downloadFile instead resolves an
 * event name at once and reports later through device events under that name. Path arguments of
 * the file-system methods are appended to the files directory path, while download, upload and
 * openFile paths are used as given.
 */
package com.dorriza.modules;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorriza.common.DownloadUtils;
import com.dorriza.common.MimeUtil;
import com.dorriza.common.Progress;
import com.dorriza.common.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileModule extends ReactContextBaseJavaModule {

    /**
     * One client serves every upload call from this module instance.
     */
    OkHttpClient client = new OkHttpClient();

    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "File";
    }

    @ReactMethod
    public void isExist(String path, Promise promise) {
        String filePath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        // This is plain concatenation, so paths need a leading slash: "/a.txt" gives
        // "<filesDir>/a.txt", while "a.txt" gives "<filesDir>a.txt".
        path = filePath + path;
        File file = new File(path);
        if (file.exists()) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void deleteFile(String path, Promise promise) {
        String filePath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        path = filePath + path;
        File file = new File(path);
        if (file.exists()) {
            // Resolves delete's own result, so false means either no file or a failed delete.
            promise.resolve(file.delete());
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void moveFile(String oldPath, String newPath, Promise promise) {
        String filePath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        File file = new File(filePath + oldPath);
        if (!file.exists()) {
            promise.resolve(false);
        } else {
            File newFile = new File(filePath + newPath);
            // Both paths are under the files directory; false covers both a missing source and a
            // failed rename.
            promise.resolve(file.renameTo(newFile));
        }
    }

    @ReactMethod
    public void md5(String path, Promise promise) {
        String filePath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        path = filePath + path;
        File file = new File(path);
        // a missing file resolves to null
        promise.resolve(getFileMD5(file));
    }

    @ReactMethod
    public void sha1(String path, Promise promise) {
        String filePath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        path = filePath + path;
        File file = new File(path);
        // A missing path resolves null; a read failure, such as on a directory, rejects instead.
        if (!file.exists()) {
            promise.resolve(null);
        } else {
            try {
                promise.resolve(sha1(file));
            } catch (IOException e) {
                promise.reject(e);
            }

        }
    }

    @ReactMethod
    public void downloadFile(String url, String savePath, Promise promise) {
        ReactContext reactContext = getReactApplicationContext();
        String eventId = "filedownload_" + System.currentTimeMillis();

        // Resolved before the download starts, so JS holds the event name before the first event
        // is emitted.
        promise.resolve(eventId);
        // The save path is taken as given, not joined to the files directory.
        final File newSaveFile = new File(savePath);

        // Every event is emitted under eventId with a "message" of downloading, error or complete;
        // progress adds total and complete, and completion adds the saved file's SHA-1.
        Progress pg = new Progress() {
            @Override
            public void progress(int total, int receivedLen) {
                WritableMap params = Arguments.createMap();
                params.putString("message", "downloading");
                params.putInt("total", total);
                params.putInt("complete", receivedLen);
                sendEvent(reactContext, eventId, params);
            }

            @Override
            public void handleError(String message) {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "error");
                // The error event carries only the message "error"; the text passed in is not
                // forwarded.
                sendEvent(getReactApplicationContext(), eventId, ret);
            }

            @Override
            public void handleComplete() {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "complete");
                try {
                    ret.putString("sha1", sha1(newSaveFile));
                    sendEvent(getReactApplicationContext(), eventId, ret);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A hashing failure after the download turns into the error event, so complete
                    // is only sent with a hash.
                    handleError(e.getMessage());
                }

            }
        };
        DownloadUtils.download(url, savePath, pg);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Emits through RCTDeviceEventEmitter, where JS listens by event name.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public static String getFileMD5(File file) {
        // Returns null for anything that is not a regular file, including missing paths and
        // directories.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an unavailable algorithm, returns null rather than throwing.
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Signum 1 keeps the digest positive, and %032x restores leading zeros, so a digest
        // starting 0x0a still prints as "0a..." in 32 lowercase hex digits.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * Maps the path of each file in the directory to its MD5, descending into subdirectories when listChild is set.
     */
    public static Map<String, String> getDirMD5(File dir, boolean listChild) {
        if (!dir.isDirectory()) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        String md5 = null;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // Subdirectories are merged only when listChild is set; otherwise they fall to
            // getFileMD5, which returns null, so they are left out.
            if (file.isDirectory() && listChild) {
                map.putAll(getDirMD5(file, listChild));
            } else {
                md5 = getFileMD5(file);
                if (md5 != null) {
                    // Keys are full paths from getPath, so files of the same name in different
                    // folders stay apart.
                    map.put(file.getPath(), md5);
                }
            }
        }
        return map;
    }

    public static String sha1(File file) throws IOException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        FileInputStream inputStream = new FileInputStream(file);
        // Reads 1 MB at a time and always closes the stream, even when reading fails.
        byte[] bytes = new byte[1024 * 1024];
        int length;
        try {
            while ((length = inputStream.read(bytes)) != -1) {
                md.update(bytes, 0, length);
            }
        } finally {
            inputStream.close();
        }
        StringBuffer sb = new StringBuffer();
        // Produces 40 uppercase hex digits, unlike the lowercase MD5; each byte splits into a high
        // and a low nibble, so 0xAF gives "AF" even though the byte is negative.
        String hexDigits = "0123456789ABCDEF";
        for (byte b : md.digest()) {
            sb.append(hexDigits.charAt((b & 0xf0) >> 4));
            sb.append(hexDigits.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    @ReactMethod
    public void upload(ReadableMap files, ReadableMap others, String url, ReadableMap headers ,final Promise promise){
        Request request = uploadRequest(files, others, url, headers);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for any HTTP status, so error statuses also resolve with
                // their body text; only transport failures reject.
                promise.resolve(response.body().string());
            }
        });
    }

    /** The multipart POST that upload and uploadProgress send: file parts, then fields, then headers. */
    public static Request uploadRequest(ReadableMap files, ReadableMap others, String url, ReadableMap headers){
        ReadableMapKeySetIterator keySetIterator = files.keySetIterator();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        while (keySetIterator.hasNextKey()){
            String key = keySetIterator.nextKey();
            String filePath = files.getString(key);
            File file = new File(filePath);
            // Paths that do not exist are skipped without error, so the request may carry no file
            // parts.
            if(file.exists()){
                String mimeType = getMimeType(file);
                // Falls back to application/octet-stream when the extension has no known MIME
                // type.
                MediaType mediaType = MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType);
                bodyBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            }
        }
        keySetIterator = others.keySetIterator();
        while (keySetIterator.hasNextKey()){
            String key = keySetIterator.nextKey();
            String value = others.getString(key);
            bodyBuilder.addFormDataPart(key, value);
        }
        RequestBody requestBody = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        // header
        keySetIterator = headers.keySetIterator();
        while (keySetIterator.hasNextKey()){
            String key = keySetIterator.nextKey();
            requestBuilder.addHeader(key, headers.getString(key));
        }
        return requestBuilder.url(url).post(requestBody).build();
    }

    @ReactMethod
    public void uploadProgress(String url, ReadableMap files, ReadableMap params, ReadableMap headers, Promise promise){
        // Takes the same inputs as upload, but url comes first; UploadTask receives the event
        // emitter and the promise and is started with execute.
        new UploadTask(url, files, params, headers, getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class), promise).execute();
    }

    public static String getMimeType(File file) {
        // The type is looked up from the name's extension and is null when the extension is
        // unknown or absent.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
    }

    /**
     * 打开文件
     */
    @ReactMethod
    public void openFile(String path , Promise promise) {
        Intent intent=new Intent();
        // This flag is needed because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File( path );

        intent.setDataAndType(Uri.fromFile(file),  MimeUtil.getMimeType( file.getName() ));
        try {
            getReactApplicationContext().startActivity(intent);
            promise.resolve("Open File Success!");
        } catch (Exception e) {
            // Starting fails, for example, when no installed app handles the type; the call then
            // rejects with code "FCOP".
            promise.reject("FCOP", "未找到可打开程序");
        }
    }
}
