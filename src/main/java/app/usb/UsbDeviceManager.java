/*
 * Keeps a static list of Device objects for attached USB devices whose vendor and product ids
 * match one of four accepted pairs. initialize requests permission for each matching device that
 * lacks it, and registers permissionReceiver for those per-index actions. updateDevices refreshes
 * the list and gives each Device a LaserCommander, either directly or through handler. Every field
 * is static and shared with the handler, and context is replaced on each call.
 */
package app.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import static app.calib.ParamTables.debug;

import com.fenvemex.terra.Device;

import java.util.ArrayList;
import java.util.HashMap;

public final class UsbDeviceManager
{
    public static final ArrayList<Device> devices = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public static UsbManager usbManager;

    /**
     * Handler() binds to the Looper of the thread that first loads this class, and messages run
     * there.
     */
    public static final UsbHandler handler = new UsbHandler();
    public static boolean receiverRegistered = false;

    public static void initialize(Context ctx)
    { // Connect to Devices
	context = ctx;

	if(usbManager == null)
	{
	    usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}
		
	HashMap<String, UsbDevice> dlist = usbManager.getDeviceList();
	// A changed device count discards all entries; an equal count keeps them, to be matched by
	// index below.
	if(dlist.size() != devices.size())
	{
	    devices.clear();
	}

	IntentFilter filter = new IntentFilter();
	// The counter rises only for matching devices, so an index is a position among matching
	// devices in the map's iteration order.
	int i = 0;
	boolean requested = false;

	for (UsbDevice device : dlist.values()) {
	    int vid = device.getVendorId();
	    int pid = device.getProductId();
	    if(debug) Log.i("USBWrapper", "vid = "+ vid
		    + "\uff0c pid = "+ pid);

	    if( (vid == 0x4678 && pid == 0x10)
		    || (vid == 0x4678 && pid == 0x30)
					|| (vid == 0x04B4 && pid == 0x1004)
					|| (vid == 0x04B4 && pid == 0x8613)
                                        ) {
		if(!usbManager.hasPermission(device)) {
		    String action = "USB_PERMISSION" + i;
		    filter.addAction(action);
		    usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE));
		    requested = true;
		}
		i++;
	    }
	}
	// The receiver is registered only when at least one request was made, and receiverRegistered
	// is never reset here.
	if(requested) {
	    context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    receiverRegistered = true;
	}
    }
	
    public static ArrayList<Device> updateDevices(Context ctx)
    { // Connect to Devices
	context = ctx;
		
	if (usbManager == null)
	{
	    usbManager = (UsbManager)ctx.getSystemService(Context.USB_SERVICE);
	}
		
	HashMap<String, UsbDevice> dlist = usbManager.getDeviceList();
	if(dlist.size() != devices.size())
	{
	    devices.clear();
	}
		
	int i = 0;
	for (UsbDevice device : dlist.values())
	{
	    int vid = device.getVendorId();
	    int pid = device.getProductId();
	    if(debug) Log.i("USBWrapper", "vid = "+ vid
		    + "\uff0c pid = "+ pid);
	    if ((vid == 0x4678 && pid == 0x10)
		    || (vid == 0x4678 && pid == 0x30)
					|| (vid == 0x04B4 && pid == 0x1004)
					|| (vid == 0x04B4 && pid == 0x8613)
					)
			{
				// An existing entry is found by index alone; the serial number check follows.
				boolean isExist = false;
				for (Device d : devices)	// exist?
				{
					if( d.getIndex() == i)
					{
						isExist = true;
						break;
					}
				}
				if(debug) Log.d("USBWrapper", "Device isExist = " + isExist);

				if(isExist)
				{// if only index of devices match, write commander if serial is matched.
					// The probe opens a connection just to read the serial number; on a match,
					// that commander is handed to each Device with the same serial.
					LaserCommander command = new LaserCommander(context, usbManager, device, i);

					boolean isAdd = false;

					String sn = command.readSerialNumber();
					for (Device d : devices)	// exist?
					{
						if(sn.equals(d.getSerialNumber()))
						{
							d.setCommandWrapper(command);
							isAdd = true;
						}
					}
					if(debug) Log.d("USBWrapper", "Device isAdd = " + isAdd);

					// If no serial matches, the probe is closed and a new Device is appended at
					// index devices.size(): with indices 0 and 1 present, the newcomer gets 2.
					if(!isAdd)
					{
						LaserCommander.closeUSB(command);
						LaserCommander usbCommand = new LaserCommander(context, usbManager, device, devices.size());
						Device commanddevice = new Device(devices.size());
						commanddevice.setCommandWrapper(usbCommand);
						devices.add(commanddevice);
					}
				}

				else
				{
					Device d = new Device(i);
					devices.add(d);
					// The Device is listed at once without a commander; handler attaches one
					// later, on its own thread.
					Message msg = handler.obtainMessage();
					msg.what = 0; // create commander
					msg.arg1 = i;
					msg.obj = device;
					msg.sendToTarget();
				}
				i++;
			}
		}
		return devices;
	}

    /**
     * Permission broadcast receiver
     */
    public static BroadcastReceiver permissionReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
	    // Only the final character of the action is parsed, which recovers the index for values 0
	    // to 9.
	    int index = Integer.parseInt(intent.getAction().substring(intent.getAction().length()-1));
	    if(debug) Log.d("USBWrapper", "ACTION= " + intent.getAction() + ", index = " + index);
	}
    };

    public static final class UsbHandler extends Handler
    {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case 0:
		// The commander goes to the first Device with this index; if the list was cleared in the
		// meantime, it is attached to nothing.
		int index = msg.arg1;
		UsbDevice device = (UsbDevice)msg.obj;
		LaserCommander command = new LaserCommander(context, usbManager, device, index);
		for (Device d : devices) {
		    if (d.getIndex() == index) {
			d.setCommandWrapper(command);
			break;
		    }
		}
		break;
	    default:
		break;
	    }
	}
    }
}
