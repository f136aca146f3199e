/*
 * Lists the groups EAccSetting assigns each account setting to; each group keeps a parent group
 * passed to its constructor, and every constant here passes null.
 */
package com.lanvino.common.controller.settings;

/**
 * Enumeration of groups of account settings.
 *
 *
 */
public enum EAccSettingGroup {
//	Groups
	General(null),
	UserSettings(null),
	CallSettings(null), 
	ServerSettings(null),
	AdditionalSettings(null),
	TraversalSettings(null),
	MediaTraversalSettings(null),
	TransportSettings(null),
	SipRegistration(null),
	UriFormat(null),
	DtmfSettings(null),
	KeepAlive(null),
	VideoCalls(null),
	SmsAndPresence(null),
	XmppSettings(null),
	BroadWorksSettings(null),
	DialPlanSettings(null),
	BrandSpecific(null),
	GenbandSpecific(null),
	Voicemail(null), 
	ContactDiscovery(null),
	IMAPSync(null),
	Push(null),
	Other(null); 
	
	/**
	 * Set only in the constructor, so no group is nested under another.
	 */
	private EAccSettingGroup mParent = null;
	
	EAccSettingGroup(EAccSettingGroup parent){
		
		mParent = parent;
	}
}
// End of file //
