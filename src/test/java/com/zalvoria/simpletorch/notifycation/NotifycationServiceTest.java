/*
 * Drives NotifycationService under Robolectric and checks the bar it posts as notification 12. The
 * start helper runs onStartCommand with an intent and inflates the notification's RemoteViews into
 * real views, so icons can be read and buttons clicked. The click helper clicks a button, takes
 * the service start that Robolectric recorded and feeds it back through start. Network state comes
 * from the shadowed ConnectivityManager, the torch from Light's static state and the on/off switch
 * from SettingActivity's preferences, so each test sets these before starting the service.
 */
package com.zalvoria.simpletorch.notifycation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvoria.simpletorch.home.MyPushIntentService;
import com.zalvoria.simpletorch.home.SettingActivity;
import com.zalvoria.simpletorch.light.Light;
import com.zalvoria.torch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NotifycationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * JUnit builds a new test instance per method, so each test gets its own service, already
     * through onCreate; later starts run only onStartCommand, so service state carries over
     * between starts within one test.
     */
    private final ServiceController<NotifycationService> controller =
            Robolectric.buildService(NotifycationService.class).create();

    @After
    public void releaseTorch() {
        // Light's state is static (sIsOpen) and outlives the test instance, so the torch is
        // switched off and stopLightService is called after every test.
        Light.turnOff(app);
        Light.stopLightService();
    }

    private static Intent change() {
        return new Intent().putExtra("netConnectChange", "change");
    }

    /** Starts the service with the intent, as the system hands it on, and shows notification 12. */
    private View start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        Notification notification = shadowOf(nm).getNotification(12);
        // A null result means nothing is posted under id 12, as when the setting is off; otherwise
        // the RemoteViews are applied under a throwaway parent.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    private void setNetwork(int type, NetworkInfo.DetailedState state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last argument marks the network connected only for CONNECTED: Wi-Fi CONNECTED gives
        // available and connected, while mobile DISCONNECTED gives available but not connected.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(state, type, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED));
    }

    private static int image(View bar, int id) {
        // Icons are told apart by the resource id Robolectric recorded when the drawable was
        // created, for example wifi_on against wifi_off.
        return shadowOf(((ImageView) bar.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a button of the bar and runs the service with the intent that its PendingIntent sent. */
    private View click(View bar, int id) {
        bar.findViewById(id).performClick();
        // The click only records the service start, so the service does nothing until start runs
        // it; the returned bar is the one re-posted afterwards, which matters when a click changes
        // an icon.
        return start(shadowOf(app).getNextStartedService());
    }

    @Test
    public void postsOngoingBarFromRealState() {
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED);
        Light.turnOn(app);
        View bar = start(change());
        Notification notification = shadowOf(nm).getNotification(12);
        assertEquals(R.layout.activity_normal_notify, notification.contentView.getLayoutId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.wifi_on, image(bar, R.id.WifiIconNotify));
        assertEquals(R.drawable.data_off, image(bar, R.id.DataIconNotify));
        assertEquals(R.drawable.torch_on, image(bar, R.id.TorchIconNotify));
    }

    @Test
    public void settingOffCancelsEveryNotification() {
        // Posting the bar first means the later check proves that the off setting removes an
        // existing notification, not just that none gets posted.
        start(change());
        // commit writes synchronously, so the very next start already reads 0.
        app.getSharedPreferences(SettingActivity.class.getName(), 0).edit().putInt("notifycation", 0).commit();
        assertNull(start(change()));
        // A size of 0 means no notification of any id remains, not only id 12.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void buttonsDoTheirJobs() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled, so the first click must turn it off and the second back on; the
        // result is read from WifiManager, not from the icon.
        wifi.setWifiEnabled(true);
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.CONNECTED);
        View bar = start(change());
        click(bar, R.id.WifiIconBtn);
        assertFalse(wifi.isWifiEnabled());
        click(bar, R.id.WifiIconBtn);
        assertTrue(wifi.isWifiEnabled());

        click(bar, R.id.DataIconBtn);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The bar is reassigned because the torch icon must be read from the notification
        // re-posted after the click.
        bar = click(bar, R.id.TorchIconBtn);
        assertTrue(Light.sIsOpen);
        assertEquals(R.drawable.torch_on, image(bar, R.id.TorchIconNotify));

        click(bar, R.id.MoreIconBtn);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmButtonDownloadsAlarmAppUnlessInstalled() {
        View bar = start(change());
        click(bar, R.id.AlarmIconBtn);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(MyPushIntentService.class.getName(), download.getComponent().getClassName());
        assertEquals("true", download.getStringExtra("downloadalarm"));

        ComponentName alarm = new ComponentName("com.dropwater.alarmclock", "com.dropwater.alarmclock.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering this activity with a MAIN/LAUNCHER filter makes the alarm app resolvable as
        // installed, so the same button now starts it instead of the download service.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alarm);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alarm, launcher);
        click(bar, R.id.AlarmIconBtn);
        assertEquals(alarm, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void connectivityChangeRestartsService() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so it must be idled before the
        // started service can be read.
        shadowOf(app.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(NotifycationService.class.getName(), restart.getComponent().getClassName());
        assertNotNull(restart.getStringExtra("netConnectChange"));
    }
}
