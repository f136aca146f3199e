/*
 * Holds three integer timing settings for refresh checks, read through getters and written through
 * chainable setters.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Refresh implements Serializable {
	private static final long serialVersionUID = 5971872492441748552L;
	/**
	 * All three default to zero, and no setter checks its argument. Zero or negative values are
	 * stored as given, so code reading them must handle that.
	 */
	private int _checkIntervalRangePercent;
    private int _initialCheckDelaySeconds;
    private int _minimumCheckIntervalSeconds;

    public int getCheckIntervalRangePercent(){
    	return _checkIntervalRangePercent;
    }
    
    public int getInitialCheckDelaySeconds(){
    	return _initialCheckDelaySeconds;
    }
    
    public int getMinimumCheckIntervalSeconds(){
    	return _minimumCheckIntervalSeconds;
    }
    
    public Refresh setCheckIntervalRangePercent(int vCheckIntervalRangePercent) {
        _checkIntervalRangePercent = vCheckIntervalRangePercent;
        return this;
    }

    public Refresh setInitialCheckDelaySeconds(int vInitialCheckDelaySeconds) {
        _initialCheckDelaySeconds = vInitialCheckDelaySeconds;
        return this;
    }

    public Refresh setMinimumCheckIntervalSeconds(int vMinimumCheckIntervalSeconds) {
        _minimumCheckIntervalSeconds = vMinimumCheckIntervalSeconds;
        return this;
    }
}
