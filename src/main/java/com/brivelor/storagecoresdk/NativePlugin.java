/*
 * Gathers device facts for a caller that holds an Activity: the network type, an IPv4 address, a
 * device model label, a stored random device ID, the country code and the OS release, plus the
 * install referrer taken by onReceive. setActivity stores the Activity in a static field that
 * getNetworkType, GetDeviceModel and GetDeviceID read. GetIpAddress goes through getNetworkType,
 * so it also needs setActivity to have run first. The referrer is kept in a static field, so a
 * value written by one instance's onReceive is what GetReferrerName returns on any instance.
 */
package com.brivelor.storagecoresdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NativePlugin extends BroadcastReceiver {

    protected Activity mCurrentActivity;

    private static Activity sActivity;
    /**
     * Stays "organic" until onReceive sees an intent, and onReceive resets it to "organic" when
     * the intent has no referrer extra.
     */
    private static String ReferrerName = "organic";
    private static String TAG = "INSTALL_RECEIVER";

    /**
     * sActivity is static and is used by getNetworkType, GetDeviceModel and GetDeviceID, so
     * this must run before any of them.
     */
    public void setActivity(Activity activity) {
        mCurrentActivity = activity;
        sActivity = activity;
    }

    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getType();
        }
        // With no active network this reports TYPE_WIFI, so GetIpAddress then looks on wlan0.
        return ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Picks an interface name from the network type, and falls back to the first non-loopback IPv4
     * address on any interface when that gives null or an empty string. Other network types go
     * straight to the fallback, because ip stays empty. Example: on mobile, if rmnet_usb0 gives an
     * address starting with 192, rmnet_usb1 is tried instead.
     */
    public String GetIpAddress() {
        String ip = "";
        int networkType = getNetworkType();

        if(networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_WIMAX) {
            ip = getIpAddress("wlan0");
        }
        else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            ip = getIpAddress("rmnet_usb0");
            if( ip == null || ip.substring(0, 3).equals("192")) {
                ip = getIpAddress("rmnet_usb1");
            }
        }

        if(ip == null || ip.isEmpty()){
            ip = getIpAddress("");
        }
        return ip;
    }

    /**
     * Returns the first non-loopback IPv4 address whose interface display name equals interName,
     * or the first such address on any interface when interName is empty. Returns null when
     * nothing matches or when the interfaces can't be listed.
     */
    public String getIpAddress(String interName){

        try{
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        if(intf.getDisplayName().equals(interName) || interName.equals("")) {

                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }catch (SocketException ex){
            Log.e("Error", ex.toString());
        }
        return null;
    }

    /**
     * Starts from Build.MODEL and swaps in a fixed label when a running service's process name
     * contains one of three package names. The first match in list order wins.
     */
    public String GetDeviceModel() {

        String deviceModel = Build.MODEL;

        ActivityManager am = (ActivityManager) sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, with no cap.
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

        for (int i=0; i<rs.size(); i++) {
            if(rs.get(i).process.contains("com.microvirt.launcher"))
            {
                deviceModel = "MEmu";
                break;
            } else if(rs.get(i).process.contains("com.android.emu.coreservice"))
            {
                deviceModel = "MOMO";
                break;
            } else if(rs.get(i).process.contains("com.vphone.launcher"))
            {
                deviceModel = "NOX";
                break;
            }
        }

        return deviceModel;
    }

    /**
     * Reads the UUID stored under device_id in a private preferences file, or makes a random one
     * when none is stored. It writes the ID back either way, so later calls return the same ID
     * until app data is cleared.
     */
    public String GetDeviceID() {
        final SharedPreferences prefs = sActivity.getApplicationContext().getSharedPreferences(
                "storagecoresdk.xml", Context.MODE_PRIVATE);

        final String id = prefs.getString("device_id", null);

        UUID uuid = null;

        if (id != null)
        {
            // Use the ids previously computed and stored in the prefs file
            uuid = UUID.fromString(id);

        }
        else
        {
            uuid = UUID.randomUUID();
        }

        // commit writes synchronously, so the ID is on disk before it is returned.
        prefs.edit().putString("device_id", uuid.toString()).commit();

        Log.d("STORAGE_CORE_SDK", "di: " + uuid.toString());

        return uuid.toString();
    }

    public String GetContryCode() {
        // Gives the three-letter ISO country code of the default locale, for example USA for
        // en_US, or an empty string when the locale has no country.
        return Locale.getDefault().getISO3Country();
    }

    public String GetOSVersion(){
        return Build.VERSION.RELEASE;
    }

    public String GetReferrerName() { return ReferrerName; }

    @Override
    public void onReceive(Context context, Intent intent) {
        ReferrerName = intent.getStringExtra("referrer");
        Log.d(TAG, "Referer: " + ReferrerName);

        if(ReferrerName == null) {
            ReferrerName = "organic";
        }
        Log.d(TAG, "Referer: " + ReferrerName);

    }
}
