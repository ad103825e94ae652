/*
 * Gson-mapped single recipient address inside a personalization's to list.
 */
package com.bravivo.clovitekaudio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class To {

    @SerializedName("email")
    @Expose
    public String email;

}
