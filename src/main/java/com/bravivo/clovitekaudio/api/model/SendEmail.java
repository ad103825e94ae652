/*
 * Gson-mapped request body for sending an email: recipient groups, a sender, a subject and content
 * entries, each written under its shown JSON key.
 */
package com.bravivo.clovitekaudio.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendEmail {


    @SerializedName("personalizations")
    @Expose
    public List<Personalization> personalizations = null;
    @SerializedName("from")
    @Expose
    public From from;
    @SerializedName("subject")
    @Expose
    public String subject;
    @SerializedName("content")
    @Expose
    public List<Content> content = null;
}
