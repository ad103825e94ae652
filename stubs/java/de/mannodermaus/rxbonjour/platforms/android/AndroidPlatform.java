/*
 * Stand-in for RxBonjour 2's Android platform (jcenter only, not served here): gives the driver
 * the phone's Wi-Fi address, read from WifiManager.
 */
package de.mannodermaus.rxbonjour.platforms.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AndroidPlatform {

    private final Context mContext;

    private AndroidPlatform(Context context) {
        mContext = context.getApplicationContext();
    }

    public static AndroidPlatform create(Context context) {
        return new AndroidPlatform(context);
    }

    /**
     * The Wi-Fi IPv4 address; Android gives it as a little-endian int (0x0100007F is 127.0.0.1).
     */
    public InetAddress getWifiAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return InetAddress.getByAddress(new byte[]{
                (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }
}
