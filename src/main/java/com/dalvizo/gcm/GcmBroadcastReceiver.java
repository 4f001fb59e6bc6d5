/*
 * Retargets each incoming push broadcast at GcmService and starts it as a wakeful service, keeping
 * the device awake while the message is handled, then reports RESULT_OK.
 */
package com.dalvizo.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmService.class.getName());
        // setComponent changes the received intent in place, so the original extras are passed on
        // to the service.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
