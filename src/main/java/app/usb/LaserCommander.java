/*
 * Sends vendor commands to one USB device through a UsbTransport. Setters send a short bulk packet
 * whose first byte selects the command. Getters either write a command and bulk-read a 16 byte
 * reply, or issue a vendor control read. The constructor builds an index-named permission
 * PendingIntent and opens the transport at once, so every method relies on transport being set.
 * closeUSB releases the connection. Replies are returned raw or decoded from ASCII through
 * ByteConverter.
 */
package app.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.calib.ByteConverter;
import app.calib.HexEncoder;

import static app.calib.ParamTables.debug;

import java.util.Arrays;

public final class LaserCommander{

	public final UsbManager usbManager;
	public UsbTransport transport;

	public final UsbDevice usbDevice;
	public final PendingIntent permissionIntent;

    public LaserCommander(Context context, UsbManager usbManager, UsbDevice commonDevice, int index)
    {
		this.usbManager	= usbManager;
		this.usbDevice = commonDevice;

    	// The action has the same "USB_PERMISSION" plus index form that
    	// UsbDeviceManager.initialize registers for its permission requests.
    	String ACTION_USB_PERMISSION = "USB_PERMISSION"+index;
		permissionIntent = PendingIntent.getActivity(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

		initUsb();
    }    

    public final void initUsb()
    {
		//Connect to device
		if(debug) Log.d("Device", "initUSB");

		// Each call builds a fresh transport, which connects inside its own constructor.
		transport = new UsbTransport(usbManager, this.usbDevice, this.permissionIntent);
	}

	public static void closeUSB(LaserCommander commander)
	{
		if(debug) Log.d("Device", "closeUSB");
		// After this, transport writes return 10002 and reads leave buffers untouched, so the
		// boolean setters report failure.
		commander.transport.close();
	}

	// vendor request 0xD0: 16 ASCII bytes such as 02.70-01.56
	public final byte[] readFirmwareVersion() {
		byte[] receive_str = new byte[16];

		// The transfer result is ignored, so on failure the caller gets 16 zero bytes.
		transport.controlRead(0xD0, receive_str, receive_str.length);

		return receive_str;
	}

	// vendor request 0xD1: byte 4 is 0xAA when the main board is on
	public final byte[] readUSBConfig() {
		byte[] receive_str = new byte[10];

		transport.controlRead(0xD1, receive_str, receive_str.length);

		return receive_str;
	}

	// Send 01 and the counts big-endian; true when the write did not send 5 bytes
	public final boolean setIntegrationTime(int counts) {
		byte[] sendstr = new byte[5];

		sendstr[0] = 0x01;
		// Bytes 1 to 4 take the array from ByteConverter.toBytes, which must be at least 4 long
		// for this copy.
		System.arraycopy(ByteConverter.toBytes(counts), 0, sendstr, 1, 4);

		// An unconnected transport returns 10002, which is not 5, so this also yields true.
		return transport.write(sendstr, 5) != 5;
	}

	// Send 02, read the 16 byte reply: its first 4 bytes are the counts big-endian
	public final byte[] getIntegrationTime() {
		byte[] sendstr = {0x02};
		byte[] receive_str = new byte[16];

		// The write result is ignored; if the read transfers nothing, the reply stays all zeros.
		transport.write(sendstr, 1);

		transport.read(receive_str);

		return receive_str;
	}

	// Send 0A and the mode; true when the write did not send 2 bytes
	public final boolean setExternalTriggerMode(int mode) {
		byte[] sendstr = {0x0A, (byte) mode};

		return transport.write(sendstr, 2) != 2;
	}
    
    public final String readSerialNumber()
    {	// reads 16 byte serial number from the device.
		// Command 05 takes a one-byte address, and here 00 selects the serial number; the other 05
		// reads in this class use other addresses.
		byte[] sendstr = {0x05, 0x00};
		byte[] receive = new byte[16];

		boolean isBlank = true;

		transport.write(sendstr, 2); // serial number command

		transport.read(receive);

		// An all-zero buffer means nothing arrived (the read leaves the buffer untouched on
		// failure), and that is reported as an empty string.
		for(int i =0;i<receive.length;i++)
		{
			if (receive[i]!=0)
			{
				isBlank= false;
				break;
			}
		}

		if(isBlank)
			return "";
		else
		{
			// The decoded text needs at least 10 characters for the substring below.
			String s = ByteConverter.toAscii(receive);
			// keep only the first 10 characters
			return s.substring(0, 10);
		}
	}
	
	public final double[] readYAxisCorrection() {
		byte[] send_str = new byte[2];
		byte[] receive_str = new byte[16];

		send_str[0] = 0x05;

		// Six consecutive addresses are read, one coefficient per address, stored in the same
		// order.
		byte[] addr = {0x15, 0x16, 0x17, 0x18, 0x19, 0x1A};
		double[] corrCoeff = new double[addr.length];
		String readStr = "";

		for(int i=0; i< addr.length; i++)
		{
			send_str[1] = addr[i];
			transport.write(send_str, 2);
			transport.read(receive_str);

			try
			{
				readStr = ByteConverter.toAscii(receive_str);
				// When parsing fails, this slot keeps 0.0 and the raw reply is logged in hex when
				// debug is on.
				corrCoeff[i] = Double.parseDouble(readStr);
			}
			catch (Exception e)
			{
				if(debug) Log.e("Device", "getYAxisCorrectCoefficient receive = " + HexEncoder.toHex(receive_str));
			}
		}
		return corrCoeff;
	}

	// Send 03 00 12, then read vendor request 0xD1; true when the write did not send 3 bytes
	public final boolean setMainBoardOn() {
		byte[] sendstr = new byte[3];
		// The 0xD1 reply is read into this buffer but never examined.
		byte[] receive_str = new byte[4096];
		int send = 0;

		sendstr[0] = 0x03;
		sendstr[2] = 0x12;

		send = transport.write(sendstr, 3);

		transport.controlRead(0xD1, receive_str, receive_str.length);

		// Only a short or failed write is reported; the control read result has no effect.
		if(send != 3)
			return true;
		return false;
	}

	// Polls vendor request 0xD1 (10 bytes) until byte 4 reads 0xAA; gives up after about 2 seconds.
	public final boolean waitMainBoardOn() {
		boolean isMBOpen = false;

		int timeoutCnt = 0;
		while(true) {
			// readUSBConfig always returns a 10 byte array, so index 4 exists.
			isMBOpen = (readUSBConfig()[4] == (byte)0xAA);

			if(isMBOpen) {
				return true;
			}

            try {
                Thread.sleep(100);
			} catch(InterruptedException e) {
				if(debug) Log.d("Device", "LaserDriverOn 0xD1 error");
				// An interrupted sleep skips the increment below, so that pass does not count
				// toward the timeout.
				continue;
			}

			timeoutCnt += 100;
			// With 100 ms per failed check, the 20th failure brings the count to 2000 and returns
			// false.
			if(timeoutCnt >= 2 * 1000) {
				return false;
			}
		}
	}

	public final boolean isMainBoardSupported() {
		byte[] receive_str = new byte[16];

		// The same buffer carries the 05 14 request and then receives the reply over it.
		receive_str[0] = 0x05;
		receive_str[1] = 0x14;

		transport.write(receive_str, 2);

		transport.read(receive_str);

		// Support is signalled only by a reply starting with bytes A0 11.
		if(receive_str[0] == (byte)0xa0 && receive_str[1] == (byte)0x11) {
			return true;
		} else {
			return false;
		}
	}
	
	public final double[] readPowerCorrection() {
		byte[] send_str = new byte[16];

		send_str[0] = 0x05;
		send_str[1] = 0x0F;

		transport.write(send_str, 2);

		transport.read(send_str);

		String powercalicoeff = ByteConverter.toAscii(send_str);

		// A reply of more than 4 characters that starts with "0000" means no stored coefficients,
		// and four zeros are returned.
		if (powercalicoeff.length() > 4 && powercalicoeff.startsWith("0000") )
			return new double[4];

		double[] corrCoeff = new double[4];

		try {
			if (powercalicoeff.startsWith("A0")) {
				// With the A0 form, two-digit fields follow the prefix: "A012345678" gives 12, 34,
				// 56, 78.
				corrCoeff[0] = Integer.parseInt(powercalicoeff.substring(2, 4));
				corrCoeff[1] = Integer.parseInt(powercalicoeff.substring(4, 6));
				corrCoeff[2] = Integer.parseInt(powercalicoeff.substring(6, 8));
				corrCoeff[3] = Integer.parseInt(powercalicoeff.substring(8, 10));
			} else {
				// Otherwise every non-digit is stripped and four 4-digit fields are read:
				// "1000,0950,1020,0980" gives 1000, 950, 1020, 980. Fewer than 16 digits throws
				// part way, leaving the later slots at zero.
				powercalicoeff = powercalicoeff.replaceAll("[^\\d]", "");

				corrCoeff[0] = Integer.parseInt(powercalicoeff.substring(0, 4));
				corrCoeff[1] = Integer.parseInt(powercalicoeff.substring(4, 8));
				corrCoeff[2] = Integer.parseInt(powercalicoeff.substring(8, 12));
				corrCoeff[3] = Integer.parseInt(powercalicoeff.substring(12, 16));
			}
		} catch(NumberFormatException e) {
			// These errors are logged whether or not debug is on.
			Log.e("Device", "getLaserPowerCorrectCoefficient error= " + e.getMessage() + ", powercalicoeff=" + powercalicoeff);
		} catch(Exception e) {
			Log.e("Device", "getLaserPowerCorrectCoefficient error= " + e.getMessage() + ", powercalicoeff=" + powercalicoeff);
		}
		if(debug) Log.e("Device", "LaserPowerCorrectCoefficient = " + Arrays.toString(corrCoeff));

		return corrCoeff;
	}

}
