/*
 * Schedules one-shot local notifications through AlarmManager and can cancel all of them.
 * Initialize must run first, because it stores the Activity, fetches AlarmManager and creates
 * senderList, which every later call uses. The PendingIntent of each posted alarm is kept in
 * senderList, so CancelAllLocalNotifications cancels exactly those alarms.
 */
package com.ixlario.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class LocalPush {
    /**
     * Cast to Activity on each use, so anything else passed to Initialize fails with a
     * ClassCastException.
     */
    static Object activity;
    
    public static ArrayList<PendingIntent> senderList;
    public static AlarmManager alarmManager;
    static final String TAG = "TSLocalPush";
    
    public static void Initialize(Object _activity) {
        Logging("local push initialized");
        activity = _activity;
        alarmManager = (AlarmManager) ((Activity)activity).getSystemService(Context.ALARM_SERVICE);
        senderList = new ArrayList<PendingIntent>();
    }
    
    public static void PostLocalNotification(String msg, int triggerTime) {
        Logging("Post local noti!\nmsg: " + msg + "\ninterval: " + triggerTime);
        
        Intent notificationIntent = new Intent((Activity) activity, AlarmReceiver.class);
        notificationIntent.putExtra("msg", msg);

        // The current list size serves as the request code, which gives each alarm its own
        // PendingIntent. Equal codes would let a later intent reuse an earlier one and keep the
        // earlier message.
        PendingIntent sender = PendingIntent.getBroadcast((Activity) activity, senderList.size(), notificationIntent, 0);
        senderList.add(sender);

        long firstTime = System.currentTimeMillis();
        // triggerTime is in seconds: for example, 60 puts the alarm 60,000 ms after now. The 1000L
        // makes the product a long.
        firstTime += triggerTime * 1000L;

        // RTC does not wake the device; the alarm is delivered when the device next wakes.
        alarmManager.set(AlarmManager.RTC, firstTime, sender);
    }
    
    public static void CancelAllLocalNotifications() {
        Logging("CancelAllLocalNotifications");
        // Cancel all the notifications that were created using this intent
        for (int i = senderList.size() - 1; i >= 0; --i) {
            alarmManager.cancel(senderList.get(i));
        }
        senderList.clear();
    }
    
    static void Logging(String log)
    {
        Log.v(TAG, log);
    }
}
