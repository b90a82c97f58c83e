/*
 * Drives one USB spectrometer through a LaserCommander. setCommandWrapper posts to the handler,
 * which runs initDevice. initDevice reads the serial number, picks per-model parameters from
 * ParamTables by its first four characters, builds the wavelength table, parses the firmware
 * version and powers the main board, plus laser power and TEC for Raman models. Acquisition runs
 * readSpectrum (wait for trigger, bulk read, reorder, nonlinearity correction) and then
 * getSpectrum (averaging, bad-pixel repair). Calibration values are read as ASCII numbers picked
 * by an offset byte, several cached in fields that later calls reuse, alongside lamp, TEC and
 * laser commands and numeric helpers for baseline removal, interpolation, peak finding and y-axis
 * correction.
 */
package com.fenvemex.terra;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.calib.ByteConverter;
import app.calib.CurvePredictor;
import app.calib.HexEncoder;
import app.calib.ParamTables;
import app.curve.CurveArrays;
import app.curve.CurveData;
import app.curve.SimpleCurveData;
import app.usb.LaserCommander;

import com.fenvemex.terra.math.WaveletSmoothJni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Spectrometer device instance
 */

public class Device {

    //region Field
    public int pixelCount = 2048;

    /**
     * setIntegrationTime multiplies by this to get the count sent to the device and
     * getIntegrationTime divides by it, so both use whatever value initDevice loaded from the
     * parameter table.
     */
    public double clockFrequency = 2.4 * 1000;

    public String serialNumber = "";

    /**
     * Lower and upper clamp for setIntegrationTime; both are overwritten from the model's
     * parameter row in initDevice.
     */
    public double minIntegrationTime = 0;

    public double maxIntegrationTime = 1.2 * 1000 * 1000;

    /**
     * Cache for the eight nonlinearity coefficients; null means not yet read, and readSpectrum
     * fills it on first use.
     */
    public double[] detectorNonlinearCoefficients = null;

    public LaserCommander commandWrapper;

    public int deviceIndex = 0;

    /**
     * Set only by initDevice when the model's parameter row is not seven columns long; it gates
     * laser and TEC handling in initDevice, close and setLaserPower.
     */
    public boolean ramanMode = false;

    /**
     * Used for the Raman shift in getWaveNumber, which replaces a zero value with 785 before
     * dividing.
     */
    public double excitationWavelength = 785;

    public boolean connected = false;

    /**
     * Two numbers parsed from the firmware string in initDevice; setLaserPower picks its command
     * format from them, and they stay {0, 0} when the string matches neither pattern.
     */
    public final int[] firmwareVersionParts = {0, 0};

    /**
     * Told true at the end of a completed initDevice and false when the serial number is empty or
     * close runs.
     */
    public CallBack callBack;
    //endregion

