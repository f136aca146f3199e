/*
 * Holds one status message and its raw timestamp string, and turns the timestamp into relative
 * time text on demand.
 */
package com.lanvino.common.controller.facebook;

import com.lanvino.common.util.Utils;

/**
 * Could be displayed in native or other fashion.
 */
public class FacebookStatus
{
	private String message;
	private String timestamp;
	
	public FacebookStatus(String message, String timestamp)
	{
		this.message = message;
		this.timestamp = timestamp;
	}
	
    public String getMessage()
    {
    	return message;
    }
    
    /**
     * Parses the timestamp as whole seconds and passes milliseconds to Utils.makeFuzzyTime, so
     * "60" gives 60000; a null, unparsable or zero timestamp returns null.
     */
    public String getFuzzyTime()
    {
    	String fuzzyTime = null;
    	long seconds = 0;
    	
    	if (timestamp != null)
    	{
    		try
    		{
    			// convert seconds into miliseconds
    			seconds = Long.parseLong(timestamp) * 1000;
    		}
    		catch (Exception e)
    		{
    			return fuzzyTime;
    		}
    	}
    	
    	if (seconds != 0)
    		fuzzyTime = Utils.makeFuzzyTime(seconds, true);
    	
    	return fuzzyTime;
    }
}
