/*
 * Stand-in for the Umeng push SDK's message, which no registry serves: built from the message
 * JSON, its custom field is that JSON's "custom" string.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public String custom;

    public UMessage(JSONObject json) {
        custom = json.optString("custom", null);
    }
}
