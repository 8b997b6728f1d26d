/*
 * Passes each received broadcast to two receivers in turn, first the NativePlugin referrer capture
 * and then AbxReceiver. This way one registered receiver feeds both with the same intent.
 */
package com.ixlario.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivelor.storagecoresdk.NativePlugin;
import com.igaworks.v2.core.AbxReceiver;

public class MultipleInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NativePlugin nativePlugin = new NativePlugin();
		nativePlugin.onReceive(context, intent);

		AbxReceiver abxReceiver = new AbxReceiver();
		abxReceiver.onReceive(context, intent);
	}
}
