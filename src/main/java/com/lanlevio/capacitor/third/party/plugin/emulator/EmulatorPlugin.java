/*
 * Checks for an emulator in three ways and can report device details. isEmulator looks for
 * emulator markers in Build's fingerprint, model, manufacturer, brand, device and product.
 * isRunOnEmulator matches the reported hardware name. isEmulatorFromAll combines both and then
 * looks for QEMU device files. Every check reads only static Build fields or the filesystem.
 */
package com.lanlevio.capacitor.third.party.plugin.emulator;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 模拟器检测，三个相互独立的信号由 JS 选择信任哪个：构建属性、硬件、以及全部信号合并。
 */
public class EmulatorPlugin {

    private static final String TAG = "EmulatorPlugin";
    /**
     * Any one of these paths existing is enough for isEmulatorFromAll to answer true.
     */
    private static final String[] QEMU_FILES = {
            "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace"};

    private static EmulatorPlugin instance;

    private Context context;

    private EmulatorPlugin() {
    }

    public static EmulatorPlugin getInstance() {
        if (instance == null) {
            instance = new EmulatorPlugin();
        }
        return instance;
    }

    public void initApplication(Application application) {
        this.context = application;
    }

    /** Logs the three signals once the plugin is loaded. */
    public void initCheck() {
        // Runs every check to build the log line; isEmulatorFromAll repeats the first two.
        Log.d(TAG, "isEmulator=" + isEmulator() + " isRunOnEmulator=" + isRunOnEmulator()
                + " isEmulatorFromAll=" + isEmulatorFromAll());
    }

    /** The device's build properties name an emulator. */
    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator");
    }

    /** The hardware that the system reports is an emulator's. */
    public boolean isRunOnEmulator() {
        // The name is lower-cased first, so "Goldfish" and "goldfish" match alike. Exact names use
        // equals and the rest use contains.
        String hardware = Build.HARDWARE.toLowerCase();
        return hardware.equals("goldfish") || hardware.equals("ranchu")
                || hardware.contains("vbox") || hardware.contains("nox") || hardware.contains("ttvm");
    }

    /** Any sign: build properties, hardware, or the emulator's device files. */
    public boolean isEmulatorFromAll() {
        // The Build checks run first; the file checks run only when both are false.
        if (isEmulator() || isRunOnEmulator()) {
            return true;
        }
        for (String path : QEMU_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public JSONObject getDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("device", Build.DEVICE);
            info.put("product", Build.PRODUCT);
            info.put("hardware", Build.HARDWARE);
            info.put("fingerprint", Build.FINGERPRINT);
            info.put("androidVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            // The device's supported ABIs in order of preference, as a JSON array.
            info.put("abis", new JSONArray(Build.SUPPORTED_ABIS));
        } catch (JSONException e) {
            // On a JSON error, the fields added so far are still returned.
            Log.d(TAG, "getDeviceInfo", e);
        }
        return info;
    }
}
