/*
 * Tests RunfDisplay's static helpers for display size, screenshots and system settings, with the
 * results read back from Settings.System through the app's content resolver. RunfDisplay keeps its
 * state in static fields, so setUp resets them and grants the write-settings app op before each
 * test. Brightness depends on that state: the last manual value, dimming, power supply mode and
 * auto brightness each change what getBrightnessLevel then reads.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunfDisplayTest
{
    Application app;
    ContentResolver resolver;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // These fields are static and persist across tests in the process, so each test starts
        // with write access already recorded, power supply mode off and auto brightness on.
        RunfDisplay.bAccessToWriteSettingsSet = true;
        RunfDisplay.bPowerSupplyMode = false;
        RunfDisplay.bAutoBrightnessOn = true;
        RunfDisplay.iLastManuallySetBrightness = 220;
        // Allowed by default; a test that needs a refusal calls canWrite again with another mode.
        canWrite(AppOpsManager.MODE_ALLOWED);
        // Location is on by default, so setSystemSettings opens no settings screen unless a test
        // turns it off.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    void canWrite(int mode)
    {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    int setting(String name) throws Exception
    {
        return Settings.System.getInt(resolver, name);
    }

    Intent nextStarted()
    {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void displaySizeComesFromTheWindowMetrics()
    {
        // The qualifiers must be set before the activity is built so its window metrics use 360 by
        // 640 dp.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(360, RunfDisplay.getDisplayWidth(activity));
        assertEquals(640, RunfDisplay.getDisplayHeight(activity));
        assertEquals(360, RunfDisplay.getDisplayWidth(app));
        assertEquals(640, RunfDisplay.getDisplayHeight(app));
        // The PC display size is fixed at 1280 by 800 and does not follow the qualifiers.
        assertEquals(1280, RunfDisplay.getPCDisplayWidth());
        assertEquals(800, RunfDisplay.getPCDisplayHeight());
    }

    @Test
    public void screenShotIsTheWindowInRgb565()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // RGB565 takes two bytes per pixel, so a 360 by 640 window would give 460800 bytes.
        assertEquals(decor.getWidth() * 2 * decor.getHeight(), RunfDisplay.getScreenShot(activity).length);
        // An activity that is only created, not set up, gives null instead of a screenshot.
        assertNull(RunfDisplay.getScreenShot(Robolectric.buildActivity(Activity.class).create().get()));
    }

    @Test
    public void systemSettingsKeepTheScreenOnWhilePluggedAndAskForLocation() throws Exception
    {
        RunfDisplay.setSystemSettings(app);
        assertEquals(3, setting(Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
        // With location on, no location settings screen is opened.
        assertNull(nextStarted());

        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        RunfDisplay.setSystemSettings(app);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void withoutThePermissionTheGrantScreenOpensOnceAndNothingIsWritten()
    {
        canWrite(AppOpsManager.MODE_ERRORED);
        RunfDisplay.bAccessToWriteSettingsSet = false;
        // Without the write-settings permission, the first call opens the grant screen for this
        // package and writes nothing.
        RunfDisplay.setScreenOffTime(app, 5000);
        Intent grant = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals("package:com.syrirel.shaftalignment", grant.getDataString());
        RunfDisplay.setBrightnessLevel(app, 90);
        // The second refused call does not open the grant screen again.
        assertNull(nextStarted());
        // The default -1 is returned, which shows the timeout was never written.
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));

        RunfDisplay.bAccessToWriteSettingsSet = false;
        // After setSquishSettings, even with the flag reset to false, a refused write opens no
        // grant screen.
        RunfDisplay.setSquishSettings(app);
        RunfDisplay.setScreenOffTime(app, 5000);
        assertNull(nextStarted());
    }

    @Test
    public void screenOffTimeOfZeroKeepsTheScreenOn() throws Exception
    {
        RunfDisplay.setScreenOffTime(app, 30000);
        assertEquals(30000, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        RunfDisplay.setScreenOffTime(app, 0);
        // A zero timeout is written as Integer.MAX_VALUE - 1 (2147483646), which keeps the screen
        // on.
        assertEquals(Integer.MAX_VALUE - 1, setting(Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void brightnessFollowsManualAutoDimAndPowerSupplyMode() throws Exception
    {
        // Trace: 150 set by hand, 200 after auto brightness is turned off, 10 dimmed, 200
        // undimmed, 128 in power supply mode, 200 when that mode ends, and 220 once auto
        // brightness is on again.
        RunfDisplay.setBrightnessLevel(app, 150);
        assertEquals(150, RunfDisplay.getBrightnessLevel(app));

        RunfDisplay.setLastManuallySetBrightness(200);
        RunfDisplay.executeTurnOffAutobrightness(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(200, RunfDisplay.getBrightnessLevel(app));

        RunfDisplay.executeDimDisplay(app);
        assertEquals(10, RunfDisplay.getBrightnessLevel(app));
        RunfDisplay.executeUnDimDisplay(app);
        assertEquals(200, RunfDisplay.getBrightnessLevel(app));

        RunfDisplay.setPowerSupplyMode(app, 1);
        assertEquals(128, RunfDisplay.getBrightnessLevel(app));
        RunfDisplay.setPowerSupplyMode(app, 0);
        assertEquals(200, RunfDisplay.getBrightnessLevel(app));

        RunfDisplay.executeTurnOnAutobrightness(app);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(220, RunfDisplay.getBrightnessLevel(app));
    }

    @Test
    public void displayTurnsOffAndBackOn() throws Exception
    {
        RunfDisplay.executeTurnOffAutobrightness(app);
        RunfDisplay.executeTurnOffDisplay(app);
        // Turning the display off sets a 1 ms timeout and brightness 0; turning it on restores
        // 220.
        assertEquals(1, setting(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(0, RunfDisplay.getBrightnessLevel(app));
        RunfDisplay.executeTurnOnDisplay(app);
        assertEquals(220, RunfDisplay.getBrightnessLevel(app));
    }
}
