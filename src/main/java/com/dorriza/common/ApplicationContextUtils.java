/*
 * Keeps one static React context so native code that holds no module reference can still emit
 * named device events to JS.
 */
package com.dorriza.common;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ApplicationContextUtils {

    private static ReactContext reactContext;

    public static void setReactContext(ReactContext context) {
        reactContext = context;
    }

    public static void sendEvent(String eventName, ReadableMap params) {
        // Throws NullPointerException if called before setReactContext, that is, before
        // DorrizaPackage.createNativeModules has run.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
