/*
 * Turns each push message into a system notification. The title and message come from the bundle,
 * and a JSON "Params" value gives the action and detail that ride along as extras on the
 * MainActivity intent the notification opens. Tapping the notification starts that activity and
 * dismisses the notification.
 */
package com.dalvizo.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dalvizo.R;
import com.dalvizo.controllers.MainActivity;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmService extends GcmListenerService {

    /**
     * A single fixed id, so each new notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFY_ID = 101;

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String title = bundle.getString("title");
        String message = bundle.getString("message");
        JSONObject obj = null;
        try {
            // "Params" must be JSON with string keys "detail" and "action". If it is missing or
            // not valid JSON, or either key is absent, the exception is swallowed and no
            // notification appears.
            obj = new JSONObject(bundle.getString("Params", ""));
            String detail = obj.getString("detail");
            String action = obj.getString("action");
            sendNotification(action,title, message,detail);
        } catch (JSONException e) {

        }
    }

    private void sendNotification(String action,String title, String msg,String detail) {
        // The action and detail extras are what MainActivity receives when the notification is
        // tapped.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("action",action);
        intent.putExtra("detail",detail);
        // Required because the activity is started from a service context rather than from another
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 always reused, FLAG_CANCEL_CURRENT drops the old pending intent so
        // the newest extras are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // A missing title or message in the bundle leaves that field null on the notification. The
        // default notification sound plays, and auto-cancel removes the notification once it is
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.push).setContentTitle(title).setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setContentText(msg).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true);
        NotificationManager manager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, builder.build());
    }
}
