/*
 * Feeds raw angles from the orientation sensor into RunfScreenOrientationActivity's listener and
 * checks which orientation changes reach the Qt core. The listener and the last orientation are
 * static, so the starting orientation is set first, and each feed builds a new listener that sees
 * the state the last feed left. Within a band next to each boundary the orientation does not
 * change, a flip by half a turn is reported at once, and -1 is ignored.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;

import android.view.OrientationEventListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunfScreenOrientationActivityTest
{
    /** Creates the listener as the Qt core does through JNI, and feeds it the angles. */
    static void feed(int... angles) throws Exception
    {
        // The factory is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method create = RunfScreenOrientationActivity.class.getDeclaredMethod("createScreenOrientationListener", android.content.Context.class);
        create.setAccessible(true);
        create.invoke(null, RuntimeEnvironment.getApplication());
        Field field = RunfScreenOrientationActivity.class.getDeclaredField("m_orientationEventListener");
        field.setAccessible(true);
        OrientationEventListener listener = (OrientationEventListener) field.get(null);
        for (int angle : angles)
        {
            listener.onOrientationChanged(angle);
        }
    }

    @Test
    public void changesAreReportedPastTheHysteresisAndAtOnceWhenFlipped() throws Exception
    {
        // The last orientation is static and carries between tests, so it is set here before any
        // angle is fed.
        RunfScreenOrientationActivity.m_eLastOrientation = RunfScreenOrientationActivity.EOrientation.ORIENTATION_PORTRAIT;
        // portrait: 310 is landscape inside the band, 290 past it; -1 is lying flat
        // landscape: 220 is portrait reverse inside the band
        feed(310, -1, 290, 220);
        // Of the first four angles, only 290 leads to a report.
        assertEquals(Arrays.asList("CScreenOrientationChanged(1)"), QtCoreLog.lines());
        // landscape: 200 is past the band; portrait reverse to portrait is a flip;
        // portrait to landscape reverse: 59 inside the band, 60 past it
        feed(200, 30, 59, 60);
        assertEquals(Arrays.asList("CScreenOrientationChanged(1)", "CScreenOrientationChanged(2)",
                "CScreenOrientationChanged(0)", "CScreenOrientationChanged(3)"), QtCoreLog.lines());
    }
}
