/*
 * Groups SMS messages under a thread ID; the other party's number comes from the first message:
 * its sender when received, else its recipient, and null when empty.
 */
package com.lanvino.common.controller.im.rogers;

import java.util.ArrayList;

public class SmsThread
{
    public SmsThread(String aThreadId)
    {
        threadId = aThreadId;
    }
    
    public SmsThread()
    {
    }
    
    public String threadId;
    public String otherPartysNumber()
    {
        return messages.size() == 0 
            ? null
            : messages.get(0).direction == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived
                ? messages.get(0).from
                : messages.get(0).to;
    }
    public ArrayList<SmsMessage> messages = new ArrayList<SmsMessage>(); 
}
