/*
 * Holds one database row as column names mapped to string values, filled from cursors and read
 * back when call rows are inserted.
 */
package com.lanvino.common.controller.analytics.generic.db;

import java.util.HashMap;
import java.util.Set;

public class AnalyticsDO {

    private HashMap<String, String> mFields = new HashMap<>();

    public AnalyticsDO() {
    }

    public String getValue (String fieldName) {
        return mFields.get(fieldName);
    }

    public void setValue (String fieldName, Object value) {
        // Values are stored as their String.valueOf text, so an Integer 5 is kept as "5", and null
        // stays null.
        String tmpValue = (value != null) ? String.valueOf(value) : null;
        mFields.put(fieldName, tmpValue);
    }

    public Set<String> getFields (){
        Set<String> ret = null;
        ret = mFields.keySet();
        return ret;
    }

}
