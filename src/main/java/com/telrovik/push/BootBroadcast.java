/*
 * A receiver that writes one log line when the device finishes booting.
 */
package com.telrovik.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
 * 开机广播
 */
public class BootBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored, and nothing is started even on boot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
        	Log.i("push_service", "BroadcastReceiver");
        }
	}

}
