/*
 * Registers the app's four native modules with React Native and supplies no view managers. React
 * Native calls createNativeModules with its context, and that call is also what makes
 * ApplicationContextUtils.sendEvent usable.
 */
package com.dorriza;

import com.dorriza.common.ApplicationContextUtils;
import com.dorriza.modules.EventModule;
import com.dorriza.modules.FileModule;
import com.dorriza.modules.GetuiModule;
import com.dorriza.modules.SwitchModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DorrizaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The context is stored in a static field before the modules are built. If a second
        // package instance is asked for modules, its context replaces this one.
        ApplicationContextUtils.setReactContext(reactContext);
        return Arrays.<NativeModule>asList(new EventModule(reactContext), new FileModule(reactContext),
                new GetuiModule(reactContext), new SwitchModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
