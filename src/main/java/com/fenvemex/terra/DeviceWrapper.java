package com.fenvemex.terra;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.usb.UsbDeviceManager;

import app.calib.ParamTables;

import java.util.List;

/**
 * Java 层设备管理包装类
 * <p>提供设备的打开、关闭和 USB 权限检查功能。</p>
 */
public class DeviceWrapper {

    /**
     * USB 权限回调接口
     */
    public interface UsbPermissionCallback {
    }

    /**
     * 打开所有连接的设备
     * <p>典型的使用流程：</p>
     * <pre>
     *   List&lt;Device&gt; devices = DeviceWrapper.openAllDevices(context);
     *   Device device = devices.get(0);
     *   // 使用设备
     * </pre>
     *
     * @param context Android 上下文
     * @return 返回打开的设备列表
     */
    public static synchronized List<Device> openAllDevices(Context context) {
        // Shares the class lock with closeAllDevices, so opening and closing never interleave.
        return UsbDeviceManager.updateDevices(context);
    }

    /**
     * 关闭所有设备
     * <p>关闭所有已打开的设备，并注销已注册的广播接收器。</p>
     */
    public static synchronized void closeAllDevices() {
        for (Device device : UsbDeviceManager.devices) {
            device.close();
        }
        Context context = UsbDeviceManager.context;
        BroadcastReceiver receiver = UsbDeviceManager.permissionReceiver;
        // Unregister only when the context, the receiver and the registered flag are all present,
        // because unregistering a receiver that isn't registered throws IllegalArgumentException.
        if (context != null
                && (receiver != null && UsbDeviceManager.receiverRegistered)) {
            // The flag is cleared first, so a repeated close never unregisters twice, even if
            // unregistering throws.
            UsbDeviceManager.receiverRegistered = false;
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * 检查 USB 权限
     * <p>为给定的 Context 检查 USB 权限。</p>
     *
     * @param context Android 上下文
     * @param callback 权限回调（当前未使用）
     */
    public static void checkUsbPermission(Context context, UsbPermissionCallback callback) {
        UsbDeviceManager.initialize(context);
    }

    public static void openDebug() {
        ParamTables.debug = true;
    }

}
