/*
 * Gson-mapped sender of an outgoing email, holding one address.
 */
package com.bravivo.clovitekaudio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class From {

    @SerializedName("email")
    @Expose
    public String email;

}
