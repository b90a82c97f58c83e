/*
 * Wraps one USB connection. The constructor finds the bulk endpoints on interface 0, opens the
 * device when permission is already held, and claims the interface. Reads and writes are
 * synchronized on the instance and use fixed timeouts. When no connection or endpoint is present,
 * they do nothing or return a marker value.
 */
package app.usb;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import static app.calib.ParamTables.debug;

import java.util.Objects;

public final class UsbTransport
{
	public final UsbManager usbManager;
	public UsbEndpoint writeEndpoint, readEndpoint, extraEndpoint;
	public UsbDeviceConnection connection = null;

	public final PendingIntent permissionIntent;

	public UsbTransport(UsbManager usbManager, UsbDevice cDevice, PendingIntent permissionIntent)
	{
		this.usbManager = usbManager;
		this.permissionIntent = permissionIntent;
		connect(cDevice);
	}

	public synchronized int write(byte[] buffer, int numbers)
	{
		if (connection != null && writeEndpoint != null)
		{
			return connection.bulkTransfer(writeEndpoint, buffer, numbers, 200);
		} else
		{
			// 10002 is returned when unconnected; it differs from the lengths LaserCommander
			// compares against, so callers treat it as failure.
			return 10002;
		}
	}

	public synchronized int readBytes(byte[] buffer, int numbers)
	{
		if (connection != null && readEndpoint != null)
		{
			return connection.bulkTransfer(readEndpoint, buffer, numbers, 200);
		} else
		{
			return 10002;
		}
	}

	public synchronized void read(byte[] buffer)
	{
		if (connection != null && readEndpoint != null)
		{
			// The transferred count is discarded, so callers must detect failure from the buffer
			// contents.
			connection.bulkTransfer(readEndpoint, buffer, buffer.length, 200);
		}
	}

	// reads from the second bulk IN endpoint with a longer timeout
	public synchronized void bulkRead(byte[] buffer)
	{
		if (connection != null && extraEndpoint != null)
		{
			connection.bulkTransfer(extraEndpoint, buffer, buffer.length, 5000);
		}
	}

	public synchronized int controlRead(int code, byte[] buffer, int length)
	{
		if(connection == null)
		{
			return -1;
		}

		int timeout = 100;
		// 0xC0 means device-to-host, vendor type, device recipient; value and index are sent as 0.
		int bmRequestType = 0xC0;

		return connection.controlTransfer(bmRequestType, code, 0,0, buffer, length, timeout);
	}

	public void close() {
		// Setting the field to null makes repeated close calls harmless and turns later transfers
		// into the unconnected path.
		if(connection != null) {
			connection.close();
			connection = null;
		}
	}

	public final void connect(UsbDevice cDevice) {
		//Connect
		if (cDevice == null) {
			return;
		}


		UsbInterface usbIf = null;
		if(cDevice.getInterfaceCount() > 0) {
			usbIf = cDevice.getInterface(0);
		}
		// A device with no interfaces leaves usbIf null, and requireNonNull then throws
		// NullPointerException.
		for (int i = 0; i < Objects.requireNonNull(usbIf).getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbIf.getEndpoint(i);

			switch (endpoint.getType())
			{
				case UsbConstants.USB_ENDPOINT_XFER_BULK:
				{
					int direction = endpoint.getDirection();
					switch (direction)
					{
						case UsbConstants.USB_DIR_OUT:
						{
							writeEndpoint = endpoint;
							break;
						}
						default:
						{
							//  ep1
							if (endpoint.getEndpointNumber() == 1) //  Receive
							{
								readEndpoint = endpoint;
							}
							else
							{
								extraEndpoint = endpoint;
							}
							break;
						}
					}
					break;
				}
				default:
					break;
			}


		}

		if(usbManager.hasPermission(cDevice))
		{
			connection = usbManager.openDevice(cDevice);
		} else
		{
			// requestPermission answers asynchronously, so this immediate recheck usually still
			// fails and the connection stays null until a new transport is built.
			usbManager.requestPermission(cDevice, permissionIntent);
			if(usbManager.hasPermission(cDevice))
			{
				connection = usbManager.openDevice(cDevice);
			} else
			{
				if(debug) Log.e("USBWrapper","设备没有权限");
			}
		}
		if (connection == null)
		{
			if(debug) Log.e("USBWrapper","不能连接到设备");
			return;
		}
		if (connection.claimInterface(usbIf, true))
		{
			if(connection != null)
			{
				if(debug) Log.d("USBWrapper","open设备成功！");
			}

		} else
		{
			if(debug) Log.d("USBWrapper","无法打开连接通道！");
			connection.close();
		}

	}
}
