package com.lanlevio.capacitor.third.party.utils;

import android.content.Context;

import com.lanlevio.capacitor.third.party.plugin.oaid.OaidGet;

/**
 * The device's OAID as OaidGet found it at start.
 */
public class DevicesUtil {

    private static String oaid;

    public static void setOaid(String value) {
        oaid = value;
    }

    /**
     * The OAID; where the device does not support it, "获取失败，ErrorCode:" with OaidGet's error
     * code.
     */
    public static String getOaid(Context context) {
        if (!OaidGet.getInstance().isSupportOaid()) {
            return "获取失败，ErrorCode:" + OaidGet.getInstance().getErrorCode();
        }
        return oaid;
    }
}
