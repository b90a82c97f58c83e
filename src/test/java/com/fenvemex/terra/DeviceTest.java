package com.fenvemex.terra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.calib.CurvePredictor;
import app.usb.UsbDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import spectrometer.StandInSpectrometer;

/** Each Device and DeviceWrapper job, through DeviceWrapper.openAllDevices and the spectrometer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every connect or disconnect callback from every device opened through openAll, in arrival
     * order.
     */
    private final List<Boolean> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        UsbDeviceManager.usbManager = null;
        UsbDeviceManager.devices.clear();
        // The y-axis factors are static, so without this one test's calibration slots would shape
        // another test's corrections.
        CurvePredictor.yAxisFactors = null;
    }

    private StandInSpectrometer attach(String name, String serial) {
        // Attached with permission already granted; slot 0 holds the serial that bySerial looks
        // devices up by.
        StandInSpectrometer spectrometer = StandInSpectrometer.attach(context, name, true);
        spectrometer.setSlot(0x00, serial);
        // Every device from this helper gets slot 0x14; mainBoardSwitchesAndReports shows that a
        // device attached without it reports no board control.
        spectrometer.setSlot(0x14, (byte) 0xA0, (byte) 0x11);
        return spectrometer;
    }

    /** What the app does: open all devices, listen to them, let the main looper read them. */
    private List<Device> openAll() {
        List<Device> devices = DeviceWrapper.openAllDevices(context);
        for (Device device : devices) device.setCallBack(statuses::add);
        // Opening and reading run on the main looper, so without idling no device would be
        // connected and no callback would have fired yet.
        shadowOf(Looper.getMainLooper()).idle();
        return devices;
    }

    private static Device bySerial(List<Device> devices, String serial) {
        // The first match wins, and a missing serial throws instead of returning null, so the test
        // fails at the lookup.
        for (Device device : devices) if (serial.equals(device.getSerialNumber())) return device;
        throw new AssertionError("no device " + serial);
    }

    private Device open(String serial) {
        return bySerial(openAll(), serial);
    }

    @Test
    public void openReadsEachSupportedDevice() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        rapc.setSlot(0x01, "400");
        rapc.setSlot(0x02, "0.5");
        StandInSpectrometer raman = attach("/dev/bus/usb/001/002", "B7BP000001");
        attach("/dev/bus/usb/001/003", "TRET000001");
        // Same serial prefix as a supported device but vendor 0x1234 and product 0x0010; the count
        // of three below shows the serial alone does not get it opened.
        StandInSpectrometer.attach(context, "/dev/bus/usb/001/004", 0x1234, 0x0010, true).setSlot(0x00, "RAPC999999");

        List<Device> devices = openAll();

        assertEquals(3, devices.size());
        Device device = bySerial(devices, "RAPC123456");
        assertEquals(2048, device.pixelCount);
        assertEquals(2400, device.clockFrequency, 0);
        assertFalse(device.isRaman());
        assertEquals(2048, device.getWavelength().length);
        // With slot 1 at 400 and slot 2 at 0.5, pixel 0 reads 400 and pixel 10 reads 400 + 0.5 *
        // 10 = 405.
        assertEquals(400, device.getWavelength()[0], 0);
        assertEquals(405, device.getWavelength()[10], 0);
        assertArrayEquals(new int[]{270, 156}, device.firmwareVersionParts);
        byte[] serial = new byte[16];
        // Sends the two-byte command straight to the transport and reads 16 bytes back; the first
        // ten are the serial from slot 0.
        device.commandWrapper.transport.write(new byte[]{0x05, 0x00}, 2);
        device.commandWrapper.transport.readBytes(serial, 16);
        assertEquals("RAPC123456", new String(serial, 0, 10));
        assertTrue(rapc.mainBoard);
        assertTrue(device.isConnect());
        // One true per opened device, three in all.
        assertEquals(List.of(true, true, true), statuses);
        // A TRET device reports 1024 pixels, against 2048 for the RAPC one.
        assertEquals(1024, bySerial(devices, "TRET000001").getWavelength().length);

        Device ramanDevice = bySerial(devices, "B7BP000001");
        assertTrue(ramanDevice.isRaman());
        assertEquals(785, ramanDevice.excitationWavelength, 0);
        assertTrue(raman.laserPower);
        assertTrue(raman.laserTec);
    }

    @Test
    public void openWithoutPermissionIsNotConnected() {
        // Without permission the device is still listed, but it reports disconnected and fires a
        // single false.
        StandInSpectrometer.attach(context, "/dev/bus/usb/001/001", false).setSlot(0x00, "RAPC123456");

        Device device = openAll().get(0);

        assertFalse(device.isConnect());
        assertEquals(List.of(false), statuses);
    }

    @Test
    public void closeSwitchesEverythingOffAndReopenKeepsTheDevice() throws Exception {
        StandInSpectrometer raman = attach("/dev/bus/usb/001/001", "B7BP000001");
        Device device = open("B7BP000001");
        device.setLaserOn();
        // Setting the same listener a second time still yields only one false on close, so the
        // callback is replaced, not added.
        device.setCallBack(statuses::add);

        // Closing must turn off the laser, laser power, TEC and main board and release the claimed
        // interface.
        DeviceWrapper.closeAllDevices();

        assertFalse(raman.laser);
        assertFalse(raman.laserPower);
        assertFalse(raman.laserTec);
        assertFalse(raman.mainBoard);
        assertEquals(0, raman.openConnections);
        assertFalse(device.isConnect());
        assertEquals(List.of(true, false), statuses);
        // a read that a thread of the app makes after the close ends, with nothing read
        assertEquals(0, Executors.newSingleThreadExecutor().submit(device::readSpectrum).get(10, TimeUnit.SECONDS)[0], 0);

        // UsbDeviceManager is not cleared here, so reopening hands back the very same Device,
        // reconnected, with one claimed connection again rather than two.
        List<Device> devices = DeviceWrapper.openAllDevices(context);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(device, devices.get(0));
        assertTrue(device.isConnect());
        assertEquals("B7BP000001", device.getSerialNumber());
        assertEquals(1, raman.openConnections);
        assertTrue(raman.mainBoard);
    }

    @Test
    public void integrationTimeIsClampedAndReadBack() {
        attach("/dev/bus/usb/001/001", "TRET000001");
        Device device = open("TRET000001");

        // On a TRET device 1 is raised to 7 and 5e6 lowered to 1200000, and the getter returns the
        // clamped value.
        device.setIntegrationTime(1);
        assertEquals(7, device.getIntegrationTime(), 0.01);
        device.setIntegrationTime(5e6);
        assertEquals(1200000, device.getIntegrationTime(), 0.01);
    }

    @Test
    public void spectrumIsAveragedAndCorrected() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        // With slot 0x12 at 1024, pixel 1024 comes back as the mean of pixels 1023 and 1025, as
        // the last assertion checks.
        rapc.setSlot(0x12, "1024");
        rapc.setSlot(0x06, "2");
        for (int slot = 0x07; slot <= 0x0D; slot++) rapc.setSlot(slot, "1E-40");
        Device device = open("RAPC123456");
        device.setIntegrationTime(100);
        device.setAverageTimes(3);

        double[] spectrum = device.getSpectrum();

        assertEquals(3, rapc.spectraSent);
        assertEquals(2048, spectrum.length);
        // the stand-in: dark 1000 and a line of 5 per 1000 counts at pixel 512; halved by the nonlinearity
        assertEquals(500, spectrum[0], 0.01);
        assertEquals((1000 + 5 * 240) / 2.0, spectrum[512], 0.01);
        assertEquals((spectrum[1023] + spectrum[1025]) / 2, spectrum[1024], 1e-9);
    }

    @Test
    public void spectrumOfHinaIsReversedAndOfBaapPairSwappedToo() {
        attach("/dev/bus/usb/001/001", "GODZ000001").pixelCount = 1042;
        attach("/dev/bus/usb/001/002", "HINA000001").pixelCount = 1042;
        attach("/dev/bus/usb/001/003", "TREN000001").pixelCount = 512;
        attach("/dev/bus/usb/001/004", "BAAP000001").pixelCount = 512;
        List<Device> devices = openAll();
        double[][] spectra = new double[4][];
        String[] serials = {"GODZ000001", "HINA000001", "TREN000001", "BAAP000001"};
        for (int i = 0; i < 4; i++) {
            Device device = bySerial(devices, serials[i]);
            device.setIntegrationTime(50);
            spectra[i] = device.getSpectrum();
        }

        // The HINA spectrum is reversed: its pixel k equals GODZ pixel 1041 - k.
        for (int k = 0; k < 1042; k++) assertEquals(spectra[0][1041 - k], spectra[1][k], 0);
        // The BAAP spectrum is reversed with each adjacent pair swapped: k = 0 maps to 511 ^ 1 =
        // 510, k = 1 to 510 ^ 1 = 511.
        for (int k = 0; k < 512; k++) assertEquals(spectra[2][(511 - k) ^ 1], spectra[3][k], 0);
    }

    @Test
    public void triggerModeReachesTheDevice() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        Device device = open("RAPC123456");

        device.setTriggerMode(2);

        assertEquals(2, rapc.triggerMode);
    }

    @Test
    public void waveNumberFromRamanShiftOrExcitationWavelength() {
        StandInSpectrometer raman = attach("/dev/bus/usb/001/001", "B7BP000001");
        raman.setSlot(0x01, "800");
        raman.setSlot(0x02, "0.1");
        Device device = open("B7BP000001");

        // Pixel 0 sits at 800 nm, so the shift from 785 nm is 1e7/785 - 1e7/800 = 12738.85 - 12500
        // = 238.85, rounded to two decimals.
        assertEquals(238.85, device.getWaveNumber()[0], 1e-9);
        // Pixel 100 sits at 800 + 0.1 * 100 = 810 nm.
        assertEquals(Math.round((1e7 / 785 - 1e7 / 810) * 100) / 100.0, device.getWaveNumber()[100], 1e-9);

        // Once coefficients are set, they decide the result: the first four act as a cubic in
        // pixel index, so pixel 100 gives 100 + 2 * 100 + 0.001 * 100^2 + 1E-6 * 100^3 = 311.
        device.setYJCorrectCoefficient(new double[]{100, 2, 0.001, 1E-6, 5});
        assertEquals(100, device.getWaveNumber()[0], 1e-9);
        assertEquals(100 + 200 + 10 + 1, device.getWaveNumber()[100], 1e-9);
    }

    @Test
    public void calibrationDataIsWrittenAndReadBack() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        rapc.setSlot(0x10, "50um");
        Device device = open("RAPC123456");

        device.setYJCorrectCoefficient(new double[]{1.5, -2.25, 3E-5, 4.125, 5.5});
        // The five values, including the negative one and 3E-5, survive the write and read-back
        // exactly.
        assertArrayEquals(new double[]{1.5, -2.25, 3E-5, 4.125, 5.5}, device.getYJCorrectCoefficient(), 0);

        device.setLaserPowerCorrectCoefficient("A010203040");
        // The test expects a string beginning with A0 to give the two-digit groups 10, 20, 30 and
        // 40.
        assertArrayEquals(new double[]{10, 20, 30, 40}, device.getLaserPowerCorrectCoefficient(), 0);
        device.setLaserPowerCorrectCoefficient("0100020003000400");
        // A plain sixteen-digit string is expected to give the four-digit groups 100, 200, 300 and
        // 400.
        assertArrayEquals(new double[]{100, 200, 300, 400}, device.getLaserPowerCorrectCoefficient(), 0);

        // Only the prefix is checked, so anything read after 50um is not part of the expectation.
        assertTrue(device.getSlit().startsWith("50um"));
    }

    @Test
    public void yAxisCorrectMultipliesByTheSixCoefficientPolynomial() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        String[] coefficients = {"2", "0.5", "0.01", "1E-4", "1E-6", "1E-8"};
        for (int i = 0; i < 6; i++) rapc.setSlot(0x15 + i, coefficients[i]);
        Device device = open("RAPC123456");

        double[] corrected = device.yAxisCorrect(new double[]{0, 10}, new double[]{100, 100});

        // At x = 0 only the first coefficient takes part, so 100 becomes 2 * 100 = 200.
        assertArrayEquals(new double[]{200, 811}, corrected, 0);
    }

    @Test
    public void checkUsbPermissionListensUntilClose() {
        StandInSpectrometer.attach(context, "/dev/bus/usb/001/001", true);
        DeviceWrapper.checkUsbPermission(context, null);
        // With permission already granted, no permission receiver is registered.
        assertFalse(listensForPermission());

        // Reattaching the same path without permission makes checkUsbPermission register a
        // receiver.
        StandInSpectrometer.attach(context, "/dev/bus/usb/001/001", false);
        DeviceWrapper.checkUsbPermission(context, null);
        assertTrue(listensForPermission());

        // Closing must also unregister that receiver.
        DeviceWrapper.closeAllDevices();
        assertFalse(listensForPermission());
    }

    private boolean listensForPermission() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == UsbDeviceManager.permissionReceiver) {
                // Passes only when the receiver listens to exactly one action, USB_PERMISSION0.
                return wrapper.intentFilter.countActions() == 1 && wrapper.intentFilter.hasAction("USB_PERMISSION0");
            }
        }
        return false;
    }

    @Test
    public void ccdTecTemperatureIsClampedWithItsSign() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        Device device = open("RAPC123456");

        device.setCCDTECOn();
        device.setCCDTECTemperature(-30);
        assertEquals(-20, rapc.ccdTemperature);
        byte[] state = device.getCCDTECState();
        assertArrayEquals(new byte[]{1, 1, 20}, new byte[]{state[0], state[1], state[2]});

        device.setCCDTECTemperature(55);
        // 55 is clamped to 40.
        assertEquals(40, rapc.ccdTemperature);
        device.setCCDTECOff();
        assertFalse(rapc.ccdTec);
    }

    @Test
    public void lampTimesAreSetAndReadBackAt48thResolution() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        Device device = open("RAPC123456");

        // Times move in 1/48 steps: 2.5 is exactly 120 steps, 1.01 is 48.48 steps and reads back
        // as 48, that is 1.0, and 10 is sent as 480.
        device.setLampDelayTime(2.5);
        device.setLampWidth(1.01);
        device.setLampInterval(10);
        device.setLampEnable(true);

        assertEquals(2.5, device.getLampDelayTime(), 0);
        assertEquals(1.0, device.getLampWidth(), 0);
        assertEquals(10, device.getLampInterval(), 0);
        assertEquals(480, rapc.lampInterval);
        assertTrue(rapc.lamp);
    }

    @Test
    public void mainBoardSwitchesAndReports() {
        StandInSpectrometer rapc = attach("/dev/bus/usb/001/001", "RAPC123456");
        StandInSpectrometer.attach(context, "/dev/bus/usb/001/002", true).setSlot(0x00, "RAPC000002");
        List<Device> devices = openAll();
        Device device = bySerial(devices, "RAPC123456");

        assertTrue(device.isSupportedBoarderControl());
        // This device was attached directly, without the slot 0x14 that the attach helper sets,
        // and reports no board control.
        assertFalse(bySerial(devices, "RAPC000002").isSupportedBoarderControl());
        device.setMainBoardOff();
        assertFalse(rapc.mainBoard);
        assertFalse(device.isMainBoardOpen());
        device.setMainBoardOn();
        assertTrue(device.isMainBoardOpen());
        assertTrue(device.getFpgaVersion().startsWith("FPGA-1.02"));
    }

    @Test
    public void ramanLaserPowerInEachFirmwareBranch() {
        // Three firmware versions, each taking a different path for setting laser power.
        String[] firmware = {"02.70-01.56", "02.51-01.56", "02.50-01.00"};
        StandInSpectrometer[] lasers = new StandInSpectrometer[3];
        for (int i = 0; i < 3; i++) {
            lasers[i] = attach("/dev/bus/usb/001/00" + i, "B7BP00000" + i);
            lasers[i].firmware = firmware[i];
            // levels 10, 67, 187, 307 at 5, 100, 300, 500 mW: level = 0.6 * power + 7
            lasers[i].setSlot(0x0F, "0010006701870307");
        }
        List<Device> devices = openAll();
        for (int i = 0; i < 3; i++) assertTrue(bySerial(devices, "B7BP00000" + i).setLaserPower(201));

        assertEquals(127, lasers[0].laserLevel);
        assertEquals(201, lasers[1].laserPowerMw);
        assertEquals(0, lasers[1].laserLevel);
        assertEquals(127, lasers[2].laserLevel);

        Device device = bySerial(devices, "B7BP000000");
        assertTrue(device.isTECOpen());
        device.setExcitedWaveLength(785);
        // 785 lands in EEPROM page 5 high byte first: 3 * 256 + 17 = 785.
        assertArrayEquals(new byte[]{3, 17}, new byte[]{lasers[0].eeprom.get(5)[0], lasers[0].eeprom.get(5)[1]});
        device.setLaserOn();
        assertTrue(lasers[0].laser);
        device.setLaserOff();
        assertFalse(lasers[0].laser);
    }
}
