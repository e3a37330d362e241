/*
 * Checks the settings screen under Robolectric: the notification-bar switch starts on the open
 * image, and one click flips it to the closed image, stores 0 under "notifycation" in the
 * preferences named after SettingActivity and starts NotifycationService; Back then finishes the
 * activity.
 */
package com.zalvoria.simpletorch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.zalvoria.simpletorch.notifycation.NotifycationService;
import com.zalvoria.torch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void switchTurnsNotificationBarOffAndBackCloses() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        View shark = activity.findViewById(R.id.set_btn_shark);
        assertEquals(R.drawable.btn_open, shadowOf(shark.getBackground()).getCreatedFromResId());

        shark.performClick();
        assertEquals(R.drawable.btn_close, shadowOf(shark.getBackground()).getCreatedFromResId());
        // The default of 1 makes this fail when nothing was written, so only a stored 0 passes.
        assertEquals(0, activity.getSharedPreferences(SettingActivity.class.getName(),
                Context.MODE_PRIVATE).getInt("notifycation", 1));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(NotifycationService.class.getName(), service.getComponent().getClassName());

        // onKeyDown is called directly rather than dispatched, so only the activity's own handler
        // decides isFinishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
