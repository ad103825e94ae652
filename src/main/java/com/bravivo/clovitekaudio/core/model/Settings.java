/*
 * Holds one device's name, network and password settings and renders them three ways: as a
 * key-value map, as a form-style body string, and as a log string. The setters store strings as
 * given, except the netmask setter, which turns a dotted mask into a prefix length. normalize
 * replaces null or empty values with empty strings, and a null or zero mask with 0L, so the
 * renderers see no nulls. clear resets only the network fields, and a later normalize turns them
 * back into empty values.
 */
package com.bravivo.clovitekaudio.core.model;

import android.text.TextUtils;

import com.bravivo.clovitekaudio.utils.LogManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Settings implements Serializable{

    private Long mask;

    private String deviceName;

    private String network;

    private String ssid;

    private String password;

    private String dhcp;

    private String addr;

    private String router;

    private String devicePassword;

    private String oldPassword;

    public void normalize() {
        if (this.deviceName == null || this.deviceName.isEmpty()) {
            this.deviceName = "";
        }
        if (this.network == null || this.network.isEmpty()) {
            this.network = "";
        }
        if (this.ssid == null || this.ssid.isEmpty()) {
            this.ssid = "";
        }
        if (this.password == null || this.password.isEmpty()) {
            this.password = "";
        }
        if (this.dhcp == null || this.dhcp.isEmpty()) {
            this.dhcp = "";
        }
        if (this.addr == null || this.addr.isEmpty()) {
            this.addr = "";
        }
        // After this, mask is non-null, which toMap needs for its comparison with 0L.
        if (this.mask == null || this.mask == 0) {
            this.mask = 0L;
        }
        if (this.router == null || this.router.isEmpty()) {
            this.router = "";
        }
        if (this.devicePassword == null || this.devicePassword.isEmpty()) {
            this.devicePassword = "";
        }
        if (this.oldPassword == null || this.oldPassword.isEmpty()) {
            this.oldPassword = "";
        }
    }

    public Map<String, String> toMap() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceName", deviceName);
        params.put("network", network);
        params.put("ssid", ssid);
        params.put("password", password);
        params.put("dhcp", dhcp);
        params.put("addr", addr);
        // A zero mask becomes an empty string, so an unset mask and an empty text field look the
        // same to the receiver.
        params.put("mask", mask == 0L ? "" : String.valueOf(mask));
        params.put("router", router);
        params.put("devicePassword", devicePassword);
        params.put("oldPassword", oldPassword);
        return params;
    }

    public String getStringBody() {
        // Values are joined without URL encoding, and a null field appears as the text "null", so
        // normalize should run first. A zero mask is written as "mask=0", unlike toMap.
        return "deviceName=" + deviceName +
                "&network=" + network +
                "&ssid=" + ssid +
                "&password=" + password +
                "&dhcp=" + dhcp +
                "&addr=" + addr +
                "&mask=" + mask +
                "&router=" + router +
                "&devicePassword=" + devicePassword +
                "&oldPassword=" + oldPassword;
    }

    @Override
    public String toString() {
        // deviceName and oldPassword are always written, with oldPassword empty if null. Other
        // text fields are skipped when empty, and mask is skipped only when null, so "mask=0" can
        // still appear.
        StringBuilder sb = new StringBuilder();
        sb.append("deviceName=").append(deviceName);
        if (!TextUtils.isEmpty(network))
            sb.append("&network=").append(network);
        if (!TextUtils.isEmpty(ssid))
            sb.append("&ssid=").append(ssid);
        if (!TextUtils.isEmpty(password))
            sb.append("&password=").append(password);
        if (!TextUtils.isEmpty(dhcp))
            sb.append("&dhcp=").append(dhcp);
        if (!TextUtils.isEmpty(addr))
            sb.append("&addr=").append(addr);
        if (mask != null)
            sb.append("&mask=").append(mask);
        if (!TextUtils.isEmpty(router))
            sb.append("&router=").append(router);
        if (!TextUtils.isEmpty(devicePassword))
            sb.append("&devicePassword=").append(devicePassword);
        sb.append("&oldPassword=").append(oldPassword == null ? "" : oldPassword);
        return sb.toString();
    }

    /**
     * Drops the network fields before new ones are written; the names and passwords stay.
     */
    public void clear() {
        network = null;
        ssid = null;
        password = null;
        dhcp = null;
        addr = null;
        // After clear, mask is null, and normalize later sets it to 0L.
        mask = null;
        router = null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDhcp() {
        return dhcp;
    }

    public void setDhcp(String dhcp) {
        this.dhcp = dhcp;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public Long getMask() {
        return mask;
    }

    public void setMask(String mask) {
        // Any part that is not a number makes Long.parseLong throw NumberFormatException, and that
        // exception reaches the caller.
        this.mask = ipToLong(mask);
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    // Converts a dotted netmask to its prefix length by counting the set bits of each octet
    private long ipToLong(String ip) {
        long result = 0L;
        // A null or empty mask gives 0, which the renderers treat as no mask.
        if (ip == null || ip.isEmpty()) return result;
        String[] ipAddressInArray = ip.split("\\.");
        for (String anIpAddressInArray : ipAddressInArray) {
            long ipDigit = Long.parseLong(anIpAddressInArray);
            long binaryDigit = convertToBinary(ipDigit);
            long splittedBinary = calculateDigit(binaryDigit);
            result += splittedBinary;
        }
        LogManager.print("TAG", "result -> " + result);
        return result;
    }

    private long convertToBinary(long digit) {
        // The binary digits are read back as a decimal number, for example 192 becomes 11000000.
        // Values up to 255 fit easily in a long.
        String binary = Long.toString(digit, 2);
        return Long.parseLong(binary);
    }

    private long calculateDigit(long digit) {
        long result = 0;
        // Adds up the decimal digits, which are all 0 or 1 here, so the sum is the count of set
        // bits: 11000000 gives 2. An input of 0 skips the loop and gives 0.
        while (digit > 0) {
            result += digit % 10;
            digit /= 10;
        }
        return result;
    }
}
