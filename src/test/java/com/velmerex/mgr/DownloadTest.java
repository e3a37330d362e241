/*
 * Runs the download code end to end under Robolectric, against a local AppStoreServer that serves
 * files from stubs/appstore. It covers the notify service's path to the installer, its failure
 * notification, and the page object that downloads and launches apps. Downloads run on real
 * threads, so checks poll with await while idling the main looper.
 */
package com.velmerex.mgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import appstore.AppStoreServer;

import com.velmerex.downloadmgr.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String APK = "application/vnd.android.package-archive";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A server is built per test instance and stopped after each test.
     */
    private final AppStoreServer store = new AppStoreServer(new File("stubs/appstore"));

    public DownloadTest() throws Exception {
    }

    @After
    public void stopStore() {
        store.stop();
    }

    private String url(String file) {
        // Addresses the server by loopback IP and the port it reports.
        return "http://127.0.0.1:" + store.getPort() + "/files/" + file;
    }

    /** Runs the main looper until the probe answers, for up to 10 s. */
    static <T> T await(Callable<T> probe) throws Exception {
        // 200 rounds of 50 ms give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T answer = probe.call();
            // Any non-null answer other than Boolean.FALSE ends the wait. A probe may therefore
            // return either an object to hand back or a boolean condition.
            if (answer != null && !Boolean.FALSE.equals(answer)) {
                return answer;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The state that the download notification shows, or null while there is none. */
    private String downloadState() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Picks the download notification by its layout. Its RemoteViews are inflated into a
            // throwaway parent to read the state text.
            if (n.contentView.getLayoutId() == R.layout.download_notify) {
                return ((TextView) n.contentView.apply(app, new FrameLayout(app))
                        .findViewById(R.id.notify_state)).getText().toString();
            }
        }
        return null;
    }

    private Intent startService(String url) {
        // The package name doubles as the saved file's name, hence its .apk ending.
        Intent intent = new Intent(app, DownloadFromNotifyService.class).putExtra("downurl", url)
                .putExtra("name", "Notes").putExtra("pname", "org.example.notes.apk");
        // Only create and startCommand run here; the download itself goes on in its own thread.
        Robolectric.buildService(DownloadFromNotifyService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private void assertInstallerOn(Intent install, String servedFile) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // Compares the served file with the file the installer intent points at, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/appstore/files", servedFile).toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void notifyServiceDownloadsAndOpensInstaller() throws Exception {
        startService(url("notes.apk"));
        // await returns the popped started activity as soon as there is one. The notification
        // already reads finished by then because its listener is called first.
        assertInstallerOn(await(() -> shadowOf(app).getNextStartedActivity()), "notes.apk");
        assertEquals(app.getString(R.string.download_finished), downloadState());
    }

    @Test
    public void notifyServiceShowsFailureForMissingFile() throws Exception {
        startService(url("missing.apk"));
        // Waits for the fail state, then checks that no installer was opened.
        await(() -> app.getString(R.string.download_failed).equals(downloadState()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageDownloadsLaunchesAndListsApps() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> calls = new ArrayList<String>();
        // Records each loadUrl call instead of loading it, so the test can assert the exact
        // JavaScript sent.
        WebView webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                calls.add(url);
            }
        };
        JsObject js = new JsObject(activity, webView, activity);

        js.downloadApp("{\"name\":\"Notes\",\"logo_url\":\"" + url("notes.png") + "\"}");
        // Without down_url, no call is expected. A fixed wait followed by a looper idle gives any
        // stray callback time to show up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        js.downloadApp("{\"name\":\"Notes\",\"logo_url\":\"" + url("notes.png") + "\",\"down_url\":\""
                + url("weather.apk") + "\",\"apkid\":\"org.example.weather\"}");
        assertInstallerOn(await(() -> shadowOf(app).getNextStartedActivity()), "weather.apk");
        // Exactly these two calls, in this order, are expected for the weather download.
        assertEquals(Arrays.asList(
                "javascript:updateAppDownloadProgress({ \"org.example.weather\" : 192 })",
                "javascript:updateAppDownloadProgress({ \"org.example.weather\" : 200 })"), calls);

        js.launchApp("org.example.weather");
        // Launching a package that was downloaded but is not installed is expected to open the
        // installer on the same file.
        assertInstallerOn(shadowOf(app).getNextStartedActivity(), "weather.apk");

        ComponentName main = new ComponentName("org.example.chess", "org.example.chess.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Once a launcher activity is registered for the package, launchApp is expected to start
        // that activity.
        js.launchApp("org.example.chess");
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        // The newly registered package must appear, quoted, in the installed list.
        assertTrue(js.getInstalledApp().contains("\"org.example.chess\""));
    }
}
