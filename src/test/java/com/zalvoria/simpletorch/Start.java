/*
 * Acts as a headless run of the app. It starts the manifest's launcher activity and prints the
 * torch state and the activity's view tree. It then creates and starts every service the app
 * queued and prints the layout of each posted notification. Nothing is asserted; the output shows
 * what a device would display.
 */
package com.zalvoria.simpletorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvoria.simpletorch.light.Light;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (mvn -B test -Dtest=Start): Robolectric plays the device. It launches the
 * manifest's launcher activity, runs the services that it started, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up through the package manager, so the run follows
        // whatever the manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launched " + launch.getComponent().getClassName());
        System.out.println("Torch: " + (Light.sIsOpen ? "on" : "off"));
        // Child 0 of the content frame is the root of the activity's own layout.
        print(((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0), "  ");

        // getNextStartedService pops the queue, so services started by these services also run,
        // until the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("Service started: " + started.getComponent().getClassName());
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class), started).create().startCommand(0, 1);
        }
        // Read only after all services ran, so the notifications they post are included.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification:");
            print(notification.contentView.apply(app, new FrameLayout(app)), "  ");
        }
    }

    /**
     * Names a drawable by the resource it was loaded from. It gives "-" for no drawable or one not
     * made from a resource.
     */
    private static String name(View v, Drawable d) {
        int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
        return id > 0 ? v.getResources().getResourceEntryName(id) : "-";
    }

    /**
     * Prints one line per view, depth first, two more spaces per level. Each line holds the class,
     * the id's entry name, a hidden flag, the background and image resource names, and the text
     * for text views.
     */
    private static void print(View v, String indent) {
        String line = indent + v.getClass().getSimpleName()
                + (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "")
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + (v.getBackground() != null ? " background=" + name(v, v.getBackground()) : "");
        if (v instanceof ImageView) {
            line += " image=" + name(v, ((ImageView) v).getDrawable());
        } else if (v instanceof TextView) {
            line += " \"" + ((TextView) v).getText() + "\"";
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
