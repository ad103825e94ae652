package com.bravivo.clovitekaudio.presentation.main.model;

import de.mannodermaus.rxbonjour.BonjourEvent;

public class Device {
    public String name;
    public int number;
    public String hostUrl;
    public String cidr;
    public BonjourEvent event;
}
