/*
 * Empty event posted sticky on the EventBus after a demo track change.
 */
package com.bravivo.clovitekaudio.service;

public class BannerEvent {
    public BannerEvent() {

    }
}
