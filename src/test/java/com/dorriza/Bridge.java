/*
 * Builds a ReactApplicationContext whose CatalystInstance is a dynamic proxy. On that proxy,
 * getJSModule returns an emitter that appends every event to events, and every other method
 * returns a do-nothing queue configuration. The constructor then asks DorrizaPackage for its
 * modules and indexes them by getName. Call turns a Promise into a CompletableFuture. await pumps
 * the Robolectric main looper while it polls, so work posted back to the main thread, such as
 * AsyncTask results and progress events, can finish while a test waits.
 */
package com.dorriza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.bridge.ReactBridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays React Native's part that can't run on the JVM: the JS side (a recording event emitter and
 * promises) and the native bridge (shadows), around the modules as the project's package creates them.
 */
public class Bridge {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    /**
     * A copy-on-write list, because events may be appended from background threads while await
     * streams over the list.
     */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> modules = new HashMap<>();

    public Bridge() {
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});
        // Every method on this queue configuration returns null.
        ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (p, m, a) -> null);
        context.initializeWithInstance(proxy(CatalystInstance.class,
                (p, m, a) -> m.getName().equals("getJSModule") ? emitter : queues));
        for (NativeModule module : new DorrizaPackage().createNativeModules(context)) {
            // Keyed by getName, so the test names are "Event", "File", "Getui" and "Switch". If
            // two modules shared a name, only the last would remain.
            modules.put(module.getName(), module);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        // An unknown name gives null. A mismatched type fails with ClassCastException at the
        // caller's assignment.
        return (T) modules.get(name);
    }

    /** The data of the first event of that name whose data holds the pair, waiting for it. */
    public JavaOnlyMap event(String name, String key, Object value) {
        // Rescans every recorded event on each poll and returns the first match. For example,
        // event(id, "message", "complete") skips earlier "downloading" events with the same id.
        // Data that is not a JavaOnlyMap throws ClassCastException.
        return await(() -> events.stream().filter(e -> e[0].equals(name) && value.equals(((JavaOnlyMap) e[1]).toHashMap().get(key)))
                .map(e -> (JavaOnlyMap) e[1]).findFirst().orElse(null));
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // type.cast confirms the proxy implements the requested interface and returns it typed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Runs the main looper until the supplier gives a value, for at most ten seconds. */
    public static <T> T await(Supplier<T> supplier) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Running the queued main-looper tasks before each check is what lets onProgressUpdate
            // and onPostExecute run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            try {
                // Pausing 10 ms between polls gives OkHttp and AsyncTask threads time to work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption turns into a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A promise as JS holds it: how it settled ("resolve" or "reject") and with what. */
    public static class Call {
        /**
         * Completes only once, with the first Promise method called. Any later resolve or reject
         * is ignored.
         */
        private final CompletableFuture<Object[]> settled = new CompletableFuture<>();
        public final Promise promise = proxy(Promise.class, (p, m, a) -> {
            // Stores the Promise method's name and its argument array, for example {"resolve",
            // [true]}.
            settled.complete(new Object[] {m.getName(), a});
            return null;
        });

        public Object[] settled(String how) {
            // getNow(null) stays null until the promise settles, so await keeps polling. A promise
            // resolved with null still produces a non-null pair.
            Object[] result = await(() -> settled.getNow(null));
            // Fails when the promise settled the other way, for example a reject where a resolve
            // was expected.
            assertEquals(how, result[0]);
            return (Object[]) result[1];
        }

        public Object value() {
            // The first argument passed to resolve. A promise resolved with null returns null
            // here, which AppTest's second notification request relies on.
            return settled("resolve")[0];
        }
    }

    @Implements(Arguments.class)
    public static class ShadowArguments {
        /**
         * Makes maps built with Arguments.createMap plain JavaOnlyMaps, so tests can cast them and
         * compare them with JavaOnlyMap.of.
         */
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    @Implements(ReactBridge.class)
    public static class ShadowReactBridge {
        /**
         * Empty, so ReactBridge's static initialisation does no native work on the JVM.
         */
        @Implementation
        public static void staticInit() {
        }
    }
}
