/*
 * Stand-in for the spectrometer hardware, for the tests and the example only: a
 * plain model of one USB spectrometer that answers ../shared/protocol.md from its
 * own state. ShadowStandInConnection hands it what the library sends over a
 * UsbDeviceConnection. Nothing in src/main knows about it.
 */
package spectrometer;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class StandInSpectrometer {

    private static final Map<String, StandInSpectrometer> attached = new HashMap<>();

    /** lines of the spectrum: position as a part of the pixel count, height per 1000 integration counts */
    private static final double[][] LINES = {{0.25, 5}, {0.5, 10}, {0.75, 3}};
    private static final int DARK = 1000;

    public final UsbDevice device;
    public final Map<Integer, byte[]> eeprom = new HashMap<>();
    public String firmware = "02.70-01.56";
    public String fpga = "FPGA-1.02";
    public int pixelCount = 2048;

    public boolean mainBoard, laserPower, laser, laserTec, ccdTec, lamp;
    public int ccdTemperature, integrationCounts, triggerMode, laserLevel, laserPowerMw;
    public int lampDelay, lampWidth, lampInterval;
    public int openConnections, spectraSent;

    private byte[] reply;       // next reply on bulk IN endpoint 1
    private byte[] spectrum;    // next spectrum on the second bulk IN endpoint

    private StandInSpectrometer(UsbDevice device) {
        this.device = device;
    }

    /** Attaches a spectrometer with VID 0x4678 PID 0x0010 to the context's UsbManager. */
    public static StandInSpectrometer attach(Context context, String name, boolean permission) {
        return attach(context, name, 0x4678, 0x0010, permission);
    }

    public static StandInSpectrometer attach(Context context, String name, int vid, int pid, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "spectrometer", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x86, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});

        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Fenvemex", "Spectrometer", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        StandInSpectrometer spectrometer = new StandInSpectrometer(device);
        attached.put(name, spectrometer);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return spectrometer;
    }

    static StandInSpectrometer of(UsbDevice device) {
        return attached.get(device.getDeviceName());
    }

    /** Fills an EEPROM slot with ASCII text (up to 16 characters). */
    public void setSlot(int slot, String text) {
        setSlot(slot, text.getBytes());
    }

    public void setSlot(int slot, byte... data) {
        eeprom.put(slot, Arrays.copyOf(data, 16));
    }

    int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            command(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] data;
        if (endpoint.getEndpointNumber() == 1) {
            data = reply;
            reply = null;
        } else {
            data = spectrum;
            spectrum = null;
        }
        // Returns -1 at once when nothing is queued, where a real UsbDeviceConnection.bulkTransfer
        // waits up to its timeout before failing; the shadow drops the timeout, so a read that
        // should time out costs no time here.
        if (data == null) return -1;    // nothing to send: the read times out
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, 0, n);
        return n;
    }

    /**
     * Only the request code picks the answer, since the shadow drops requestType, value and index,
     * so a real device's checks on those fields are not modelled; an unknown code gives -1, as a
     * failed control transfer does.
     */
    int controlTransfer(int request, byte[] buffer, int length) {
        byte[] data = new byte[length];
        switch (request) {
            case 0xD0: data = firmware.getBytes(); break;
            case 0xD1: if (mainBoard && length > 4) data[4] = (byte) 0xAA; break;
            case 0xD2: data = fpga.getBytes(); break;
            case 0xDD: data[0] = 0x11; break;
            case 0xE1: data[0] = (byte) (laserTec ? 0x11 : 0); break;
            default: return -1;
        }
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, 0, n);
        return n;
    }

    private void command(byte[] c) {
        switch (c[0]) {
            case 0x01: integrationCounts = toInt(c, 1); break;
            case 0x02: reply = Arrays.copyOf(toBytes(integrationCounts), 16); break;
            case 0x03: switchCommand(c); break;
            case 0x04:
                if (c.length == 3) laserLevel = ((c[1] & 0xff) << 4) | ((c[2] & 0xff) >> 4);
                else if (c[1] == 0x06) laserLevel = ((c[2] & 0xff) << 8) | (c[3] & 0xff);
                else if (c[1] == 0x01) laserPowerMw = ((c[2] & 0xff) << 8) | (c[3] & 0xff);
                break;
            case 0x05: reply = Arrays.copyOf(eeprom.getOrDefault(c[1] & 0xff, new byte[16]), 16); break;
            case 0x06: eeprom.put(c[1] & 0xff, Arrays.copyOfRange(c, 2, 18)); break;
            case 0x07: lampCommand(c); break;
            case 0x09: spectrum = makeSpectrum(); spectraSent++; break;
            case 0x0A: triggerMode = c[1]; break;
            default: break;
        }
    }

    private void switchCommand(byte[] c) {
        int what = c[2] & 0xff;
        switch (what) {
            case 0x10: mainBoard = false; break;
            case 0x12: mainBoard = true; break;
            case 0x20: case 0x21: laserPower = what == 0x21; break;
            case 0x30: case 0x31: laser = what == 0x31; break;
            case 0x40: case 0x41: laserTec = what == 0x41; break;
            case 0x60: case 0x61: ccdTec = what == 0x61; break;
            case 0x62: ccdTemperature = c[3] == 1 ? -c[4] : c[4]; break;
            // CCD TEC state: on (1) or off (0), then the temperature's sign byte and absolute value
            case 0x63: reply = Arrays.copyOf(new byte[]{(byte) (ccdTec ? 1 : 0), (byte) (ccdTemperature < 0 ? 1 : 0),
                    (byte) Math.abs(ccdTemperature)}, 16); break;
            default: break;
        }
    }

    private void lampCommand(byte[] c) {
        switch (c[1]) {
            case 0x00: case 0x01: lamp = c[1] == 1; break;
            case 0x02: lampDelay = toInt(c, 2); break;
            case 0x03: lampWidth = toInt(c, 2); break;
            case 0x04: lampInterval = toInt(c, 2); break;
            case 0x52: case 0x53: case 0x54:
                int value = c[1] == 0x52 ? lampDelay : c[1] == 0x53 ? lampWidth : lampInterval;
                reply = new byte[16];
                System.arraycopy(toBytes(value), 0, reply, 2, 4);
                break;
            default: break;
        }
    }

    /** The dark level plus the lines, whose height grows with the integration counts; 2 bytes a pixel, little-endian. */
    private byte[] makeSpectrum() {
        byte[] data = new byte[pixelCount * 2];
        for (int p = 0; p < pixelCount; p++) {
            double value = DARK;
            for (double[] line : LINES) {
                value += line[1] * integrationCounts / 1000.0 * Math.exp(-Math.pow((p - line[0] * pixelCount) / 3, 2));
            }
            int v = (int) Math.min(65535, Math.round(value));
            data[p * 2] = (byte) v;
            data[p * 2 + 1] = (byte) (v >> 8);
        }
        return data;
    }

    private static int toInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static byte[] toBytes(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
