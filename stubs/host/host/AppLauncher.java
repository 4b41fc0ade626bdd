// Launcher of the start (host): not the app's code. It does what Android and the Qt core do at
// start-up, under Robolectric: starts RunfActivity from the package's launch intent, calls the
// helpers that the Qt core asks first, and prints their results and the Qt core stand-in's lines.
// Run it with the README's start command.
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.syrirel.shaftalignment.RunfActivity;
import com.syrirel.shaftalignment.RunfDisplay;
import com.syrirel.shaftalignment.RunfTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(RunfActivity.class, launch).setup().get();
        System.out.println("Started " + activity.getLocalClassName() + " from " + launch);

        System.out.println("getDeviceName: " + RunfTools.getDeviceName(activity));
        System.out.println("getApplicationVersion: " + RunfTools.getApplicationVersion());
        System.out.println("getDisplayWidth x getDisplayHeight: " + RunfDisplay.getDisplayWidth(activity) + " x " + RunfDisplay.getDisplayHeight(activity));

        // The device has one camera with a torch; the user switches the torch on from the system.
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        RunfActivity.listenForTorchChanges(activity);
        System.out.println("listenForTorchChanges: listening");
        cameraManager.setTorchMode("0", true);
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libshaftalignmentexe.so"))
        {
            System.out.println("Qt core stand-in: " + item.msg);
        }
    }
}
