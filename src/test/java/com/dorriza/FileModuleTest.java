/*
 * Robolectric tests for FileModule, driven through Bridge. They cover existence checks, moves and
 * deletes on JS-style paths, file and folder digests, downloads that report events, multipart
 * uploads with and without progress, and opening a file in a viewer. Downloads and uploads go to a
 * local MockWebServer. Answers come back through Bridge.Call promises and Bridge.event, both of
 * which pump the main looper until the module responds. Files are created under the context's
 * files folder, which the module treats as the root of the paths JS passes.
 */
package com.dorriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dorriza.Bridge.Call;
import com.dorriza.modules.FileModule;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    private final Bridge bridge = new Bridge();
    /**
     * Declared after bridge, since field initialisers run in order and this one needs the bridge's
     * modules.
     */
    private final FileModule file = bridge.module("File");
    private final MockWebServer server = new MockWebServer();
    /**
     * A path such as "/a.txt" refers to a.txt inside this folder, as the existence test shows.
     */
    private final File dir = bridge.context.getFilesDir();

    @After
    public void shutDown() throws Exception {
        server.shutdown();
    }

    private File write(String name, String content) throws Exception {
        File f = new File(dir, name);
        // Creating the parent folders lets nested names such as "d/sub/g.txt" be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private Object call(String method, String... paths) throws Exception {
        Call call = new Call();
        // moveFile takes two paths, so it is called directly. The single-path methods share the
        // signature (String, Promise) and are found by reflection.
        if (method.equals("moveFile")) {
            file.moveFile(paths[0], paths[1], call.promise);
        } else {
            // If the module throws, invoke wraps the exception in InvocationTargetException, which
            // fails the test.
            FileModule.class.getMethod(method, String.class, com.facebook.react.bridge.Promise.class).invoke(file, paths[0], call.promise);
        }
        // Each of these methods is expected to resolve. A reject fails inside settled.
        return call.value();
    }

    @Test
    public void existsDeletesAndMovesUnderFilesFolder() throws Exception {
        write("a.txt", "a");
        assertEquals(true, call("isExist", "/a.txt"));
        assertEquals(true, call("moveFile", "/a.txt", "/b.txt"));
        // Once a.txt has been moved away, moving it again resolves false instead of rejecting.
        assertEquals(false, call("moveFile", "/a.txt", "/c.txt"));
        assertEquals(true, call("deleteFile", "/b.txt"));
        // Deleting a file that is already gone also resolves false: the first delete gives true,
        // the second false.
        assertEquals(false, call("deleteFile", "/b.txt"));
        assertEquals(false, call("isExist", "/b.txt"));
    }

    @Test
    public void digestsOfFilesAndFolders() throws Exception {
        write("d/f.txt", "file4");
        File nested = write("d/sub/g.txt", "hello");
        // Both digests are of the 5-byte content "file4". md5 comes back as 32 lower-case hex
        // characters and sha1 as 40 upper-case ones.
        assertEquals("025ad219ece1125a8f5a0e74e32676cb", call("md5", "/d/f.txt"));
        assertEquals("1B641BF4F6B84EFCD42920FF1A88FF2F97FB9D08", call("sha1", "/d/f.txt"));
        // With the flag set, getDirMD5 descends into sub, so it finds two files, f.txt and
        // sub/g.txt, keyed by their full paths.
        Map<String, String> md5s = FileModule.getDirMD5(new File(dir, "d"), true);
        assertEquals(2, md5s.size());
        assertEquals("5d41402abc4b2a76b9719d911017c592", md5s.get(nested.getPath()));
    }

    @Test
    public void downloadReportsProgressThenCompleteWithSha1() throws Exception {
        server.enqueue(new MockResponse().setBody("file4"));
        File saved = new File(dir, "saved.txt");
        Call call = new Call();
        file.downloadFile(server.url("/f").toString(), saved.getPath(), call.promise);
        // downloadFile resolves an event id straight away. Progress then arrives as events named
        // by that id, each with a "message" field.
        String eventId = (String) call.value();
        // The first "downloading" event must already show complete 5, the whole 5-byte body.
        assertEquals(5, bridge.event(eventId, "message", "downloading").getInt("complete"));
        // The "complete" event carries the saved file's sha1, which equals the one computed in the
        // digest test for the same content.
        assertEquals("1B641BF4F6B84EFCD42920FF1A88FF2F97FB9D08", bridge.event(eventId, "message", "complete").getString("sha1"));
        assertEquals("file4", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadReportsErrorOnHttpFailure() throws Exception {
        // Even on a 404, downloadFile still resolves an id. The failure appears as an "error"
        // event, not as a reject.
        server.enqueue(new MockResponse().setResponseCode(404));
        Call call = new Call();
        file.downloadFile(server.url("/f").toString(), new File(dir, "x").getPath(), call.promise);
        // Passes once an "error" event appears. Otherwise the ten-second wait fails the test.
        bridge.event((String) call.value(), "message", "error");
    }

    private RecordedRequest assertUploaded(Call call) throws Exception {
        assertEquals("ok", call.value());
        RecordedRequest request = server.takeRequest();
        assertEquals("t", request.getHeader("X-Token"));
        String body = request.getBody().readUtf8();
        // The file part carries its field name and the file's base name, and the content "hello"
        // is sent as is.
        assertTrue(body, body.contains("name=\"doc\"; filename=\"a.txt\"") && body.contains("hello"));
        assertTrue(body, body.contains("name=\"kind\"") && body.contains("note"));
        return request;
    }

    @Test
    public void uploadPostsMultipartFormAndResolvesBody() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Call call = new Call();
        // The files map goes from field name to path. The extension-less "raw" file is uploaded
        // too, but only the doc part and the kind field are checked.
        file.upload(JavaOnlyMap.of("doc", write("a.txt", "hello").getPath(), "raw", write("raw", "x").getPath()), JavaOnlyMap.of("kind", "note"),
                server.url("/up").toString(), JavaOnlyMap.of("X-Token", "t"), call.promise);
        assertUploaded(call);
    }

    @Test
    public void uploadRejectsWhenNothingListens() throws Exception {
        // Starting and then stopping the server yields a URL on a port where nothing listens, so
        // the connection fails and the promise must reject.
        server.start();
        String url = server.url("/up").toString();
        server.shutdown();
        Call call = new Call();
        file.upload(new JavaOnlyMap(), JavaOnlyMap.of("kind", "note"), url, new JavaOnlyMap(), call.promise);
        call.settled("reject");
    }

    @Test
    public void uploadProgressEmitsProgressThenResolvesBody() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Call call = new Call();
        // The argument order differs from upload: here the URL comes first.
        file.uploadProgress(server.url("/up").toString(), JavaOnlyMap.of("doc", write("a.txt", "hello").getPath()),
                JavaOnlyMap.of("kind", "note"), JavaOnlyMap.of("X-Token", "t"), call.promise);
        long size = assertUploaded(call).getBodySize();
        // Waits for the event whose complete equals the number of bytes the server received, which
        // is the last event. Its total must equal the same number.
        assertEquals((int) size, bridge.event("uploadProgress", "complete", (int) size).getInt("total"));
    }

    @Test
    public void openFileStartsViewIntentWithMimeType() throws Exception {
        // The content does not matter here, because the type comes from the ".pdf" extension.
        File doc = write("report.pdf", "%PDF");
        Call call = new Call();
        file.openFile(doc.getPath(), call.promise);
        call.value();
        // Returns the intent that openFile started through the application, as recorded by
        // Robolectric.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(doc), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }
}
