/*
 * Drives HomeActivity through Robolectric and checks the torch by four signals at once: the static
 * Light.sIsOpen flag, the flash mode of the camera held by the overlay PreviewSurface, the light
 * image's visibility, and the switch background. It also checks the notification service refresh,
 * settings navigation, the back-twice exit, camera release on pause and the model-specific
 * implementation choice.
 */
package com.zalvoria.simpletorch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;

import com.zalvoria.simpletorch.light.Light;
import com.zalvoria.simpletorch.light.LightImp;
import com.zalvoria.simpletorch.light.LightImpFactory;
import com.zalvoria.simpletorch.light.LightImpSamsungS5830;
import com.zalvoria.simpletorch.light.PreviewSurface;
import com.zalvoria.simpletorch.notifycation.NotifycationService;
import com.zalvoria.torch.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup runs create, start and resume, so every test begins from a freshly launched activity.
     */
    private final ActivityController<HomeActivity> controller =
            Robolectric.buildActivity(HomeActivity.class).setup();
    private final HomeActivity activity = controller.get();

    @After
    public void releaseTorch() {
        // Light keeps static state, so each test turns the torch off and stops the light service,
        // leaving nothing for the next test.
        Light.turnOff(app);
        Light.stopLightService();
    }

    /** The camera that the torch's PreviewSurface holds, found in the overlay window. */
    private Camera camera() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The torch's PreviewSurface sits in the window manager, not in the activity, so it is
        // found among the shadow's views. Its private mCamera is then read by reflection.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof PreviewSurface) {
                return ReflectionHelpers.getField(view, "mCamera");
            }
        }
        return null;
    }

    private void assertTorch(boolean on) {
        assertEquals(on, Light.sIsOpen);
        assertEquals(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF,
                camera().getParameters().getFlashMode());
        assertEquals(on ? View.VISIBLE : View.INVISIBLE,
                activity.findViewById(R.id.img_light).getVisibility());
        // Compares the resource the switch background was loaded from.
        assertEquals(on ? R.drawable.on : R.drawable.off, shadowOf(
                activity.findViewById(R.id.btn_switch).getBackground()).getCreatedFromResId());
    }

    private void assertNotificationRefreshed() {
        // Pops the next started service, so each call checks one refresh.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotifycationService.class.getName(), service.getComponent().getClassName());
        assertEquals("change", service.getStringExtra("netConnectChange"));
    }

    /**
     * Launch is expected to leave the torch on and to start NotifycationService.
     */
    @Test
    public void launchShowsHomeWithTorchOnAndStartsNotificationService() {
        assertTorch(true);
        assertEquals(NotifycationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchButtonTogglesTorchAndRefreshesNotification() {
        // Drops the launch's service start, so the queue holds only the refreshes from the two
        // clicks.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.btn_switch).performClick();
        assertTorch(false);
        assertNotificationRefreshed();
        activity.findViewById(R.id.btn_switch).performClick();
        assertTorch(true);
        assertNotificationRefreshed();
    }

    @Test
    public void settingButtonOpensSettings() {
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceTurnsTorchOffAndFinishes() {
        activity.onBackPressed();
        // The first back press only shows the hint toast; the second must turn the torch off and
        // finish.
        assertEquals(activity.getString(R.string.more_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertFalse(Light.sIsOpen);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseWithTorchOffReleasesCamera() {
        // Taken before pausing, so the same Camera object can be checked once it is released.
        Camera camera = camera();
        activity.findViewById(R.id.btn_switch).performClick();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void torchLightsAgainAfterLightServiceStoppedWhileOn() {
        // Stopping the light service while the torch is on, then turning it on again, must give a
        // lit, previewing camera.
        Light.stopLightService();
        Light.turnOn(app);
        assertTorch(true);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void modelGtS5830GetsItsOwnImplementation() {
        // Sets the Build.MODEL value that the factory reads.
        ShadowBuild.setModel("GT-S5830");
        LightImp imp = LightImpFactory.getLightImpInstance(app);
        // Released at once, so whatever camera the implementation opened is freed.
        imp.release();
        assertTrue(imp instanceof LightImpSamsungS5830);
    }
}
