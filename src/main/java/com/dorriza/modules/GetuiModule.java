/*
 * Exposes the Getui push client id to JavaScript and holds notification data that native code
 * stores for JS to collect later. All holding fields are static, so they are shared by every
 * module instance and survive until the process ends.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

public class GetuiModule extends ReactContextBaseJavaModule {

    public GetuiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getClientID(Promise promise){
        String cid = PushManager.getInstance().getClientid(getReactApplicationContext().getApplicationContext());
        promise.resolve(cid);
    }

    @Override
    public String getName() {
        return "Getui";
    }

    @ReactMethod
    public void getUndisposedNotification(Promise promise){
        // Each stored string is handed out once, because it is cleared after being resolved.
        if(notificationData!=null){
            promise.resolve(notificationData);
            notificationData = null;
        }else{
            promise.resolve(null);
        }
    }
    public static List<ReadableMap> notifyDataList = new ArrayList<>();

    public static void pushNotifyData(ReadableMap data) {
        GetuiModule.notifyDataList.add( data );
    }

    @ReactMethod
    public void popNotifyData(Promise promise) {
        ReadableMap notifyData = null;
        if(GetuiModule.notifyDataList.size()>0) {
            // The list acts as a stack: the newest pushed item is returned first, and an empty
            // list resolves null.
            notifyData = GetuiModule.notifyDataList.get( GetuiModule.notifyDataList.size()-1 );
            GetuiModule.notifyDataList.remove( notifyData );
        }
        promise.resolve( notifyData );
    }

    @ReactMethod
    public void clear(){
        // Drops the queued items only; the notificationData string is untouched.
        GetuiModule.notifyDataList.clear();
    }

    private static String notificationData;
    public static List<String> notificationList = new ArrayList<>();

    public static void setNotificationData(String data){
        // A new value overwrites one not yet collected.
        notificationData = data;
    }
}
