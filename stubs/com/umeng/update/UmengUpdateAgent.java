/*
 * Stand-in for the Umeng update SDK, which no registry serves: there is no update server here,
 * so it logs the request and does nothing else.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update server: " + context.getPackageName() + " stays as it is");
    }
}
