/*
 * Stand-in for the Umeng push SDK, which no registry serves: there is no push server here. It
 * keeps the service class that messages go to; a message is delivered by starting that service
 * with the message JSON in the extra "body" (see UmengBaseIntentService).
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {

    private static PushAgent sInstance;

    private Class<?> mPushIntentServiceClass;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void enable() {
        Log.i("PushAgent", "push enabled");
    }

    public void setPushIntentServiceClass(Class<?> serviceClass) {
        mPushIntentServiceClass = serviceClass;
    }
}
