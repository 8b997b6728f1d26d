/*
 * Supplies playStore and unityReceived to the other tests, and in run plays one session through:
 * billing setup, inventory, purchase, a notification, referrer and device queries, then destroy.
 * Messages to Unity are read from ShadowLog under the "Unity" tag. unityReceived polls the main
 * looper because billing results are posted from worker threads.
 */
package com.ixlario.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.brivelor.storagecoresdk.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part. Android (Robolectric) launches UnityPlayerActivity, the Play
 * Store and the device are stand-ins, and the calls are those of a game's script. Unity's messages
 * show in the log. Run it with: mvn -B -q test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /** Registers the Play Store stand-in, with two products, as the billing service the app binds. */
    static PlayStoreBillingService playStore() throws Exception {
        // Two products whose productIds are the SKUs the tests query.
        PlayStoreBillingService store = new PlayStoreBillingService(
                "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"100 Gems\",\"description\":\"Gems\"}",
                "{\"productId\":\"gems_500\",\"type\":\"inapp\",\"price\":\"$3.99\",\"title\":\"500 Gems\",\"description\":\"Gems\"}");
        // Binds this component name to the store's binder, so the helper's bindService connects to
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }
    
    /** Runs the main looper until Unity has received count messages since the last call; returns them. */
    static List<String> unityReceived(int count) throws InterruptedException {
        List<String> received = new ArrayList<String>();
        // Polls up to 501 times, 10 ms apart, which is about five seconds.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Rebuilt from the whole log on every pass, so no message is counted twice.
            received.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                received.add(item.msg);
            }
            // A count of 0 returns after the first idle, which lets tests check that nothing was
            // sent. A timeout returns fewer messages, so the caller's assertion fails instead of
            // hanging.
            if (received.size() >= count || i == 500) {
                break;
            }
            Thread.sleep(10);
        }
        // Clears every tag, so the next call counts only new messages.
        ShadowLog.clear();
        return received;
    }
    
    @Test
    public void run() throws Exception {
        // Prints every log line, Unity's messages included, to standard output.
        ShadowLog.stream = System.out;
        playStore();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        
        // The game's public key is not here, so no purchase is verified.
        activity.Initialize("", true);
        unityReceived(2);
        activity.QueryInventory(new String[] {"gems_100", "gems_500"});
        unityReceived(1);
        activity.PurchaseProduct("gems_100", "payload");
        unityReceived(1);
        
        LocalPush.Initialize(activity);
        LocalPush.PostLocalNotification("Your energy is full!", 60);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm now instead of waiting sixty seconds.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        LocalPush.CancelAllLocalNotifications();
        
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        shadowOf(Looper.getMainLooper()).idle();
        NativePlugin plugin = new NativePlugin();
        plugin.setActivity(activity);
        System.out.println("GetReferrerName: " + plugin.GetReferrerName() + "\nGetIpAddress: " + plugin.GetIpAddress()
                + "\nGetDeviceModel: " + plugin.GetDeviceModel() + "\nGetDeviceID: " + plugin.GetDeviceID()
                + "\nGetContryCode: " + plugin.GetContryCode() + "\nGetOSVersion: " + plugin.GetOSVersion());
        // With 4096-byte blocks, the 50000 available blocks are 204,800,000 bytes, which prints as
        // 195 MiB.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 60000, 50000);
        System.out.println("GetAvailableSpace: " + DiskUtil.GetAvailableSpace(activity.getFilesDir().getPath()) + " MiB");
        // Destroying the activity unbinds the billing service.
        controller.destroy();
    }
}
