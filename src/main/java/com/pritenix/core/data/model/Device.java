/*
 * Holds a device's identifier, creation time and push flag, and prints all three in toString for
 * logging.
 */
package com.pritenix.core.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Device {

    /**
     * Gson maps this field to the JSON key id.
     */
    @SerializedName("id")
    private String identifier;
    private Date createdAt;
    private Boolean pushEnabled;

    @Override
    public String toString() {
        return "Device{" +
                "identifier='" + identifier + '\'' +
                ", createdAt=" + createdAt +
                ", pushEnabled=" + pushEnabled +
                '}';
    }
}
