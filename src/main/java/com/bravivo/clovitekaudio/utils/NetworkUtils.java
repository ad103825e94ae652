package com.bravivo.clovitekaudio.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;

public class NetworkUtils {

    private static WifiManager wifiManager() {
        return (WifiManager) TheApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * @return this phone's Wi-Fi IPv4 address as text, e.g. "192.168.1.23"
     */
    public static String wifiIpAddress() {
        WifiManager manager = wifiManager();
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return Formatter.formatIpAddress(info == null ? 0 : info.getIpAddress());
    }

    /**
     * @return the WifiInfo of the joined Wi-Fi network, or null when the phone is on none
     */
    public static WifiInfo getCurrentWifiInfo() {
        WifiManager manager = wifiManager();
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return info == null || info.getNetworkId() == -1 ? null : info;
    }

    /**
     * @return the joined Wi-Fi network, or null when the phone is on none
     */
    public static WifiNetwork getCurrentWifiNetwork() {
        WifiInfo info = getCurrentWifiInfo();
        if (info == null) return null;
        WifiNetwork network = new WifiNetwork();
        // getSSID wraps a UTF-8 name in double quotes; quotes inside the name are its own
        String ssid = info.getSSID();
        network.ssid = ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
        network.ip = Formatter.formatIpAddress(info.getIpAddress());
        return network;
    }

    /**
     * @return true when the network is secured (WEP, WPA, WPA2/3 or EAP), false when open
     */
    public static boolean hasPassword(ScanResult scanResult) {
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities;
        return capabilities.contains("WEP") || capabilities.contains("PSK")
                || capabilities.contains("EAP") || capabilities.contains("SAE");
    }
}
