/*
 * Follows local notifications from scheduling to display. PostLocalNotification sets an RTC alarm
 * at now plus the given seconds, each with its own request code. Firing an alarm's PendingIntent
 * posts a notification titled with app_name, with the message as its text, app_icon as its small
 * icon and an intent that opens UnityPlayerActivity. CancelAllLocalNotifications removes every
 * scheduled alarm.
 */
package com.ixlario.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    @Test
    public void postedAlarmsBecomeNotificationsAndCancelAllRemovesThem() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Initialize runs before any posting, which the scheduling uses.
        LocalPush.Initialize(activity);
        // Read before posting. The 1000 ms delta in the checks absorbs the time in between.
        long now = System.currentTimeMillis();
        LocalPush.PostLocalNotification("Energy full", 60);
        LocalPush.PostLocalNotification("Come back", 30 * 24 * 3600);
        
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).getType());
        assertEquals(now + 60000L, scheduled.get(0).getTriggerAtMs(), 1000);
        // The L makes the product a long: 2,592,000,000 ms for 30 days would overflow an int.
        assertEquals(now + 30 * 24 * 3600000L, scheduled.get(1).getTriggerAtMs(), 1000);
        // Distinct request codes keep the second PendingIntent from replacing the first.
        assertNotEquals(shadowOf(scheduled.get(0).operation).getRequestCode(), shadowOf(scheduled.get(1).operation).getRequestCode());
        
        scheduled.get(0).operation.send();
        scheduled.get(1).operation.send();
        // The sent broadcasts are delivered only when the looper idles.
        shadowOf(activity.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        Notification first = posted.get(0);
        assertEquals(activity.getString(com.igaworks.v2.core.unity.R.string.app_name), first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy full", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getResources().getIdentifier("app_icon", "mipmap", activity.getPackageName()), first.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        
        LocalPush.CancelAllLocalNotifications();
        // Both alarms are gone, so cancelling reaches every alarm posted, not just the last one.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}
