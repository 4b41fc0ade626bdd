/*
 * Publishes a network service through RunfNsd and reads the registration back from Robolectric's
 * NsdManager. The shadow looks registrations up by listener, so the test takes RunfNsd's private
 * listener by reflection. The constructor's strings become the service name and the TXT
 * attributes, and the port comes from registerService.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunfNsdTest
{
    @Test
    public void serviceIsPublishedWithItsAttributesAndWithdrawn() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RunfNsd nsd = new RunfNsd("ALIGN-7", "SN7", "sensor", "shaft", "3.0", activity);
        nsd.registerService(5000);

        // The field name is matched by reflection, so renaming it in RunfNsd breaks this test.
        Field field = RunfNsd.class.getDeclaredField("mRegistrationListener");
        field.setAccessible(true);
        NsdManager.RegistrationListener listener = (NsdManager.RegistrationListener) field.get(nsd);
        NsdManager manager = activity.getSystemService(NsdManager.class);
        NsdServiceInfo info = shadowOf(manager).getRegisteredServiceInfo(listener);
        assertEquals("ALIGN-7", info.getServiceName());
        assertEquals("_alicomm._tcp", info.getServiceType());
        assertEquals(5000, info.getPort());
        String[] keys = { "serial", "type", "product", "version" };
        String[] values = { "SN7", "sensor", "shaft", "3.0" };
        for (int i = 0; i < keys.length; i++)
        {
            // TXT attribute values are stored as bytes and are decoded as UTF-8 before comparison.
            assertEquals(values[i], new String(info.getAttributes().get(keys[i]), StandardCharsets.UTF_8));
        }

        nsd.unregisterService();
        // Unregistering removes the registration, so the lookup by the same listener gives null.
        assertNull(shadowOf(manager).getRegisteredServiceInfo(listener));
    }
}
