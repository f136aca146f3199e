/*
 * Carries one page of parsed SMS messages plus the paging values of the request that produced it;
 * apiVersion starts at 1 and the message list stays null until set.
 */
package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;

import java.util.ArrayList;

public class SmsMessagesParsedResult {
    public int messagesRequested;
    public int offset;
    public int count;
    public int apiVersion;
    private ArrayList<SmsMessage> mMessages;

    public SmsMessagesParsedResult() {
        apiVersion = 1;
    }

    public ArrayList<SmsMessage> getMessages() {
        return mMessages;
    }

    public void setMessages(ArrayList<SmsMessage> aMessages) {
        this.mMessages = aMessages;
    }

    /**
     * Removes the last message from the parsed set, if there is one.
     **/
    public void removeLastMessage() {
        // Checking for null and for size first avoids remove(-1), so on an unset or empty list
        // this does nothing.
        if (mMessages != null && mMessages.size() > 0) {
            mMessages.remove(mMessages.size() - 1);
        }
    }
}
