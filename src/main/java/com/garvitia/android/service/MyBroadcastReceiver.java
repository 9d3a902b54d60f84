/*
 * Forwards every broadcast it receives to MyGcmListenerService by starting that service with an
 * intent that carries all of the broadcast's extras.
 */
package com.garvitia.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvitia.android.common.ILog;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";
    public MyBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ILog.d(TAG, "onReceive");

        Intent intentService = new Intent("com.garvitia.android.service.MyGcmListenerService");
        // setClass makes the intent explicit, so the service class, not the action string, picks
        // the target.
        intentService.setClass(context, com.garvitia.android.service.MyGcmListenerService.class);
        intentService.putExtras(intent);
        context.startService(intentService);
    }
}
