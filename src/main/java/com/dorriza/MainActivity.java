/*
 * Hosts the JS component "nndx". When a notification tap launches it, the activity hands that
 * notification's data string to GetuiModule.
 */
package com.dorriza;

import android.os.Bundle;

import com.dorriza.common.NotificationUtils;
import com.dorriza.modules.GetuiModule;
import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "nndx";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The data is stored before super.onCreate, so it is already waiting when React starts. A
        // launch without the extra leaves any earlier stored data untouched.
        String data = getIntent().getStringExtra(NotificationUtils.NOTIFICATION_DATA);
        if (data != null) {
            GetuiModule.setNotificationData(data);
        }
        super.onCreate(savedInstanceState);
    }
}
