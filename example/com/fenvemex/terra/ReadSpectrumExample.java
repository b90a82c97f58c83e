package com.fenvemex.terra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import spectrometer.StandInSpectrometer;

/**
 * The library's example: reads a spectrum as an app does, from a stand-in spectrometer
 * on Robolectric's Android host. Run it with: mvn -q test -Dtest=ReadSpectrumExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadSpectrumExample {

    @Test
    public void readSpectrum() {
        // the host's part: a RAPC spectrometer is plugged in and the user grants permission
        Context context = RuntimeEnvironment.getApplication();
        StandInSpectrometer spectrometer = StandInSpectrometer.attach(context, "/dev/bus/usb/001/002", false);
        spectrometer.setSlot(0x00, "RAPC000042");
        spectrometer.setSlot(0x01, "345.2");
        spectrometer.setSlot(0x02, "0.31");
        spectrometer.setSlot(0x03, "-2.1E-5");
        spectrometer.setSlot(0x04, "1.3E-9");
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(spectrometer.device);

        // the app's part
        DeviceWrapper.checkUsbPermission(context, null);
        Device device = DeviceWrapper.openAllDevices(context).get(0);
        boolean[] connected = {false};
        device.setCallBack(isConnect -> connected[0] = isConnect);
        shadowOf(Looper.getMainLooper()).idle();     // the main looper opens and reads the device
        if (!connected[0]) throw new IllegalStateException("the spectrometer did not connect");

        device.setIntegrationTime(100);
        device.setAverageTimes(3);
        double[] spectrum = device.getSpectrum();
        double[] wavelengths = device.getWavelength();
        int[] peaks = device.findPeaks(spectrum, 5, 0.5);

        System.out.println("serial number: " + device.getSerialNumber());
        System.out.println("pixels: " + spectrum.length);
        System.out.println("first wavelengths (nm): " + Arrays.toString(Arrays.copyOf(wavelengths, 5)));
        for (int peak : peaks) {
            System.out.printf("peak at pixel %d, %.2f nm: %.0f counts%n", peak, wavelengths[peak], spectrum[peak]);
        }

        DeviceWrapper.closeAllDevices();
    }
}
