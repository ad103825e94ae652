package com.bravivo.clovitekaudio.api;

/**
 * The receiver's answer to registering (add) or unregistering (remove) a phone: {"success": bool}.
 */
public class AddRemoveResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
