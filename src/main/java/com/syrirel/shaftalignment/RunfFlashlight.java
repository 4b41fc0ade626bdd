/*
 * Switches the camera torch through CameraManager, always using the first camera ID the system
 * lists. It also reports whether the package manager declares the camera flash feature.
 */
package com.syrirel.shaftalignment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

public class RunfFlashlight extends org.qtproject.qt5.android.bindings.QtActivity
{

  public static boolean hasFlash(Context androidActivity)
  {
    return androidActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
  }

  /**
   * Shared by turnFlashlightOn and turnFlashlightOff. With an empty camera ID list nothing
   * happens, and a CameraAccessException is swallowed, so callers learn nothing of a failure.
   */
  private static void turnFlashlightOnOff(Context androidActivity, boolean on)
  {
    CameraManager cameraManager = (CameraManager) androidActivity.getSystemService(Context.CAMERA_SERVICE);
    try
    {
      String[] cameraIdList = cameraManager.getCameraIdList();
      if(cameraIdList.length > 0)
      {
        // use the first camera
        cameraManager.setTorchMode(cameraIdList[0], on);
      }
    }
    catch(CameraAccessException e)
    {
    }
  }

  public static void turnFlashlightOn(Context androidActivity)
  {
    turnFlashlightOnOff(androidActivity, true);
  }

  public static void turnFlashlightOff(Context androidActivity)
  {
    turnFlashlightOnOff(androidActivity, false);
  }
}
