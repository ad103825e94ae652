/*
 * Gson-mapped content entry of an outgoing email, a type paired with its body value.
 */
package com.bravivo.clovitekaudio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Content {


    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("value")
    @Expose
    public String value;

}
