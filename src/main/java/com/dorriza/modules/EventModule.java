/*
 * Exposes a JS module named "Event" whose sendEvent passes an event name and parameter map from
 * JavaScript to ApplicationContextUtils.sendEvent.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.dorriza.common.ApplicationContextUtils;

public class EventModule extends ReactContextBaseJavaModule {

    public EventModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Event";
    }

    @ReactMethod
    public void sendEvent(String eventName, ReadableMap param){
        // The map is forwarded as is.
        ApplicationContextUtils.sendEvent(eventName, param);
    }
}
