// Stand-in for Adbrix's Unity plug-in: it logs the intent it is handed.
package com.igaworks.v2.core.unity;

import android.content.Intent;
import android.util.Log;

/**
 * Only logs the intent.
 */
public class AbxUnityPlugin {
    public static void startAdbrixRmSDK(Intent intent) {
        Log.i("Adbrix", "start: " + intent);
    }
}
