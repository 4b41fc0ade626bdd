package com.syrirel.shaftalignment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Static display, screenshot and brightness helpers. The static fields below hold state that all
 * callers share.
 */
public class RunfDisplay extends org.qtproject.qt5.android.bindings.QtActivity
{
  private static final String TAG = "libshaftalignmentexe.so: ===RunfDisplay===";

  /**
   * When true, setBrightnessLevel caps the written level at 128.
   */
  static boolean bPowerSupplyMode = false;
  /**
   * Decides whether un-dimming restores automatic mode or the last manual level.
   */
  static boolean bAutoBrightnessOn = true;
  /**
   * While false, the next settings write first checks the permission. The flag is set before the
   * grant screen opens, so that screen appears at most once.
   */
  static boolean bAccessToWriteSettingsSet = false;
  /**
   * The level restored when auto brightness is turned off. Dimming and display-off save and put
   * back this value around their temporary low levels.
   */
  static int iLastManuallySetBrightness = 220;

  public static int getDisplayWidth(Context context)
  {
    Point displaySize = getPhysicalDisplaySize(context);
    return displaySize.x;
  }

  public static int getDisplayHeight(Context context)
  {
    Point displaySize = getPhysicalDisplaySize(context);
    return displaySize.y;
  }

  // Special: When running on the PC:
  public static int getPCDisplayWidth()
  {
    // A fixed 1280x800 size is returned without querying any hardware.
    return 1280;
  }

  // Special: When running on the PC:
  public static int getPCDisplayHeight()
  {
    return 800;
  }

  @SuppressWarnings("deprecation")
  private static Point getPhysicalDisplaySize(Context androidAppContext)
  {
    // Stays (0,0) when there is no window manager or no default display.
    Point physicalDisplaySize = new Point(0, 0);

    WindowManager windowManager = (WindowManager) androidAppContext.getSystemService(Context.WINDOW_SERVICE);
    if ( windowManager == null )
    {
      return physicalDisplaySize;
    }

    try
    {
      // Note: The display width returned by getWidth() and getHeight() methods only gives us an effective resolution
      //       and does not return the physical pixel size.
      Rect screenRect;
      // An Activity's own window manager gives the bounds for that activity's window context.
      if(androidAppContext instanceof Activity)
      {
        screenRect = ((Activity)androidAppContext).getWindowManager().getMaximumWindowMetrics().getBounds();
      }
      else
      {
        screenRect = windowManager.getMaximumWindowMetrics().getBounds();
      }
      physicalDisplaySize.x = screenRect.width();
      physicalDisplaySize.y = screenRect.height();
    }
    catch (Exception | NoSuchMethodError e)
    {
      // Fallback where the call above is not available:
      Log.e(TAG, "getPhysicalDisplaySize maximumWindowMetrics: " + e.getMessage());

      Display display  = windowManager.getDefaultDisplay();
      if ( display != null )
      {
        // getRealSize includes the system bars, so it matches the full panel size.
        display.getRealSize(physicalDisplaySize);
      }
    }

    return physicalDisplaySize;
  }

  /**
   * Returns raw RGB_565 pixels, 2 bytes per pixel, with the buffer sized height times
   * getRowBytes(). Example: a 1280x800 window with 2560 row bytes gives 2,048,000 bytes.
   */
  public static byte[] getScreenShot(Activity androidActivity)
  {
    View viewWithMainContent = androidActivity.getWindow().getDecorView();
    // The drawing cache must be enabled for getDrawingCache to return a bitmap. It is disabled
    // again below.
    viewWithMainContent.setDrawingCacheEnabled(true);
    Bitmap fullWindowBitmap = viewWithMainContent.getDrawingCache();
    // The copy is taken while the cache is still enabled, because disabling the cache may release
    // the cached bitmap. Without a cache, e.g. before layout, there is no copy and null is returned.
    fullWindowBitmap = fullWindowBitmap == null ? null : fullWindowBitmap.copy(Bitmap.Config.RGB_565, true);

    // Extract image data from the bitmap:
    byte byteData[] = null;
    if ( fullWindowBitmap != null )
    {
      ByteBuffer byteBuffer = ByteBuffer.allocate(fullWindowBitmap.getHeight() * fullWindowBitmap.getRowBytes());
      fullWindowBitmap.copyPixelsToBuffer(byteBuffer);
      byteData = byteBuffer.array();
    }

    viewWithMainContent.setDrawingCacheEnabled(false);

    return byteData;
  }

  /////////////////////////////////////////////
  // SYSTEM SETTINGS
  /////////////////////////////////////////////

