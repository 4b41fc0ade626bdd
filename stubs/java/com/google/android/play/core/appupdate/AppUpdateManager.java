// App-store stand-in for Play Core's AppUpdateManager: not Google's code. No store is asked: it
// answers that no update is available, unless a test's own call to setUpdateAvailability says
// otherwise.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager
{
    private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;

    AppUpdateManager()
    {
    }

    /** For tests only: what later update checks report. */
    public static void setUpdateAvailability(int availability)
    {
        updateAvailability = availability;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo()
    {
        return new Task<>(new AppUpdateInfo(updateAvailability));
    }
}
