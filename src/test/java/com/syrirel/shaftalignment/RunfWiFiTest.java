package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunfWiFiTest
{
    @Test
    public void networkStatusChangeReachesTheQtCore()
    {
        RunfWiFi.JNetworkStatusChanged();
        assertEquals(Arrays.asList("CNetworkStatusChanged()"), QtCoreLog.lines());
    }
}
