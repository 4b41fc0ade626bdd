package com.syrirel.shaftalignment;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunfWiFiTest
{
    static boolean coreLogged(String line)
    {
        return ShadowLog.getLogsForTag("libshaftalignmentexe.so").stream().anyMatch(l -> l.msg.equals(line));
    }

    @Test
    public void networkStatusChangeReachesTheQtCore()
    {
        RunfWiFi.JNetworkStatusChanged();
        assertTrue(coreLogged("CNetworkStatusChanged()"));
    }
}
