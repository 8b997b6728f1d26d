// Stand-in for Adbrix's install referrer receiver: it logs the referrer it is handed.
package com.igaworks.v2.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Only logs the install referrer extra.
 */
public class AbxReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Adbrix", "referrer: " + intent.getStringExtra("referrer"));
    }
}
