/*
 * Renders the same "nndx" component as MainActivity. Each screen the JS opens gets its own
 * activity and React root.
 */
package com.dorriza;

import com.facebook.react.ReactActivity;

/**
 * A further screen of the JS app, opened by Switch.goTo / replace with its params as intent extras
 * (Switch.getParams hands them to JS).
 */
public class RNContainerActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "nndx";
    }
}
