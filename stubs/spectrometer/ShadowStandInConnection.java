/*
 * Stand-in for the spectrometer hardware, for the tests and the example only: a
 * Robolectric shadow of android.hardware.usb.UsbDeviceConnection (registered in
 * robolectric.properties) that hands each transfer to the StandInSpectrometer
 * attached under the connection's device.
 */
package spectrometer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private StandInSpectrometer spectrometer() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StandInSpectrometer.of(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        spectrometer().openConnections++;
        return true;
    }

    @Implementation
    protected void close() {
        spectrometer().openConnections--;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return spectrometer().bulkTransfer(endpoint, buffer, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return spectrometer().controlTransfer(request, buffer, length);
    }
}
