/*
 * Lets JavaScript open, replace and close screens. Each new screen is an RNContainerActivity that
 * gets the JS parameter map as intent extras, which getParams reads back.
 */
package com.dorriza.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.dorriza.RNContainerActivity;

public class SwitchModule extends ReactContextBaseJavaModule {
    public SwitchModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Switch";
    }

    @ReactMethod
    public void goTo(ReadableMap data){
        Intent i = new Intent(getReactApplicationContext(),RNContainerActivity.class);
        i.putExtras(Arguments.toBundle(data));
        // This flag is needed because the start comes from the application context, not from an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(i);
    }

    @ReactMethod
    public void replace(ReadableMap data){
        // Starts the new screen first, then finishes whichever activity is current at that moment.
        goTo(data);
        goBack();
    }
    @ReactMethod
    public void getParams(Promise promise){
        Activity activity = getCurrentActivity();
        // Resolves null when no activity is current or its intent has no extras.
        Bundle extras = activity == null ? null : activity.getIntent().getExtras();
        promise.resolve(extras == null ? null : Arguments.fromBundle(extras));
    }

    @ReactMethod
    public void goBack(){
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
