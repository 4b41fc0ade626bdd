// Replacement for usb-serial-for-android's UsbSerialPort: not that library's code. The serial port
// of a CDC-ACM device: open claims its interfaces, setParameters sends SET_LINE_CODING, read is a
// bulk IN transfer.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort
{
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private static final int SET_LINE_CODING_REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01; // to the interface
    private static final int SET_LINE_CODING = 0x20;

    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;

    UsbSerialPort(UsbInterface controlInterface, UsbInterface dataInterface)
    {
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
    }

    public void open(UsbDeviceConnection connection) throws IOException
    {
        if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true))
        {
            throw new IOException("Could not claim the interfaces");
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++)
        {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
            {
                readEndpoint = endpoint;
            }
        }
        if (readEndpoint == null)
        {
            throw new IOException("No bulk IN endpoint");
        }
        this.connection = connection;
    }

    /** Only one stop bit is supported (STOPBITS_1). */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
    {
        if (connection == null)
        {
            throw new IOException("Port not open");
        }
        if (stopBits != STOPBITS_1)
        {
            throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
        }
        byte[] lineCoding = {
            (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
            0, // one stop bit
            (byte) parity,
            (byte) dataBits
        };
        if (connection.controlTransfer(SET_LINE_CODING_REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface.getId(), lineCoding, lineCoding.length, 5000) < 0)
        {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    /** The bytes read into dest, 0 when nothing came within timeoutMillis. */
    public int read(byte[] dest, int timeoutMillis) throws IOException
    {
        if (connection == null)
        {
            throw new IOException("Port not open");
        }
        int count = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(count, 0);
    }

    public void close() throws IOException
    {
        if (connection == null)
        {
            throw new IOException("Port not open");
        }
        connection.releaseInterface(dataInterface);
        connection.releaseInterface(controlInterface);
        connection.close();
        connection = null;
    }
}
