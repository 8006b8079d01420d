/*
 * Gson model of one plan, mapping plan_id to id; hasBought is true only when status is "deactive".
 */
package com.obrovan.iap;

import com.google.gson.annotations.SerializedName;

public class Plan {
    @SerializedName("plan_id") public String id;
    public String status;
    public String hint;

    public boolean hasBought() {
        return "deactive".equals(status);
    }
}