  public static void setSystemSettings(Context androidActivity)
  {
    // Check if we have permission to alter settings:
    checkWriteSettingsPermissions(androidActivity);

    // Prevent going to sleep when charging:
    if(canWriteSettings(androidActivity) == true)
    {
      // This setting takes a bitmask of plug types. USB (2) | AC (1) = 3 keeps the screen on for
      // both; wireless charging is not included.
      Settings.System.putInt(androidActivity.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_AC);
    }

    // Location setup runs whether or not the settings write happened.
    setupLocationServices(androidActivity);
  }

  /**
   * Checks whether the user has permission to write system settings.
   *
   * If the permission has not been granted already, it opens the system settings screen for the user to grant the permission.
   */
  private static void checkWriteSettingsPermissions(Context context)
  {
    if(!bAccessToWriteSettingsSet)
    {
      bAccessToWriteSettingsSet = true;

      if(!canWriteSettings(context))
      {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI must match the application ID, or the grant screen will not open on this
        // app's entry.
        intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    }
  }

  /**
   * Opens the location settings if location is disabled, except on devices marked as China devices
   */
  private static void setupLocationServices(Context context)
  {
    // Any reflection failure, including a null property value, leaves this false, so the location
    // prompt still appears.
    boolean isChinaDevice = false;

    try
    {
      // This code gets "ro.boot.device.china" from Android System Properties.
      final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      final Method method = systemProperties.getMethod("get", String.class);
      isChinaDevice = ((String) method.invoke(systemProperties, "ro.boot.device.china")).equals("1");

      if(isChinaDevice == false)
      {
          // The second property is read only when the first one is not "1".
          isChinaDevice = ((String) method.invoke(systemProperties, "ro.boot.device.country_sku")).equals("china");
      }
    }
    catch(Exception ignored) { }

    if(isChinaDevice == false)
    {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // This is new method provided in API 28
      boolean isLocationEnabled = false;
      try {
          // If this throws, isLocationEnabled stays false and the location settings screen opens.
          isLocationEnabled = locationManager.isLocationEnabled();
      } catch (Exception | NoSuchMethodError ignored) {
      }
      if(!isLocationEnabled)
      {
        Intent intentLocationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intentLocationSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intentLocationSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intentLocationSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentLocationSettings);
      }
    }
  }

  /**
   * Checks whether the user has permission to write system settings
   *
   * @returns Whether the user has permission to write system settings
   */
  private static boolean canWriteSettings(Context context)
  {
    return Settings.System.canWrite(context);
  }

  /**
   * Setting the flag suppresses the one-time grant screen in checkWriteSettingsPermissions. The
   * permission result is only logged.
   */
  public static void setSquishSettings(Context androidActivity)
  {
    // Store the fact that access rights to write settings have been set already:
    bAccessToWriteSettingsSet = true;

    // Check if we have permission to alter settings:
    if(canWriteSettings(androidActivity) == true)
    {
      Log.v(TAG, "SQUISH CAN WRITE SYSTEM SETTINGS");
    }
    else
    {
      Log.v(TAG, "SQUISH CANNOT WRITE SYSTEM SETTINGS");
    }
  }

  /////////////////////////////////////////////
  // SCREEN OFF TIME SETTINGS
  /////////////////////////////////////////////

  public static void setScreenOffTime(Context androidActivity, int timeOutMS)
  {
    // Timeout used to keep the screen on as long as possible.
    final int AppKeepsScreenOnTime = Integer.MAX_VALUE - 1;

    // Check if we have permission to alter settings:
    checkWriteSettingsPermissions(androidActivity);

    // Set display sleep time:
    if(canWriteSettings(androidActivity) == true)
    {
      // A value <= 0 means the screen is kept on as long as possible.
      Settings.System.putInt(androidActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (timeOutMS <= 0) ? AppKeepsScreenOnTime : timeOutMS);
    }
  }

  /////////////////////////////////////////////
  // POWER SUPPLY MODE SETTINGS
  /////////////////////////////////////////////

  public static void setPowerSupplyMode(Context androidActivity, int powerSupplyMode)
  {
    // Values other than 0 and 1 are ignored. Both valid values re-apply brightness, so the 128 cap
    // is added or removed at once.
    if(powerSupplyMode == 1)
    {
      bPowerSupplyMode = true;
      executeUnDimDisplay(androidActivity);
    }
    else if(powerSupplyMode == 0)
    {
      bPowerSupplyMode = false;
      executeUnDimDisplay(androidActivity);
    }
  }

  /////////////////////////////////////////////
  //BRIGHTNESS SETTINGS
  /////////////////////////////////////////////

