package com.bravivo.clovitekaudio.api;

/**
 * Body of the password check: {"password": "..."}.
 */
public class DevicePassword {

    private final String password;

    public DevicePassword(String password) {
        this.password = password;
    }
}