    public Device(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    //region Device
    public void setCommandWrapper(LaserCommander commandWrapper) {

        // 如果当前有Wrapper连接，且要换掉，则关闭USB
        if (this.commandWrapper != null) {
            LaserCommander.closeUSB(this.commandWrapper);
        }

        this.commandWrapper = commandWrapper;

        // Posting an empty message makes CommandHandler run initDevice on the handler's Looper
        // thread, so initialization, with its sleeps and USB reads, runs asynchronously rather
        // than inside this call.
        handler.sendEmptyMessage(0);
    }

    public LaserCommander getCommandWrapper() {
        return commandWrapper;
    }

    /**
     * Built with the default Handler constructor while this Device is constructed, so it binds to
     * the constructing thread's Looper; constructing a Device on a thread without a Looper throws
     * here.
     */
    public final CommandHandler handler = new CommandHandler();

    /**
     * Any message, whatever its content, triggers a full initDevice.
     */
    public final class CommandHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            initDevice();
        }
    }

    /**
     * Order matters: the parameter row must be applied before getWavelength, which caches a table
     * sized by pixelCount, and firmwareVersionParts must be set before any setLaserPower call.
     * commandWrapper must already be set.
     */
    public void initDevice() {
        // 读取序列号
        serialNumber = commandWrapper.readSerialNumber();

        if (ParamTables.debug) Log.d("Device", "init-SN = " + serialNumber);
        // An empty serial number counts as no device: the callback gets false and nothing else,
        // including connected, is changed.
        if ("".equals(serialNumber)) {
            if (callBack != null) callBack.onDeviceStatue(false);
            return;
        }

        // 读取参数设置
        String key = serialNumber.substring(0, 4);

        String[] conf = null;
        // Rows match on their first cell against the first four serial characters; bandParamSets
        // is searched after paramSets, so a match there replaces one found in paramSets. No match
        // leaves the field defaults, 2048 pixels and non-Raman.
        for (String[] paramSet : ParamTables.paramSets) {
            if (paramSet[0].equals(key)) {
                conf = paramSet;
                break;
            }
        }

        for (String[] paramSet : ParamTables.bandParamSets) {
            if (paramSet[0].equals(key)) {
                conf = paramSet;
                break;
            }
        }

        if (conf != null) {
            // A seven-column row holds pixel count, clock and min and max integration time from
            // index 1; any other length is read as a Raman row with the excitation wavelength
            // first, shifting the rest by one, and switches ramanMode on.
            if (conf.length == 7) {
                // 标准参数
                pixelCount = Integer.parseInt(conf[1]);
                clockFrequency = Double.parseDouble(conf[2]);
                minIntegrationTime = Double.parseDouble(conf[3]);
                maxIntegrationTime = Double.parseDouble(conf[4]);
            } else {
                // Raman 标准参数
                excitationWavelength = Double.parseDouble(conf[1]);
                pixelCount = Integer.parseInt(conf[2]);
                clockFrequency = Double.parseDouble(conf[3]);
                minIntegrationTime = Double.parseDouble(conf[4]);
                maxIntegrationTime = Double.parseDouble(conf[5]);
                ramanMode = true;
            }
        }

        // 获取波长表数据
        getWavelength();

        // 读取固件版本号
        byte[] versionInfo = commandWrapper.readFirmwareVersion();

        // Only the first 11 characters are kept; the reply must decode to at least that many
        // characters or substring throws.
        String fwVer = ByteConverter.toAscii(versionInfo).substring(0, 11);
        if (ParamTables.debug) Log.d("Device", "firmwareVersion = " + fwVer);

        // use customized firmwareVersion
        if (fwVer.length() > 10) {
            // Dots are stripped before parsing, so text like 2.7.0-1.5.6 becomes 270-156 and
            // yields parts 270 and 156.
            fwVer = fwVer.replace(".", "");
            if (fwVer.contains("-")) {
                String[] fwArr = fwVer.split("-");
                if (fwArr.length == 2) {
                    firmwareVersionParts[0] = Integer.parseInt(fwArr[0]);
                    firmwareVersionParts[1] = Integer.parseInt(fwArr[1]);
                }
            } else if (fwVer.contains("PCBV")) {
                // For PCBV strings the two characters after the prefix are a number; 24 or more
                // sets both parts to ten times it, so PCBV25 gives 250 and 250, while lower values
                // leave {0, 0}.
                String pcbv_t = fwVer.substring(4, 6);
                if (ParamTables.debug) Log.d("Device", "PCBV = " + pcbv_t);
                if (Integer.parseInt(pcbv_t) >= 24) {
                    firmwareVersionParts[0] = Integer.parseInt(pcbv_t) * 10;
                    firmwareVersionParts[1] = Integer.parseInt(pcbv_t) * 10;
                }
            }
        }

        boolean mainBoardSupported = commandWrapper.isMainBoardSupported();
        if (ParamTables.debug) Log.d("Device", "initMainBoard -isSupport = " + mainBoardSupported);
        //read USB config byte 4 to ensure whether MB is on or off
        if (mainBoardSupported) {
            byte[] config = commandWrapper.readUSBConfig();
            // Byte 4 of the USB configuration equal to 0xAA means the main board is already on, so
            // no power-on is sent.
            boolean isMBOpen = config[4] == (byte) 0xAA;
            if (isMBOpen) {
                if (ParamTables.debug) Log.d("Device", "iMB On already");
            } else {
                try {
                    //make sure MB on
                    commandWrapper.setMainBoardOn();
                    Thread.sleep(100);

                    // After one power-on and a 100 ms wait the state is polled; if still off, the
                    // board is switched off, left 500 ms and powered on once more. The second
                    // result is only logged and initialization continues either way.
                    isMBOpen = isMainBoardOpen();
                    if (isMBOpen) {
                        if (ParamTables.debug) Log.d("Device", "initMainBoard -isMBOpen = true");
                    } else {
                        // 先关闭主板再重新打开
                        setMainBoardOff();
                        Thread.sleep(500);
                        commandWrapper.setMainBoardOn();
                        Thread.sleep(100);

                        isMBOpen = isMainBoardOpen();
                        if (!isMBOpen) {
                            if (ParamTables.debug) Log.d("Device", "initMainBoard -isMBOpen2 = true");
                        } else {
                            if (ParamTables.debug) Log.d("Device", "initMainBoard -isMBOpen = failed");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Raman models get laser power and TEC switched on here; the laser itself stays off until
        // setLaserOn is called.
        if (ramanMode) {
            // 打开激光器
            setLaserPowerOn();

            // 打开TEC
            setTECOn();
        }

        // connected becomes true only here, after every earlier step has run.
        connected = true;
        if (callBack != null) callBack.onDeviceStatue(true);
    }

    /**
     * Shuts down in reverse order: laser, laser power and TEC for Raman models, then the main
     * board if supported, then the callback and finally the USB link. Needs a non-null
     * commandWrapper.
     */
    public void close() {

        if (ramanMode) {
            // 关闭激光
            setLaserOff();

            // 关闭激光电源
            setLaserPowerOff();

            // 关闭 TEC
            setTECOff();
        }

        if (commandWrapper.isMainBoardSupported()) {
            setMainBoardOff();
        }

        connected = false;
        if (callBack != null) callBack.onDeviceStatue(false);

        LaserCommander.closeUSB(commandWrapper);
    }

    public boolean isConnect() {
        return connected;
    }

    public void setIndex(int index) {
        deviceIndex = index;
    }

    public int getIndex() {
        return deviceIndex;
    }

    /**
     * Reads the serial number lazily when initDevice has not stored one; an empty reply stays
     * empty, so the next call reads again.
     */
    public String getSerialNumber() {
        if ("".equals(serialNumber) && commandWrapper != null) {
            serialNumber = commandWrapper.readSerialNumber();
        }
        return serialNumber;
    }
    //endregion

    //region Spectrometer Interface
    /**
     * 曝光时间
     */
    public boolean setIntegrationTime(double time) {
        // Clamp first, then convert: with clockFrequency 2400, a time of 100 becomes 240000
        // counts, and any fraction of a count is truncated by the int cast. The clamped value is
        // stored whatever the device answers.
        if (time < minIntegrationTime) time = minIntegrationTime;
        if (time > maxIntegrationTime) time = maxIntegrationTime;
        integrationTime = time;
        int counts = (int) (time * clockFrequency);
        return commandWrapper.setIntegrationTime(counts);
    }

    /**
     * Last value passed through setIntegrationTime after clamping; readSpectrum derives its
     * polling delay from it and getResetSpectrum resends it.
     */
    public double integrationTime = 100;

    /**
     * 平均次数
     */
    public void setAverageTimes(int times) {
        this.averageCount = times;
    }

    /**
     * A double, so getSpectrum keeps reading until the list size reaches it: 2.5 gives three
     * reads, while 1 or less means a single read.
     */
    public double averageCount = 1;

    public double getIntegrationTime() {
        // The four-byte count is assembled most significant byte first, so 00 03 A9 80 gives
        // 240000, which over a clock of 2400 is 100.0; the result is rounded to four decimals.
        byte[] bytes = commandWrapper.getIntegrationTime();
        int itime = (bytes[0] & 0xff) << 24
                | (bytes[1] & 0xff) << 16
                | (bytes[2] & 0xff) << 8
                | (bytes[3] & 0xff);
        double t = itime / clockFrequency;
        double scalefactor = Math.pow(10, 4);
        return (Math.round(t * scalefactor) / scalefactor);
    }

    /**
     * 触发模式
     */
    public boolean setTriggerMode(int mode) {
        return commandWrapper.setExternalTriggerMode(mode);
    }

    /**
     * 光谱
     */
    public double[] getSpectrum() {
        double[] newSpectrum = new double[pixelCount];
        // 多次平均
        ArrayList<double[]> spectrumArray = new ArrayList<>();

        // Averaging walks pixelCount entries per read, so each read must return at least
        // pixelCount values.
        if (averageCount <= 1) {
            newSpectrum = readSpectrum();
        } else {
            // 读取设定次数
            while (spectrumArray.size() < averageCount) {
                spectrumArray.add(readSpectrum());
            }

            // 求和
            for (int i = 0; i < pixelCount; i++) {
                double sum = 0;
                for (int j = 0; j < spectrumArray.size(); j++) {
                    sum += spectrumArray.get(j)[i];
                }

                // 求平均值
                newSpectrum[i] = sum / spectrumArray.size();
            }
        }

        // 获取坏点
        if (badPixels == null) {
            // Bad pixels are loaded once and cached, so every later spectrum reuses the same list.
            getBadPoints();
        }

        // 去坏点
        for (int pixel : badPixels) {
            // Interior bad pixels take the mean of both neighbours, so neighbours 100 and 120 give
            // 110; pixel 0 copies pixel 1, and a 0 entry, which getBadPoints also yields for empty
            // or 0000 groups, lands in that branch. Entries beyond the last index match no branch
            // and are skipped.
            if (pixel == 0) {
                newSpectrum[pixel] = newSpectrum[pixel + 1];
            } else if (pixel == newSpectrum.length - 1) {
                newSpectrum[pixel] = newSpectrum[pixel - 2];
            } else if (1 <= pixel && pixel < pixelCount - 1) {
                newSpectrum[pixel] = (newSpectrum[pixel - 1] + newSpectrum[pixel + 1]) / 2;
            }
        }

        return newSpectrum;
    }

    /**
     * 判断当前得到的光谱是否是有效光谱
     *
     * @param spectrum 光谱
     * @return 是否有效
     */
    public static boolean isValidSpectrum(double[] spectrum) {
        // Valid means non-null, non-empty and with at most one exact zero: [0, 3, 4] passes, [0,
        // 0, 4] fails. Calibration readers leave unparsed values at 0.0, so this also serves to
        // tell whether a coefficient set was read.
        if (spectrum != null && spectrum.length > 0) {
            int zeroCount = 0;
            for (double d : spectrum) {
                if (d == 0) zeroCount++;
                if (zeroCount > 1) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 光谱，重新设定曝光时间
     */
    public double[] getResetSpectrum() {
        // Resends the stored integration time before measuring so the device setting matches
        // integrationTime for this read.
        setIntegrationTime(integrationTime);
        return getSpectrum();
    }

    /**
     * 波长表
     */
    public double[] wavelengths;

    public double[] getWavelength() {
        // Built once and cached: a cubic in the pixel index using the four device coefficients,
        // each value rounded to two decimals. pixelCount must be final before the first call,
        // since a later change does not resize the cached table.
        if (wavelengths == null) {
            double[] coeffs = getWavelengthCalibrationCoefficients();
            double[] wl = new double[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                double p2 = ((coeffs[0] + (coeffs[1] * i) + (coeffs[2] * Math.pow(i, 2.0)) + (coeffs[3] * Math.pow(i, 3.0))));
                /*
                 * Multiply by 100, round and divide to keep 2
                 * digits: e.g. 45.23
                 */
                double scalefactor = Math.pow(10, 2);
                double r = Math.round(p2 * scalefactor) / scalefactor;

                wl[i] = r;
            }
            wavelengths = wl;
        }
        return wavelengths;
    }

    /**
     * 波数
     */
    public double[] getWaveNumber() {
        // Five coefficients are read on every call but the cubic uses the first four; the set
        // counts as present when at most one of the five is zero.
        double[] ypCoe = getYJCorrectCoefficient();
        if (ypCoe != null && isValidSpectrum(ypCoe)) {
            double[] wl = new double[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                double p2 = ((ypCoe[0] + (ypCoe[1] * i) + (ypCoe[2] * Math.pow(i, 2.0)) + (ypCoe[3] * Math.pow(i, 3.0))));
                /*
                 * Multiply by 100, round and divide to keep 2
                 * digits: e.g. 45.23
                 */
                double scalefactor = Math.pow(10, 2);
                double r = Math.round(p2 * scalefactor) / scalefactor;
                wl[i] = r;
            }
            return wl;
        } else {
            double[] nm = getWavelength();
            double[] wn = new double[nm.length];

            if (excitationWavelength == 0) {
                excitationWavelength = 785d;
            }
            for (int i = 0; i < nm.length; i++) {
                // Without a device table the Raman shift is 1e7 / excitation minus 1e7 /
                // wavelength: 785 nm excitation and an 800 nm pixel give 12738.85 minus 12500,
                // rounded to 238.85.
                double rs = 10000000 / excitationWavelength - 10000000 / nm[i];
                double scalefactor = Math.pow(10, 2);
                rs = Math.round(rs * scalefactor) / scalefactor;
                wn[i] = rs;
            }
            return wn;
        }
    }

    /**
     * Sends opcode 0x05 with offsets 1 to 4 and parses each ASCII reply as a double; a reply that
     * fails to parse leaves that coefficient at 0.0. Nothing is cached here; getWavelength caches
     * the table built from it.
     */
    public double[] getWavelengthCalibrationCoefficients() {
        byte[] cmd = new byte[2];
        cmd[0] = 0x05;
        byte[] buf = new byte[16];

        int[] offsets = {0x01, 0x02, 0x03, 0x04};
        double[] coefficients = new double[4];

        for (int i = 0; i < offsets.length; i++) {
            cmd[1] = (byte) offsets[i];
            commandWrapper.transport.write(cmd, 2);
            commandWrapper.transport.read(buf);
            try {
                coefficients[i] = Double.parseDouble(ByteConverter.toAscii(buf));
            } catch (Exception e) {
                if (ParamTables.debug)
                    Log.e("Device", "getWavelengthCalibrationCoefficients receive = " + HexEncoder.toHex(buf));
            }
        }

        return coefficients;
    }

    /**
     * 探测器非线性参数，包含8个值
     */
    public double[] getCorrectForDetectorNonlinear() {
        // Same query scheme as the wavelength coefficients, with offsets 0x06 to 0x0D; all eight
        // values are cached, including zeros left by replies that failed to parse.
        if (detectorNonlinearCoefficients == null) {
            byte[] cmd = new byte[2];
            cmd[0] = 0x05;
            byte[] buf = new byte[16];

            double[] coefficients = new double[8];
            int[] offsets = new int[]{0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D};

            for (int i = 0; i < offsets.length; i++) {
                cmd[1] = (byte) offsets[i];
                commandWrapper.transport.write(cmd, 2);
                commandWrapper.transport.read(buf);
                try {
                    coefficients[i] = Double.parseDouble(ByteConverter.toAscii(buf));
                } catch (Exception e) {
                    if (ParamTables.debug)
                        Log.e("Device", "getCorrectForDetectorNonlinear receive = " + HexEncoder.toHex(buf));
                }
            }

            detectorNonlinearCoefficients = coefficients;
        }
        return detectorNonlinearCoefficients;
    }

    public double[] yAxisCoefficients;

    /**
     * Reads from the device on every call; yAxisCorrect keeps its own cached copy in
     * yAxisCoefficients.
     */
    public double[] getYAxisCorrectCoefficient() {
        return commandWrapper.readYAxisCorrection();
    }

    /**
     * Reads offsets 0x1B to 0x1F, the same ones setYJCorrectCoefficient writes, with unparsed
     * replies left at 0.0.
     */
    public double[] getYJCorrectCoefficient() {
        byte[] cmd = new byte[2];
        cmd[0] = 0x05;
        byte[] buf = new byte[16];

        double[] coefficients = new double[5];
        int[] offsets = new int[]{0x1B, 0x1C, 0x1D, 0x1E, 0x1F};

        for (int i = 0; i < offsets.length; i++) {
            cmd[1] = (byte) offsets[i];
            commandWrapper.transport.write(cmd, 2);
            commandWrapper.transport.read(buf);
            try {
                coefficients[i] = Double.parseDouble(ByteConverter.toAscii(buf));
            } catch (Exception e) {
                if (ParamTables.debug)
                    Log.e("Device", "getYJCorrectCoefficient receive = " + HexEncoder.toHex(buf));
            }
        }

        return coefficients;
    }

    public boolean setYJCorrectCoefficient(double[] coeff) {
        int[] offsets = new int[]{0x1B, 0x1C, 0x1D, 0x1E, 0x1F};
        // Exactly five values are required; null or any other length returns false without writing
        // anything.
        if (coeff != null && coeff.length == offsets.length) {

            for (int i = 0; i < offsets.length; i++) {
                String s = String.valueOf(coeff[i]).toUpperCase();

                // Each value must fit 16 ASCII characters. In scientific notation the mantissa is
                // shortened and the exponent kept, so 1.2345678901234567E-5 keeps 13 characters
                // plus E-5; other text is cut to its first 16 characters.
                if (s.length() > 16) {
                    //科学计数法
                    if (s.contains("E")) {
                        String[] sp = s.split("E");
                        s = s.substring(0, 16 - sp[1].length() - 1) + "E" + sp[1];
                    } else {
                        s = s.substring(0, 16);
                    }
                }
                if (ParamTables.debug) Log.e("Device", "format data = " + s);
                byte[] data = s.getBytes();

                // The payload follows opcode 0x06 and the offset byte; unused bytes of the 16-byte
                // field stay zero.
                byte[] cmd = new byte[2 + 16];

                cmd[0] = 0x06;
                cmd[1] = (byte) offsets[i];
                System.arraycopy(data, 0, cmd, 2, data.length);
                commandWrapper.transport.write(cmd, 2 + 16);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cache for getBadPoints; null until first read, then reused by every getSpectrum.
     */
    public int[] badPixels = null;

    public int[] getBadPoints() {
        if (badPixels == null) {
            byte[] buff = new byte[16];
            buff[0] = 0x5;
            buff[1] = 0x12;
            commandWrapper.transport.write(buff, 2);
            commandWrapper.transport.read(buff);

            String buf = ByteConverter.toAscii(buff);
            StringBuilder str = new StringBuilder();
            // Only the leading run of digits is kept, so parsing stops at the first non-digit
            // character.
            for (int i = 0; i < buf.length() && Character.isDigit(buf.charAt(i)); i++) {
                str.append(buf.charAt(i));
            }
            buf = str.toString();
            // Digits split into groups of four, each a pixel index: 00120345 gives 12 and 345, and
            // a shorter trailing group is parsed as it is, so ten digits give three entries. A
            // parse failure ends the loop and leaves the remaining entries at 0.
            int[] bi = new int[(int) Math.ceil(buf.length() / 4d)];
            for (int i = 0; i < bi.length; i++) {
                try {
                    String b = buf.length() < i * 4 + 4 ? buf.substring(i * 4, i * 4 + buf.length() % 4) :
                            buf.substring(i * 4, (i + 1) * 4);
                    if ("0000".equals(b) || "".equals(b)) {
                        bi[i] = 0;
                    } else {
                        bi[i] = Integer.parseInt(b);
                    }
                } catch (Exception e) {
                    if (ParamTables.debug) Log.e("Device", "getBadPoints -ERROR -buf = " + buf);
                    break;
                }
            }
            badPixels = bi;
        }
        return badPixels;
    }


    /**
     * 狭缝
     */
    public String getSlit() {
        // Returns the whole 16-byte reply decoded as ASCII, with no trimming.
        byte[] buf = new byte[16];
        buf[0] = 0x05;
        buf[1] = 0x10;

        commandWrapper.transport.write(buf, 2);
        commandWrapper.transport.read(buf);

        return ByteConverter.toAscii(buf);
    }

    /**
     * TEC
     */
    public boolean setCCDTECOn() {
        byte[] cmd = new byte[]{0x3, 0x0, 0x61};
        return commandWrapper.transport.write(cmd, 3) != 5;
    }

    public boolean setCCDTECOff() {
        byte[] cmd = new byte[]{0x3, 0x0, 0x60};
        return commandWrapper.transport.write(cmd, 3) != 5;
    }

    //set the TEC temperature
    public boolean setCCDTECTemperature(int value) {
        // Clamped to -20..40; the command carries a sign byte, 1 for negative, then the magnitude,
        // so -5 sends 03 00 62 01 05.
        if (value < -20) value = -20;
        else if (value > 40) value = 40;

        byte[] bytes = new byte[5];
        bytes[0] = 0x3;
        bytes[1] = 0x0;
        bytes[2] = 0x62;
        bytes[3] = 0x0;
        if (value < 0) bytes[3] = 0x01;
        bytes[4] = (byte) Math.abs(value);

        return (commandWrapper.transport.write(bytes, bytes.length) != 5);
    }

    // read the current TEC state
    public byte[] getCCDTECState() {
        // Returns the raw reply buffer without decoding it.
        byte[] buf = new byte[16];
        buf[0] = 0x3;
        buf[1] = 0x0;
        buf[2] = 0x63;
        commandWrapper.transport.write(buf, 3);
        commandWrapper.transport.read(buf);
        return buf;
    }

    /**
     * Lamp
     */
    public boolean setLampEnable(boolean enable) {
        int en = enable ? 1 : 0;
        byte[] lampcmd = new byte[]{0x07, (byte) en};

        return commandWrapper.transport.write(lampcmd, 2) != 2;
    }

    public boolean setLampDelayTime(double delayTime) {
        // Lamp times are sent as round(value × 48) in four bytes from ByteConverter.toBytes, so
        // 2.5 becomes 120; the matching getter divides by 48 again.
        int time = (int) Math.round(delayTime * 48);
        byte[] LampDlTimeCmd = new byte[6];
        LampDlTimeCmd[0] = 0x07;
        LampDlTimeCmd[1] = 0x02;
        System.arraycopy(ByteConverter.toBytes(time), 0, LampDlTimeCmd, 2, 4);
        return commandWrapper.transport.write(LampDlTimeCmd, 6) != 6;
    }

    public boolean setLampWidth(double width) {
        int w = (int) Math.round(width * 48);
        byte[] LampWidthCmd = new byte[6];
        LampWidthCmd[0] = 0x07;
        LampWidthCmd[1] = 0x03;
        System.arraycopy(ByteConverter.toBytes(w), 0, LampWidthCmd, 2, 4);
        return commandWrapper.transport.write(LampWidthCmd, 6) != 6;
    }

    public boolean setLampInterval(double interval) {
        int itl = (int) Math.round(interval * 48);
        byte[] LampIntervalCmd = new byte[6];
        LampIntervalCmd[0] = 0x07;
        LampIntervalCmd[1] = 0x04;
        System.arraycopy(ByteConverter.toBytes(itl), 0, LampIntervalCmd, 2, 4);
        return commandWrapper.transport.write(LampIntervalCmd, 6) != 6;
    }

    /**
     * Takes bytes 2 to 5 of the reply, converts them with ByteConverter.toInt and divides by 48,
     * the inverse of setLampDelayTime.
     */
    public double getLampDelayTime() {
        byte[] LampDlTimeReadCmd = new byte[16];
        LampDlTimeReadCmd[0] = 0x07;
        LampDlTimeReadCmd[1] = 0x52;
        commandWrapper.transport.write(LampDlTimeReadCmd, 2);
        commandWrapper.transport.read(LampDlTimeReadCmd);

        byte[] data = new byte[4];
        for (int i = 2; i < LampDlTimeReadCmd.length && i < 6; i++) {
            data[i - 2] = LampDlTimeReadCmd[i];
        }
        return ByteConverter.toInt(data) / 48d;
    }

    /**
     * Same decoding as getLampDelayTime, for the width read with sub-command 0x53.
     */
    public double getLampWidth() {
        byte[] LampWidthReadCmd = new byte[16];
        LampWidthReadCmd[0] = 0x07;
        LampWidthReadCmd[1] = 0x53;
        commandWrapper.transport.write(LampWidthReadCmd, 2);
        commandWrapper.transport.read(LampWidthReadCmd);

        byte[] data = new byte[4];
        for (int i = 2; i < LampWidthReadCmd.length && i < 6; i++) {
            data[i - 2] = LampWidthReadCmd[i];
        }
        return ByteConverter.toInt(data) / 48d;
    }

    /**
     * Same decoding as getLampDelayTime, for the interval read with sub-command 0x54.
     */
    public double getLampInterval() {
        byte[] LampIntervalReadCmd = new byte[16];
        LampIntervalReadCmd[0] = 0x07;
        LampIntervalReadCmd[1] = 0x54;
        commandWrapper.transport.write(LampIntervalReadCmd, 2);
        commandWrapper.transport.read(LampIntervalReadCmd);

        byte[] data = new byte[4];
        for (int i = 2; i < LampIntervalReadCmd.length && i < 6; i++) {
            data[i - 2] = LampIntervalReadCmd[i];
        }
        return ByteConverter.toInt(data) / 48d;
    }

    //endregion

    public boolean setMainBoardOn() {
        return commandWrapper.setMainBoardOn();
    }

    /**
     * Power-on goes through the commander, but power-off is this raw three-byte command;
     * initDevice and close both call it.
     */
    public boolean setMainBoardOff() {
        byte[] cmd = new byte[]{3, 0, 0x10};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    public boolean isMainBoardOpen() {
        // initDevice calls this after each power-on attempt to decide whether a retry is needed.
        return commandWrapper.waitMainBoardOn();
    }

    public boolean isSupportedBoarderControl() {
        return commandWrapper.isMainBoardSupported();
    }

    public String getFpgaVersion() {
        byte[] buf = new byte[10];
        commandWrapper.transport.controlRead(0xd2, buf, buf.length);
        return ByteConverter.toAscii(buf);
    }

    public boolean setExcitedWaveLength(int wl) {

        // The wavelength goes out as two bytes, high then low, so 785 becomes 3 and 17; values
        // above 65535 do not fit.
        byte[] cmd = new byte[]{6, 5, (byte) (wl / 256), (byte) (wl % 256)};
        return commandWrapper.transport.write(cmd, 4) != 5;
    }

    public double[] getLaserPowerCorrectCoefficient() {
        return commandWrapper.readPowerCorrection();
    }

    /**
     * The string's bytes follow opcode 0x06 and offset 0x0F; it must encode to at most 16 bytes or
     * arraycopy throws.
     */
    public void setLaserPowerCorrectCoefficient(String coe) {
        byte[] cmd = new byte[18];
        cmd[0] = 0x06;
        cmd[1] = 0x0F;

        byte[] data = coe.getBytes();
        System.arraycopy(data, 0, cmd, 2, data.length);
        commandWrapper.transport.write(cmd, 18);
    }

    public boolean setLaserPower(int power) {
        // Only Raman models accept a power value, and negative requests become 0.
        if (!ramanMode) return false;
        byte[] cmd = new byte[4];
        cmd[0] = 0x04;

        if (power < 0) power = 0;

        // With a firmware first part of 270 or more, the requested power is mapped to a level
        // through the stored correction curve and sent high byte then low byte under sub-command
        // 0x6.
        if (firmwareVersionParts[0] >= 270) {
            double[] coeffs = commandWrapper.readPowerCorrection();
            if (coeffs.length == 0) return false;
            int level = CurvePredictor.predict(coeffs, power);

            if (ParamTables.debug)
                Log.d("Device", "setLaserPower-coeff = " + Arrays.toString(coeffs) + ", level=" + level);
            cmd[1] = 0x6;
            cmd[2] = (byte) (level / 256);
            cmd[3] = (byte) (level % 256);
        } else {
            // Firmware 251 or more with a second part of 156 or more takes the power itself as two
            // bytes, so 300 becomes 1 and 44.
            if (firmwareVersionParts[0] >= 251 && firmwareVersionParts[1] >= 156) {
                cmd[1] = 0x01;
                cmd[2] = (byte) (power / 256);
                cmd[3] = (byte) (power % 256);
            } else {
                double[] coeffs = commandWrapper.readPowerCorrection();
                if (coeffs.length == 0) return false;
                int level = CurvePredictor.predict(coeffs, power);
                // Older firmware uses a three-byte command with the level shifted into twelve
                // bits: level 291 (0x123) sends 0x12 then 0x30.
                cmd = new byte[3];
                cmd[0] = 0x04;
                cmd[1] = (byte) (level >> 4);
                cmd[2] = (byte) (level << 4);
            }
        }
        return commandWrapper.transport.write(cmd, cmd.length) != 5;
    }

    // set Laser ON
    public boolean setLaserOn() {
        byte[] cmd = new byte[]{3, 0, 0x31};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    // set Laser OFF
    public boolean setLaserOff() {
        byte[] cmd = new byte[]{3, 0, 0x30};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    // set Laser Power ON
    public boolean setLaserPowerOn() {
        byte[] cmd = new byte[]{3, 0, 0x21};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    // set Laser Power OFF
    public boolean setLaserPowerOff() {
        byte[] cmd = new byte[]{3, 0, 0x20};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    public boolean setTECOn() {
        byte[] cmd = new byte[]{3, 0, 0x41};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    public boolean isTECOpen() {
        byte[] buf = new byte[1];
        // Control request 0xE1 returns one byte, and only 0x11 counts as TEC on.
        commandWrapper.transport.controlRead(0xE1, buf, buf.length);
        return buf[0] == (byte) 0x11;
    }

    public boolean setTECOff() {
        byte[] cmd = new byte[]{3, 0, 0x40};
        return commandWrapper.transport.write(cmd, 3) != 3;
    }

    //region JNI
    public double[] waveletSmooth(double[] input) {
        return WaveletSmoothJni.smooth(input);
    }

    /**
     * 手动去荧光
     *
     * @param raw  原始光谱y值
     * @param size 平滑尺寸
     * @return 去荧光后的光谱y值
     */
    public double[] removeFluorescence(double[] raw, int size) {
        // Estimates a baseline by repeated clipping: for window sizes from size down to 1, each
        // point is lowered to the mean of the points size steps away on both sides whenever that
        // mean is smaller. The result is raw minus this baseline, so y values 10, 50, 10 with size
        // 1 give 0, 40, 0.
        double[] s1 = CurveArrays.copyArray(raw);
        double[] y1 = CurveArrays.copyArray(raw);
        double[] yy = new double[s1.length];
        for (; size > 0; size--) {
            // Points within size of either end are left unchanged in that pass, and raw needs at
            // least twice size values, otherwise the arraycopy length is negative and throws.
            for (int i = size; i < y1.length - size; i++) {
                double f = (i - size < 0 ? y1[i] : y1[i - size]);
                double b = (i + size > s1.length - 1 ? y1[i] : y1[i + size]);
                double m = (f + b) / 2;
                double r = m > y1[i] ? y1[i] : m;

                yy[i] = r;
            }
            // Only the interior written this pass is copied back, so every point in a pass sees
            // the previous pass's values rather than ones updated earlier in the same pass.
            System.arraycopy(yy, size, y1, size, y1.length - size - size);
        }
        double[] r = CurveArrays.copyArray(s1);
        for (int i = 0; i < r.length; i++) {
            r[i] = r[i] - y1[i];
        }
        return r;
    }
    //endregion

    /**
     * 线性插值
     */
    public double[] lineInterpolation(double[] xValues, double[] yValues, double[] queryX) {
        // For each query the bracketing index comes from HUNT when the previous lookup was close
        // (correlated set), else from LOCATE, and y is interpolated linearly to the next point.
        // With x 0, 10, 20, y 0, 5, 10 and order 2, query 15 gives 7.5, while 25 uses the last
        // interval and extrapolates to 12.5.
        CurveData mapX = new SimpleCurveData(xValues, yValues);

        double[] yInterpolatedLine = new double[queryX.length];
        for (int i = 0; i < queryX.length; i++) {
            double x = queryX[i];
            int locatedIndex = mapX.correlated != 0 ? HUNT(x, mapX) : LOCATE(x, mapX);
            double y;

            double[] xArray = mapX.xValues;
            double xMin = xArray[locatedIndex];
            double xMax = xArray[(locatedIndex + 1)];

            // Equal neighbouring x values would divide by zero, so the left y is taken as is.
            if (xMin == xMax) {
                y = mapX.yValues[locatedIndex];
            } else {
                double yMin = mapX.yValues[locatedIndex];
                double yMax = mapX.yValues[(locatedIndex + 1)];
                y = yMin + ((yMax - yMin) * ((x - xMin) / (xMax - xMin)));
            }

            yInterpolatedLine[i] = y;
        }

        return yInterpolatedLine;
    }

    /**
     * Bisection for ascending or descending x that records whether the found index lies within
     * kernelWidth of the previous one, which chooses HUNT or LOCATE for the next query. The
     * returned window start is centred on low and clamped to 0..size−order; invalid order or size
     * prints a message and returns 0.
     */
    private static int LOCATE(final double x, CurveData curveData) {
        int index, low, high;

        if (((curveData.order < 2) || (curveData.order > curveData.size) || (curveData.size < 2))) {
            System.out.println(curveData + " Locate size error");
            return 0;
        }

        boolean ascend = (curveData.xValues[(curveData.size - 1)] >= curveData.xValues[0]);

        low = 0;
        high = curveData.size - 1;

        while ((high - low) > 1) {
            index = (high + low) >> 1;
            if ((x >= curveData.xValues[index]) == ascend)
                low = index;
            else
                high = index;
        }

        curveData.correlated = (Math.abs(low - curveData.index) <= curveData.kernelWidth) ? 1 : 0;
        curveData.index = low;

        // 插值区间起点，限制在有效范围内
        return Math.max(0, Math.min(curveData.size - curveData.order, low - ((curveData.order - 2) >> 1)));
    }

    /**
     * Starts from the previous index and steps outward with doubling increments, 1, 2, 4 and so
     * on, until x is bracketed, then bisects inside that bracket, so nearby queries cost few
     * comparisons. A stored index outside 0..size−1 falls back to a full bisection.
     */
    private static int HUNT(final double x, CurveData curveData) {
        int index, increment;
        int low, high;

        if (((curveData.order < 2) || (curveData.order > curveData.size) || (curveData.size < 2))) {
            System.out.println(curveData + " Hunt size error");
            return 0;
        }

        boolean ascend = (curveData.xValues[(curveData.size - 1)] > curveData.xValues[0]);

        increment = 1;

        low = curveData.index;

        if ((low < 0) || (low > curveData.size - 1)) {
            low = 0;
            high = curveData.size - 1;
            while ((high - low) > 1) {
                index = (high + low) >> 1;
                if ((x >= curveData.xValues[index]) == ascend)
                    low = index;
                else
                    high = index;
            }

            curveData.correlated = (Math.abs(low - curveData.index) <= curveData.kernelWidth) ? 1 : 0;
            curveData.index = low;
        } else {
            if ((x >= curveData.xValues[low]) == ascend) {
                for (; ; ) {
                    high = low + increment;
                    if (high >= curveData.size - 1) {
                        high = curveData.size - 1;
                        break;
                    } else if ((x < curveData.xValues[high]) == ascend)
                        break;
                    else {
                        increment += increment;
                        low = high;
                    }
                }
            } else {
                high = low;
                for (; ; ) {
                    low = high - increment;
                    if (low <= 0) {
                        low = 0;
                        break;
                    } else if ((x >= curveData.xValues[low]) == ascend) {
                        break;
                    } else {
                        increment += increment;
                        high = low;
                    }
                }
            }

            while ((high - low) > 1) {
                index = (high + low) >> 1;
                if ((x >= curveData.xValues[index]) == ascend)
                    low = index;
                else
                    high = index;
            }

            curveData.correlated = (Math.abs(low - curveData.index) <= curveData.kernelWidth) ? 1 : 0;
            curveData.index = low;
        }

        // 插值区间起点，限制在有效范围内
        return Math.max(0, Math.min(curveData.size - curveData.order, low - ((curveData.order - 2) >> 1)));
    }

    /**
     * (仪器)寻峰
     *
     * @param spectrum        光谱的Y值
     * @param windowSize      寻峰窗口
     * @param amplitude_ratio 峰阈值
     * @return 峰索引
     */
    public int[] findPeaks(double[] spectrum, int windowSize, double amplitude_ratio) {
        // Normalises by the maximum, then reports each index whose value is at least
        // amplitude_ratio of the maximum and which no point within windowSize on either side
        // exceeds.
        double[] spec = new double[spectrum.length];

        double max = 0;
        for (double v : spectrum) {
            if (max < v) {
                max = v;
            }
        }

        for (int i = 0; i < spectrum.length; i++) {
            spec[i] = spectrum[i] / max;
        }

        Vector<Integer> tmpPeaks = new Vector<>();
        if (windowSize < 1) windowSize = 1;

        // Valleyfound is set when any compared neighbour differs and is never reset, so after the
        // first such comparison a point whose neighbours are all equal also qualifies; a
        // completely flat spectrum returns an empty array.
        boolean Valleyfound = false;
        // Scanning starts at index 3, so indices 0 to 2 are never reported.
        for (int i = 3; i < spec.length; i++) {
            boolean Peakfound = false;

            if (spec[i] < amplitude_ratio) {
                continue;
            }

            // The window is cut at the array ends: with windowSize 3 at the last index, only the
            // three points before it are compared.
            int j_begin = 0 - windowSize, j_end = windowSize;
            if (i + j_begin < 0) {
                j_begin = 0 - i;
            }
            if (i + j_end >= spec.length) {
                j_end = spec.length - i - 1;
            }
            for (int j = j_begin; j <= j_end; j++) {
                if (j == 0) continue;
                if (spec[i + j] > spec[i]) {
                    Peakfound = true;
                    Valleyfound = true;
                    break;
                } else if (spec[i + j] < spec[i]) {
                    Valleyfound = true;
                }
            }
            if (!Peakfound && Valleyfound) {
                tmpPeaks.add(i);
            }
        }

        if (!Valleyfound) return new int[0];

        int[] peaks = new int[tmpPeaks.size()];
        for (int i = 0; i < tmpPeaks.size(); i++) {
            peaks[i] = tmpPeaks.get(i);
        }

        return peaks;
    }

    // y轴校正
    public double[] yAxisCorrect(double[] xVal, double[] yVal) {
        // 读取Y轴校正系数
        if (yAxisCoefficients == null) {
            // Coefficients are read once per Device and must number exactly six; otherwise yVal is
            // returned unchanged.
            yAxisCoefficients = commandWrapper.readYAxisCorrection();
        }

        if (yAxisCoefficients == null || yAxisCoefficients.length != 6) {
            Log.d("Vision_snr", "yAxisCorrect is invalid");
        } else {

            // The per-point factors are a fifth-degree polynomial in x, computed once and stored
            // in the static CurvePredictor.yAxisFactors, so every Device shares them and later
            // calls reuse them even with a different xVal.
            if (CurvePredictor.yAxisFactors == null) {
                double[] dd = new double[yVal.length];
                for (int i = 0; i < xVal.length; i++) {
                    double x = xVal[i];
                    dd[i] = yAxisCoefficients[0] + (yAxisCoefficients[1] * x) + (yAxisCoefficients[2] * Math.pow(x, 2)) + (yAxisCoefficients[3] * Math.pow(x, 3)) + (yAxisCoefficients[4] * Math.pow(x, 4)) + (yAxisCoefficients[5] * Math.pow(x, 5));
                }
                CurvePredictor.yAxisFactors = dd;
            }

            // Each y is multiplied by its factor and rounded to a whole number; points beyond the
            // factor array stay 0.
            double[] c = new double[yVal.length];
            for (int i = 0; i < yVal.length; i++) {
                if (i < CurvePredictor.yAxisFactors.length) {
                    c[i] = Math.round(CurvePredictor.yAxisFactors[i] * yVal[i]);
                }
            }
            yVal = c;
        }
        return yVal;
    }

    /**
     * Receives true after a completed initDevice and false on an empty serial number or on close,
     * on whichever thread ran those methods.
     */
    public interface CallBack {
        void onDeviceStatue(boolean isConnect);
    }

    public final double[] readSpectrum() {
        // The polling interval is a fifth of the integration time, capped at 10 and truncated to
        // int, so 25 gives 5 ms and 100 gives 10 ms. Below 10 there is no sleep and the trigger
        // flag is polled back to back.
        double timeout = integrationTime / 5;
        if (timeout >= 10) timeout = 10;

        int timeout_ms = (int) timeout;
        // 等待CCD触发完毕
        boolean triggered = false;
        byte[] triggered_f = new byte[1];
        while (!triggered) {
            if (integrationTime >= 10) {
                try {
                    Thread.sleep(timeout_ms);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A negative control-read result aborts with an all-zero spectrum; otherwise the loop
            // ends only when the flag byte reads 0x11.
            if (commandWrapper.transport.controlRead(0xDD, triggered_f, 1) < 0) {
                return new double[pixelCount];
            }
            if (triggered_f[0] == (byte) 0x11) {
                triggered = true;
            }
        }

        double[] spectrum = new double[pixelCount];

        // Two bytes per pixel, so the buffer holds up to 2048 or 4096 pixels; opcode 0x09 requests
        // the frame before the bulk read.
        int LENGTH = pixelCount <= 2048 ? 4096 : 8192;

        commandWrapper.transport.write(new byte[]{0x09}, 1);

        byte[] buf = new byte[LENGTH];
        commandWrapper.transport.bulkRead(buf);
        // Samples are little-endian 16-bit, so bytes 0x34, 0x12 give 4660. Serials containing BAAP
        // also swap each pair of neighbouring pixels.
        if (serialNumber.contains("BAAP")) {
            for (int i = 0; i < pixelCount; i += 2) {
                if (i + 1 < pixelCount) {
                    spectrum[i] = (buf[(i + 1) * 2] & 0xff) + ((buf[(i + 1) * 2 + 1] & 0xff) << 8);
                    spectrum[i + 1] = (buf[i * 2] & 0xff) + ((buf[i * 2 + 1] & 0xff) << 8);
                } else {
                    spectrum[i] = (buf[i * 2] & 0xff) + ((buf[i * 2 + 1] & 0xff) << 8);
                }
            }
        } else {
            for (int i = 0; i < pixelCount; i++) {
                spectrum[i] = (buf[i * 2] & 0xff) + ((buf[i * 2 + 1] & 0xff) << 8);
            }
        }

        // 倒转数据
        if (serialNumber.contains("HINA") || serialNumber.contains("BAAP")) {
            // HINA and BAAP serials deliver pixels in reverse order, so the array is flipped after
            // decoding.
            double[] reverspectrum = new double[pixelCount];
            for (int i = pixelCount - 1, index = 0; i >= 0; i--, index++) {
                reverspectrum[index] = spectrum[i];
            }
            spectrum = reverspectrum;
        }

        // 探测器非线性校正
        if (detectorNonlinearCoefficients == null) {
            detectorNonlinearCoefficients = getCorrectForDetectorNonlinear();
        }

        // Each count x is divided by a seventh-degree polynomial in x; the step is skipped when
        // two or more coefficients are zero, as isValidSpectrum judges.
        if (isValidSpectrum(detectorNonlinearCoefficients)) {
            for (int i = 0; i < spectrum.length; i++) {
                double x = spectrum[i];
                spectrum[i] = x / (detectorNonlinearCoefficients[0] + (detectorNonlinearCoefficients[1] * x) + (detectorNonlinearCoefficients[2] * Math.pow(x, 2)) + (detectorNonlinearCoefficients[3] * Math.pow(x, 3)) + (detectorNonlinearCoefficients[4] * Math.pow(x, 4)) + (detectorNonlinearCoefficients[5] * Math.pow(x, 5)) + (detectorNonlinearCoefficients[6] * Math.pow(x, 6)) + (detectorNonlinearCoefficients[7] * Math.pow(x, 7)));
            }
        }

        return spectrum;
    }

    public boolean isRaman() {
        return ramanMode;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
}
