/*
 * Stores the app's settings in the private SharedPreferences file "app_settings" and reads them
 * back with fixed defaults. Every writer uses apply(), so the in-memory values change at once and
 * the disk write happens later. The device's name, number and IP are always written and removed
 * together in one edit.
 */
package com.bravivo.clovitekaudio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences: the demo flag, the first-start status and the
 * chosen device (name, number and IP).
 */
public class AppSettingsController {

    private static final String PREFS = "app_settings";
    private static final String DEMO_MODE = "demo_mode";
    private static final String FIRST_START = "first_start";
    private static final String DEVICE_NAME = "device_name";
    private static final String DEVICE_NUMBER = "device_number";
    private static final String DEVICE_IP = "device_ip";

    private final SharedPreferences mPreferences;

    public AppSettingsController(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isDemoMode() {
        // Reads false until setDemoMode(true) has been stored.
        return mPreferences.getBoolean(DEMO_MODE, false);
    }

    public void setDemoMode(boolean demoMode) {
        mPreferences.edit().putBoolean(DEMO_MODE, demoMode).apply();
    }

    public boolean isFirstStart() {
        // Reads true on a fresh install and stays true until setFirstStartStatus() stores false,
        // which nothing here reverses.
        return mPreferences.getBoolean(FIRST_START, true);
    }

    public void setFirstStartStatus() {
        mPreferences.edit().putBoolean(FIRST_START, false).apply();
    }

    public void setCurrentDevice(String name, int number, String ip) {
        mPreferences.edit()
                .putString(DEVICE_NAME, name)
                .putInt(DEVICE_NUMBER, number)
                .putString(DEVICE_IP, ip)
                .apply();
    }

    /**
     * @return the chosen device's name, or null when no device is chosen
     */
    public String getDeviceName() {
        return mPreferences.getString(DEVICE_NAME, null);
    }

    public int getDeviceNumber() {
        // Returns 0 both when no device is stored and when device number 0 was stored, so use
        // getDeviceName() to tell the two apart.
        return mPreferences.getInt(DEVICE_NUMBER, 0);
    }

    public String getDeviceIp() {
        return mPreferences.getString(DEVICE_IP, null);
    }

    public void clearDevice() {
        mPreferences.edit().remove(DEVICE_NAME).remove(DEVICE_NUMBER).remove(DEVICE_IP).apply();
    }
}
