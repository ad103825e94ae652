package com.bravivo.clovitekaudio.api;

/**
 * The receiver's answer to a password check or a settings save: {"success": bool}.
 */
public class Answer {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