  public static void executeDimDisplay(Context androidActivity)
  {
    // Dims to level 10 in manual mode. The saved manual level is put back afterwards, so
    // un-dimming restores it.
    setManualBrightnessMode(androidActivity);
    int iOldBrightness = iLastManuallySetBrightness;
    setBrightnessLevel(androidActivity, 10); // This calls sets iLastManuallySetBrightness such that we set it back to its old value:
    iLastManuallySetBrightness = iOldBrightness;
  }

  public static void executeUnDimDisplay(Context androidActivity)
  {
    // Restores the mode that was chosen last, rather than a fixed one.
    if(bAutoBrightnessOn == true)
    {
      executeTurnOnAutobrightness(androidActivity);
    }
    else
    {
      executeTurnOffAutobrightness(androidActivity);
    }
  }

  public static void setLastManuallySetBrightness(int brightness)
  {
    iLastManuallySetBrightness = brightness;
  }

  public static void setBrightnessLevel(Context androidActivity, int brightness)
  {
    // Check if we have permission to alter settings:
    checkWriteSettingsPermissions(androidActivity);

    if(canWriteSettings(androidActivity) == true)
    {
      // Limit the brightness when in power supply mode:
      int brightnessToSet = brightness;
      if(bPowerSupplyMode)
      {
        // Example: in power supply mode a request of 200 writes 128, and a request of 100 writes
        // 100.
        brightnessToSet = brightness > 128 ? 128 : brightness;
      }

      Settings.System.putInt(androidActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessToSet);

      // Make sure we always store a valid backup value for the next time the user turns off the auto-backlight function again:
      if(!bAutoBrightnessOn)
      {
        // The uncapped request is stored, so leaving power supply mode restores the full level.
        iLastManuallySetBrightness = brightness;
      }
    }
  }

  public static int getBrightnessLevel(Context androidActivity)
  {
    int iBrightnessLevel = 0;
    try
    {
      // If the setting is missing, 0 is returned.
      iBrightnessLevel = Settings.System.getInt(androidActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }
    catch(Settings.SettingNotFoundException e)
    {
      e.printStackTrace();
    }
    return iBrightnessLevel;
  }

  /**
   *  Set the brightness level to manual and use the value of iLastManuallySetBrightness as the mode brightness value
   */
  public static void executeTurnOffAutobrightness(Context androidActivity)
  {
    // The flag is cleared first, so setBrightnessLevel records the restored level as the manual
    // level.
    bAutoBrightnessOn = false;
    setManualBrightnessMode(androidActivity);
    setBrightnessLevel(androidActivity, iLastManuallySetBrightness);
  }

  /**
   *  Set the brightness level to automatic
   */
  public static void executeTurnOnAutobrightness(Context androidActivity)
  {
    // The flag is set before the level write, so the fixed 180/220 is not stored as the manual
    // level.
    bAutoBrightnessOn = true;
    setAutomaticBrightnessMode(androidActivity);
    // In power supply mode, the cap in setBrightnessLevel lowers 180 to 128.
    setBrightnessLevel(androidActivity, (bPowerSupplyMode) ? 180 : 220);
  }

  /**
   *  This is to turn on the activity's view (and backlight, depending
   *  on device).  Implemented just for QT architecture
   */
  public static void executeTurnOnDisplay(Context androidActivity)
  {
    executeUnDimDisplay(androidActivity);
  }

  /**
   *  This is to turn off the activity's view (and backlight, depending
   *  on device).  Implemented just for QT architecture
   */
  public static void executeTurnOffDisplay(Context androidActivity)
  {
    // A 1 ms timeout lets the system turn the screen off almost at once.
    setScreenOffTime(androidActivity, 1);
    int iOldBrightness = iLastManuallySetBrightness;
    setManualBrightnessMode(androidActivity);
    setBrightnessLevel(androidActivity, 0);                                // This calls sets iLastManuallySetBrightness such that we set it back to its old value:
    iLastManuallySetBrightness = iOldBrightness;
  }

  private static void setManualBrightnessMode(Context androidActivity)
  {
    // Check if we have permission to alter settings:
    checkWriteSettingsPermissions(androidActivity);

    if(canWriteSettings(androidActivity) == true)
    {
      Settings.System.putInt(androidActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }
  }

  private static void setAutomaticBrightnessMode(Context androidActivity)
  {
    // Check if we have permission to alter settings:
    checkWriteSettingsPermissions(androidActivity);

    if(canWriteSettings(androidActivity) == true)
    {
      Settings.System.putInt(androidActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }
  }
}
