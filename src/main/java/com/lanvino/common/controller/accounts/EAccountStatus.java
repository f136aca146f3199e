/*
 * Lists account states, each fixed at construction with whether the account is enabled and whether
 * it counts as registered; only Disabled reports not enabled, and only Registered and
 * RegisteredOutboundOnly report registered.
 */
package com.lanvino.common.controller.accounts;

public enum EAccountStatus {
    Disabled(false, false),
    TryingToRegister(true, false),
    Registered(true, true),
    RegistrationFailed(true, false), 
    Unregistered(true, false),
    RegisteredOutboundOnly(true, true),
    Deregistered (true, false),
    ;
    
    private final boolean mIsEnabled;
    private final boolean mIsRegistered;
       
    /**
     * Unlike the two final flags, the tag is mutable and shared by every use of this constant.
     */
    private String mTag;
    EAccountStatus(boolean aIsEnabled, boolean aIsRegistered){    	
    	mIsEnabled = aIsEnabled;
    	mIsRegistered = aIsRegistered;
    }
    
    public boolean isEnabled(){
    	return mIsEnabled;
    }
    
    public boolean isRegistered(){
    	return mIsRegistered;
    }

	public String getTag() {
		return mTag;
	}

	public void setTag(String aTag) {
		this.mTag = aTag;
	}
    
    
}
