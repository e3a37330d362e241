/*
 * Tests MyPushIntentService's push notifications and alarm download against a local
 * AppStoreServer. The http.proxyHost and http.proxyPort system properties route every plain HTTP
 * request through that server, whatever host the service names. Each start is awaited until the
 * service stops itself. The alarm path also spawns a worker thread, which runAlarmDownload joins
 * while catching anything it throws.
 */
package com.zalvoria.simpletorch.home;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import appstore.AppStoreServer;

import com.sun.net.httpserver.HttpServer;

import com.velmerex.mgr.DownloadFromNotifyService;
import com.zalvoria.torch.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyPushIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AppStoreServer store = new AppStoreServer(new File("stubs/appstore"));

    public MyPushIntentServiceTest() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These properties are global to the JVM, so stopStore clears them after each test.
        System.setProperty("http.proxyPort", String.valueOf(store.getPort()));
    }

    @After
    public void stopStore() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        store.stop();
    }

    /** Starts the service with the intent and waits until it has handled it and stopped. */
    private void run(Intent intent) throws Exception {
        ServiceController<MyPushIntentService> controller =
                Robolectric.buildService(MyPushIntentService.class, intent).create().startCommand(0, 1);
        // Polls up to 200 times at 50 ms. A service that hasn't stopped itself within about 10 s
        // fails the assertion below.
        for (int i = 0; i < 200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** Runs the alarm download and waits for its worker; returns what the worker threw, if anything. */
    private Throwable runAlarmDownload() throws Exception {
        Throwable[] thrown = new Throwable[1];
        // JUnit would not see an exception thrown on the worker thread, so this handler stores the
        // last one for the caller.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        // Threads that existed before the run are skipped. Only new threads with the default
        // Thread- name are joined, each for at most 10 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        run(new Intent(app, MyPushIntentService.class).putExtra("downloadalarm", "true"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        // Restores the default handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler(null);
        return thrown[0];
    }

    /** Delivers a push message whose custom JSON lists the given apps, as the push stand-in does. */
    private void push(String displayType, String... apps) throws Exception {
        String body = "";
        for (String app : apps) {
            // Joins the app objects with commas into the body of a JSON array.
            body += (body.isEmpty() ? "" : ",") + app;
        }
        // The custom JSON is passed as a string value inside the body's JSON, so it is nested as
        // text, not as an object.
        String custom = "{\"displayType\":\"" + displayType + "\",\"body\":[" + body + "]}";
        run(new Intent(app, MyPushIntentService.class)
                .putExtra("body", new JSONObject().put("custom", custom).toString()));
    }

    private View shown(int id) {
        Notification notification = shadowOf(nm).getNotification(id);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertDownload(Intent intent, String file, String pname) {
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), DownloadFromNotifyService.class),
                intent.getComponent());
        // Any host is accepted, since the proxy setting sends it to the local server. [^|]+
        // matches any run of characters other than a pipe.
        assertTrue(intent.getStringExtra("downurl").matches("http://[^|]+/files/" + file));
        assertEquals(pname, intent.getStringExtra("pname"));
    }

    /**
     * Display type 0 with one app is expected to post notification 10 in the single-app layout,
     * with a content intent that starts the download service.
     */
    @Test
    public void singleAppShowsNotificationThatDownloads() throws Exception {
        push("0", "{\"id\":\"1003\",\"name\":\"Chess Pro\",\"desc\":\"Play chess\"}");
        View view = shown(10);
        assertEquals(R.layout.activity_notify_single, shadowOf(nm).getNotification(10).contentView.getLayoutId());
        assertEquals("Chess Pro", text(view, R.id.AppIconTextName));
        assertEquals("Play chess", text(view, R.id.AppIconTextDesc));
        assertEquals(View.GONE, view.findViewById(R.id.appBtnRight).getVisibility());
        Intent download = shadowOf(shadowOf(nm).getNotification(10).contentIntent).getSavedIntent();
        assertDownload(download, "chess.apk", "org.example.chess.apk");
        assertEquals("Chess Pro", download.getStringExtra("name"));
    }

    @Test
    public void severalAppsShowOneSlotEachAndUnknownAreLeftOut() throws Exception {
        // Id 9999 is unknown to the store and is dropped. The three known apps fill slots 1 to 3
        // in order, and slot 4 stays empty.
        push("1", "{\"id\":\"1001\",\"name\":\"Notes\"}", "{\"id\":\"9999\",\"name\":\"Gone\"}",
                "{\"id\":\"1002\",\"name\":\"Weather\"}", "{\"id\":\"1003\",\"name\":\"Chess\"}");
        View view = shown(11);
        assertEquals(R.layout.activity_notify, shadowOf(nm).getNotification(11).contentView.getLayoutId());
        assertEquals("Notes", text(view, R.id.AppIconText1));
        assertEquals("Weather", text(view, R.id.AppIconText2));
        assertEquals("Chess", text(view, R.id.AppIconText3));
        assertEquals("", text(view, R.id.AppIconText4));
        // Clicking slot 2 is expected to start the download service for the second app shown.
        view.findViewById(R.id.AppIconBtn2).performClick();
        assertDownload(shadowOf(app).getNextStartedService(), "weather.apk", "org.example.weather.apk");
    }

    @Test
    public void unknownOrInstalledAppsPostNothing() throws Exception {
        // Neither push may post anything. The first names an unknown id; the second names an app
        // whose package the package manager now reports.
        push("1", "{\"id\":\"9999\",\"name\":\"Gone\"}");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("org.example.notes", "org.example.notes.Main"));
        push("1", "{\"id\":\"1001\",\"name\":\"Notes\"}");
        // size counts all posted notifications, so both pushes together must have posted none.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void alarmDownloadLooksUpAlarmApp() throws Exception {
        // The worker must not throw, and the download service must be started with the looked-up
        // app's details and a decoded icon.
        assertNull(runAlarmDownload());
        Intent download = shadowOf(app).getNextStartedService();
        assertDownload(download, "alarmclock.apk", "com.dropwater.alarmclock.apk");
        assertEquals("Alarm Clock", download.getStringExtra("name"));
        assertTrue(download.getStringExtra("imageurl").endsWith("/files/alarm.png"));
        assertNotNull(download.getParcelableExtra("image"));
    }

    @Test
    public void alarmDownloadStartsNothingWhenLookupFails() throws Exception {
        // A server on a free loopback port that answers 200 with truncated XML.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<result><softs>".getBytes());
            exchange.close();
        });
        broken.start();
        // Only the port is overridden, so the proxy host stays loopback.
        System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
        assertNull(runAlarmDownload()); // malformed XML
        broken.stop(0);
        // After stop(0) the port refuses connections, and again the worker must not throw.
        assertNull(runAlarmDownload()); // nothing answers
        // Neither failure may start the download service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
