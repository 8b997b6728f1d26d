// Stand-in for Firebase's Unity messaging activity: a plain Activity, as Firebase is not rebuilt here.
package com.google.firebase;

import android.app.Activity;

/**
 * An empty plain Activity.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
