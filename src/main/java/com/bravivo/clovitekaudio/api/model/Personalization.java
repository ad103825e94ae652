/*
 * Gson-mapped recipient group of an outgoing email; the list stays null until assigned.
 */
package com.bravivo.clovitekaudio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Personalization {

    @SerializedName("to")
    @Expose
    public List<To> to = null;

}
