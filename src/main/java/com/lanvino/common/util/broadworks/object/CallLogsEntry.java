/*
 * Stores one call log record (country code, number, name, time text and a raw id string) and turns
 * that id into an int on request. clone copies all five fields into a new instance.
 */
package com.lanvino.common.util.broadworks.object;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Random;

public class CallLogsEntry implements Serializable {
    private static final long serialVersionUID = 9085839603020547300L;

    private int countryCode;
    private String phoneNumber;
    private String name;
    private String time;
    /**
     * Raw id; getIntCallLogId reads only the text before its first colon.
     */
    private String callLogId;

    public CallLogsEntry() {
    }

    public CallLogsEntry(int countryCode, String phoneNumber, String name, String time, String callLogId) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.time = time;
        this.callLogId = callLogId;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * A null id yields a random value from 100000 to 199999, so repeated calls may return
     * different numbers. Otherwise the text before the first colon is parsed: for example,
     * "42:abc" gives 42, and an id that starts with a colon gives 0.
     */
    public int getIntCallLogId() {
        int logId = 0;
        if (callLogId == null) {
            Random random = new Random();
            logId = 100000 + random.nextInt(100000);
        } else {
            String temp = callLogId.substring(0, callLogId.indexOf(":"));
            if (!TextUtils.isEmpty(temp)) {
                logId = Integer.valueOf(temp);
            }
        }
        return logId;
    }

    public void setCallLogId(String callLogId) {
        this.callLogId = callLogId;
    }

    @Override
    public String toString() {
        return "CallLogsEntry [countryCode=" + countryCode + ", phoneNumber=" + phoneNumber + ", name=" + name + ", time=" + time + ", callLogId=" + callLogId + "]";
    }

    @Override
    public CallLogsEntry clone() {
        return new CallLogsEntry(countryCode, phoneNumber, name, time, callLogId);
    }
}
