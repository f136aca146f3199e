/*
 * Holds one SMS: its ID, both parties, direction, date, subject and body, with subject and body
 * starting empty rather than null.
 */
package com.lanvino.common.controller.im.rogers;

import java.util.Date;

public class SmsMessage
{
    public String messageId;
    public String from;
    public String to;
    public SmsSyncController.ESmsMessageDirection direction;
    public String subject = "";
    public String body    = "";
    public Date date;

    public SmsMessage(String aMessageId)
    {
        messageId = aMessageId;
    }
    
    public SmsMessage()
    {
    }
}
