/*
 * Builds and posts a notification when an alarm broadcast scheduled by LocalPush arrives, using
 * the msg extra as its text and the app name as its title. Tapping the notification opens
 * UnityPlayerActivity. Each post takes a new ID from the static counter, so earlier notifications
 * stay instead of being replaced.
 */
package com.ixlario.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    static final String TAG = "AlarmReceiver";
    
    /**
     * Incremented after each post. Because it is static, it starts again at zero whenever the
     * process is created anew.
     */
    public static int notiID = 0;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Received!");
        
        // Set up an intent so that tapping the notifications returns to this app:
        Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Instantiate a Builder object.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1");
        
        builder.setContentIntent(contentIntent);
        
        Resources appR = context.getResources();
        // The icon and app name are looked up by resource name in the host package at run time, so
        // no compiled R class of this package is needed.
        int iconId = appR.getIdentifier("app_icon", "mipmap", context.getPackageName());
        builder.setSmallIcon(iconId);
        builder.setAutoCancel(true);

        int appNameId = appR.getIdentifier("app_name", "string", context.getPackageName());
        String appName = context.getString(appNameId);
        String text = intent.getExtras().getString("msg");
        
        builder.setContentTitle(appName);
        builder.setContentText(text);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        builder.setWhen(System.currentTimeMillis());
        
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notiID++, builder.build());
    }
}
