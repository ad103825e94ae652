package com.bravivo.clovitekaudio.presentation.main.model;

import java.io.Serializable;

import de.mannodermaus.rxbonjour.BonjourEvent;

/** Serializable so a wizard can keep the picked device across a recreation; the event stays behind. */
public class Device implements Serializable {
    public String name;
    public int number;
    public String hostUrl;
    public String cidr;
    public transient BonjourEvent event;
}
