/*
 * Runs RunfSerial against a USB serial device built by hand, and reads its log lines under their
 * own tag. The device has a communications interface with one interrupt endpoint and a data
 * interface with a bulk IN and a bulk OUT endpoint. The first start finds no device and logs that
 * there is no driver. After the device is attached with permission granted, the second start opens
 * it, reads once and closes it, and logs one more line.
 */
package com.syrirel.shaftalignment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunfSerialTest
{
    /** A CDC-ACM serial device: a communications interface of the ACM subclass and a data interface. */
    static UsbDevice cdcAcmDevice()
    {
        // Class COMM with subclass 2 and protocol 1 is the descriptor a driver probe checks when
        // it looks for an ACM device.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16) });
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "acm", 0, 50);
        configuration.setInterfaces(new Parcelable[] { control, data });
        // The serial reader built here returns "S1" for any package, which matches the serial
        // number given to the builder.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0043, 2, 0, 0, "maker", "sensor", "1.0",
                new UsbConfiguration[] { configuration }, "S1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
                {
                    @Override
                    public String getSerial(String packageName)
                    {
                        return "S1";
                    }
                });
    }

    static List<String> serialLog()
    {
        // The tag carries a suffix, so these lines are separate from the ones QtCoreLog returns.
        return ShadowLog.getLogsForTag("libshaftalignmentexe.so: ===USB_SERIAL_TEST===").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void attachedDeviceIsOpenedReadOnceAndClosed()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RunfSerial serial = new RunfSerial(activity);
        serial.start();
        // With no device attached yet, the first start logs only this line.
        assertEquals("No Usb Serial drivers!", serialLog().get(0));

        // The true argument grants USB permission for the device, so start can open it without
        // asking the user.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cdcAcmDevice(), true);
        serial.start();
        assertEquals("Read 16 bytes.", serialLog().get(1));
        // Exactly two lines: one read happened, and the close logged nothing.
        assertEquals(2, serialLog().size());
    }
}
