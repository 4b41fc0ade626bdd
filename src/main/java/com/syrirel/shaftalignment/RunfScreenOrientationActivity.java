package com.syrirel.shaftalignment;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns sensor angles into one of four orientations and reports changes to native code.
 */
public class RunfScreenOrientationActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
  /**
   * The last reported orientation. It starts as portrait, so a first report happens only once the
   * device leaves portrait.
   */
  public static EOrientation m_eLastOrientation = EOrientation.ORIENTATION_PORTRAIT;
  private static OrientationEventListener m_orientationEventListener = null;

  public enum EOrientation
  {
    /**
     * iEnumValue is what native code receives. iDegreesValue is the upper angle bound used by
     * getOrientationFromAngle. Opposite orientations differ by 2 in iEnumValue.
     */
    ORIENTATION_PORTRAIT (0, 45),
    ORIENTATION_LANDSCAPE (1, 315),
    ORIENTATION_PORTRAIT_REVERSE(2, 225),
    ORIENTATION_LANDSCAPE_REVERSE(3, 135);


    EOrientation (int iEnum, int iDegrees)
    {
      this.iEnumValue = iEnum;
      this.iDegreesValue = iDegrees;

    }

    int iEnumValue;
    int iDegreesValue;
  }

  private static void createScreenOrientationListener(Context applicationContext)
  {
    m_orientationEventListener = new OrientationEventListener(applicationContext)
    {
      @Override
      public void onOrientationChanged(int iAngle)
      {
        // If orientation known: Filter orientation changes:
        if(isOrientationKnown(iAngle) == true)
        {
          // Get the corresponding enum for the given angle value:
          EOrientation eCurrentOrientation = getOrientationFromAngle(iAngle);
          // The histeresis should be taken into account e.g. on status bar height because action bar might become visible
          // or go away and repeatedly notify Qt.
          boolean bHisteresisExceeded = isAngleHisteresisExceeded(eCurrentOrientation, iAngle);
          // Orientation changes that flip 180 degrees are reported without checking the histeresis:
          boolean bIsFlippedUpsideDown = isScreenRotatedUpsideDown(eCurrentOrientation);
          boolean bNotifyQt = bIsFlippedUpsideDown || bHisteresisExceeded;

          // If we had an different orientation value: Report the change to Qt:
          if((eCurrentOrientation != m_eLastOrientation) && (bNotifyQt == true))
          {
            m_eLastOrientation = eCurrentOrientation;
            onScreenOrientationChanged(m_eLastOrientation);
          }
        }
      }
    };

    // Without an orientation sensor, the listener stays disabled and no changes are ever reported.
    if(m_orientationEventListener.canDetectOrientation() == true)
    {
        m_orientationEventListener.enable();
    }
    else
    {
        m_orientationEventListener.disable();
    }
  }

  private static void onScreenOrientationChanged(EOrientation eOrientation)
  {
    CScreenOrientationChanged(eOrientation.iEnumValue);
  }

  /**
   * Ranges: 0-45 gives portrait, 46-135 landscape reverse, 136-225 portrait reverse, 226-315
   * landscape, and 316-359 falls back to portrait. For example, 300 gives landscape.
   */
  private static EOrientation getOrientationFromAngle(int iAngle)
  {
    // Map each angle to a device screen orientation. This is accurate to within 45 degrees.
    EOrientation eOrientation = EOrientation.ORIENTATION_PORTRAIT;
    if(iAngle <= EOrientation.ORIENTATION_PORTRAIT.iDegreesValue)
    {
      eOrientation = EOrientation.ORIENTATION_PORTRAIT;
    }
    else if(iAngle <= EOrientation.ORIENTATION_LANDSCAPE_REVERSE.iDegreesValue)
    {
      eOrientation = EOrientation.ORIENTATION_LANDSCAPE_REVERSE;
    }
    else if(iAngle <= EOrientation.ORIENTATION_PORTRAIT_REVERSE.iDegreesValue)
    {
      eOrientation = EOrientation.ORIENTATION_PORTRAIT_REVERSE;
    }
    else if(iAngle <= EOrientation.ORIENTATION_LANDSCAPE.iDegreesValue)
    {
      eOrientation = EOrientation.ORIENTATION_LANDSCAPE;
    }

    return eOrientation;
  }

  private static boolean isOrientationKnown(int iAngle)
  {
    // The listener passes -1 when the device lies flat and the orientation is unknown.
    return (iAngle >=0 && iAngle < 360);
  }

  /**
   * A change is accepted only 15 degrees past the boundary. Example: from portrait, an angle of
   * 310 already counts as landscape but is reported only once it reaches 300 or less.
   */
  private static boolean isAngleHisteresisExceeded(EOrientation eOrientation, int iAngle)
  {
    boolean bHisteresisExceeded = false;
    switch(m_eLastOrientation)
    {
    case ORIENTATION_PORTRAIT:
    {
      // Histeresis source: app header floating in and out
      if((eOrientation == EOrientation.ORIENTATION_LANDSCAPE))
      {
        // Check for lower histeresis 
        bHisteresisExceeded = (iAngle <= (EOrientation.ORIENTATION_LANDSCAPE.iDegreesValue - 15));
      }
      else
      {
        // Check for upper histeresis
        bHisteresisExceeded = (iAngle >= (EOrientation.ORIENTATION_PORTRAIT.iDegreesValue + 15));
      }

      break;
    }
    case ORIENTATION_LANDSCAPE:
    {
      // Histeresis source: app header floating in and out
      if((eOrientation == EOrientation.ORIENTATION_PORTRAIT_REVERSE))
      {
        // Check for lower histeresis
        bHisteresisExceeded = (iAngle <= (EOrientation.ORIENTATION_PORTRAIT_REVERSE.iDegreesValue - 15));
      }
      else
      {
        // Check for upper histeresis
        bHisteresisExceeded = (iAngle >= (EOrientation.ORIENTATION_LANDSCAPE.iDegreesValue + 15));
      }
      break;
    }
    case ORIENTATION_PORTRAIT_REVERSE:
    {
      // Histeresis source: app header floating in and out
      if((eOrientation == EOrientation.ORIENTATION_LANDSCAPE))
      {
        // Check for upper histeresis
        bHisteresisExceeded = (iAngle >= (EOrientation.ORIENTATION_PORTRAIT_REVERSE.iDegreesValue + 15));
      }
      else
      {
        // Check for lower histeresis
        bHisteresisExceeded = (iAngle <= (EOrientation.ORIENTATION_LANDSCAPE_REVERSE.iDegreesValue - 15));
      }
      break;
    }
    case ORIENTATION_LANDSCAPE_REVERSE:
    {
      // Histeresis source: app header floating in and out
      if((eOrientation == EOrientation.ORIENTATION_PORTRAIT))
      {
        // Check for upper histeresis
        bHisteresisExceeded = (iAngle <= (EOrientation.ORIENTATION_PORTRAIT.iDegreesValue - 15));
      }
      else
      {
        // Check for lower histeresis
        bHisteresisExceeded = (iAngle >= (EOrientation.ORIENTATION_LANDSCAPE_REVERSE.iDegreesValue + 15));
      }
      break;
    }
    }
    return bHisteresisExceeded;
  }

  private static boolean isScreenRotatedUpsideDown(EOrientation eOrientation)
  {
    // 0/2 and 1/3 are opposite orientations, so a difference of 2 means a 180-degree flip.
    return (Math.abs(eOrientation.iEnumValue - m_eLastOrientation.iEnumValue) == 2);
  }

  /**
   * Implemented in the native library; it receives an iEnumValue from 0 to 3.
   */
  private static native void CScreenOrientationChanged(int eOrientation);
}
