// App-store stand-in for Play Core's AppUpdateInfo: not Google's code.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo
{
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability)
    {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability()
    {
        return updateAvailability;
    }
}
