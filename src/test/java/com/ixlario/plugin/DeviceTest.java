/*
 * Checks NativePlugin's device queries and DiskUtil against values set up through Robolectric's
 * shadows. plugin() builds a fresh NativePlugin each time, so a value seen by a new plugin, such
 * as the referrer, is kept outside any one instance.
 */
package com.ixlario.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivelor.storagecoresdk.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    
    NativePlugin plugin() {
        NativePlugin plugin = new NativePlugin();
        plugin.setActivity(activity);
        return plugin;
    }
    
    @Test
    public void installReferrerReachesBothReceivers() {
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        // The broadcast reaches its receivers only when the main looper idles.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("utm_source=ads", plugin().GetReferrerName());
        // The log line under that tag shows that the second receiver got the same referrer.
        assertEquals("referrer: utm_source=ads", ShadowLog.getLogsForTag("Adbrix").get(0).msg);
        // A referrer broadcast without the extra resets the name to "organic".
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("organic", plugin().GetReferrerName());
    }
    
    @Test
    public void deviceModelNamesAnEmulatorFromItsRunningService() {
        NativePlugin plugin = plugin();
        // With no matching running service, the model is Build.MODEL unchanged.
        assertEquals(Build.MODEL, plugin.GetDeviceModel());
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // A running service with this process name changes the answer that GetDeviceModel gives.
        service.process = "com.vphone.launcher:remote";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(service));
        assertEquals("NOX", plugin.GetDeviceModel());
    }
    
    @Test
    public void deviceIdStaysAndCountryCodeHasThreeLetters() {
        assertEquals(plugin().GetDeviceID(), plugin().GetDeviceID());
        // The default locale's two-letter country must come back as three letters.
        Locale.setDefault(Locale.KOREA);
        assertEquals("KOR", plugin().GetContryCode());
    }
    
    @Test
    public void availableSpaceIsInWholeMebibytes() {
        // The arguments are block count, free blocks and available blocks. With ShadowStatFs's
        // 4096-byte blocks, the 1000 available blocks are 4,096,000 bytes, which is 3.9 MiB and
        // truncates to 3.
        ShadowStatFs.registerStats(activity.getFilesDir(), 2000, 1500, 1000);
        assertEquals(3, DiskUtil.GetAvailableSpace(activity.getFilesDir().getPath()));
    }
}
