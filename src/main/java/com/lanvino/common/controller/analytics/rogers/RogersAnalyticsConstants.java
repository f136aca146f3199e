/*
 * Holds the string arrays that RogersAnalyticsController passes to its two reporting methods.
 * Event arrays have two entries: the event code and the link name for a link-tracking call.
 * Activity arrays have three entries: the events value, the page name, and a value placed in both
 * eVar3 and prop3. A null entry makes the controller set that field to null.
 */
package com.lanvino.common.controller.analytics.rogers;

public final class RogersAnalyticsConstants
{
	// Events
	public static final String[] RunInBackgroundEnableSettingEvent     = new String[]{"event72", "(Android) Activate Tablet setting - Run In Background"};
	/**
	 * Index 0 goes to both events and linkTrackEvents, and index 1 is the name given to trackLink;
	 * sendEventAnalyticsReport reads only these two indices.
	 */
	public static final String[] RunInBackgroundDisableSettingEvent    = new String[]{"event73", "(Android) Disable Tablet setting - Run In Background"};
	public static final String[] SmsEnableSettingEvent              = new String[]{"event74", "(Android) Activate Tablet setting - Enable SMS"};
	public static final String[] SmsDisableSettingEvent              = new String[]{"event75", "(Android) Disable Tablet setting - Enable SMS"};
	public static final String[] VideoEnableSettingEvent             = new String[]{"event76", "(Android) Activate Tablet setting - Enable Video"};
	public static final String[] VideoDisableSettingEvent             = new String[]{"event77", "(Android) Disable Tablet setting - Enable Video"};
	public static final String[] SmsComposeOpenEvent               = new String[]{"event78", "(Android Tablet) Accessed SMS Open"};
	public static final String[] SmsSentEvent                      = new String[]{"event79", "(Android Tablet) Clicked SMS Sent"};
	/**
	 * Paired with DialpadOpenActivity: the dial pad case sends this link event first and then that
	 * page view.
	 */
	public static final String[] DialpadOpenEvent                  = new String[]{"event80", "(Android Tablet) Accessed Webphone Open"};
	public static final String[] VoiceCallAccessedEvent               = new String[]{"event81", "(Android Tablet) Accessed Voice Calls made"};
	/**
	 * Has only two entries, so it must go to sendEventAnalyticsReport;
	 * sendUserActivityAnalyticsReport reads index 2 and would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] VideoCallAccesssedEvent              = new String[]{"event82", "(Android Tablet) Accessed Video Calls made"};

	// Activities
	public static final String[] ContactsTabOpenActivity             = new String[]{null, "Tablet - Android - My Contacts", null};
	/**
	 * With a null first entry the page view is sent with events cleared, and the null third entry
	 * clears eVar3 and prop3.
	 */
	public static final String[] CallLogsTabOpenActivity             = new String[]{null, "Tablet - Android - Call Logs", null};
	/**
	 * These call-log activities share index 0 and leave the page name null, so only the index 2
	 * text tells them apart in a report.
	 */
	public static final String[] CallLogsAllTabOpenActivity           = new String[]{"event17", null, "tablet-android: access call logs - all tab selected"};
	public static final String[] CallLogsAllTabOpenViewContactActivity     = new String[]{"event17", null, "tablet-android: access call logs - all tab selected - click on view contact"};
	public static final String[] CallLogsOutTabOpenActivity           = new String[]{"event17", null, "tablet-android: access call logs - out tab selected"};
	public static final String[] CallLogsOutTabOpenViewContactActivity     = new String[]{"event17", null, "tablet-android: access call logs - out tab selected  - click on view contact"};
	public static final String[] CallLogsInTabOpenActivity            = new String[]{"event17", null, "tablet-android: access call logs - in tab selected"};
	public static final String[] CallLogsInTabOpenViewContactActivity      = new String[]{"event17", null, "tablet-android: access call logs - in tab selected  - click on view contact"};
	public static final String[] CallLogsMissedTabOpenActivity          = new String[]{"event17", null, "tablet-android: access call logs - missed tab selected"};
	public static final String[] CallLogsMissedTabOpenViewContactActivity   = new String[]{"event17", null, "tablet-android: access call logs - missed tab selected  - click on view contact"};
	public static final String[] CallLogsComposeSmsActivity             = new String[]{"event17", "Tablet - Android - Compose SMS", "tablet-android: click on compose new sms"};
	/**
	 * Sets a page name but leaves index 2 null, so eVar3 and prop3 are cleared for this view.
	 */
	public static final String[] VoicemailTabOpenActivity             = new String[]{"event17", "Tablet - Android - Voice Mail", null};
	/**
	 * The RMR rows and their list-item rows differ only in the index 2 text that follows the tab
	 * name.
	 */
	public static final String[] CallMgmtRMRTabOpenActivity            = new String[]{"event17", null, "tablet-android: access my settings - rmr tab selected"};
	public static final String[] CallMgmtRMRTabOpenDNDSelectedActivity       = new String[]{"event17", null, "tablet-android: access my settings - rmr tab selected - dmd list item selected"};
	public static final String[] CallMgmtRMRTabOpenForwardSelectedActivity    = new String[]{"event17", null, "tablet-android: access my settings - rmr tab selected - forward my calls list item selected"};
	public static final String[] CallMgmtRMRTabOpenRingNumbersSelectedActivity  = new String[]{"event17", null, "tablet-android: access my settings - rmr tab selected - ring my numbers list item selected"};
	public static final String[] CallMgmtBlockedNumbersTabOpenActivity      = new String[]{"event17", null, "tablet-android: access my settings - block numbers tab selected"};
	public static final String[] CallMgmt911TabOpenActivity               = new String[]{"event17", null, "tablet-android: access my settings - 9-1-1 tab selected"};
	/**
	 * Fills all three entries, so one page view carries the events value, a page name and the
	 * eVar3/prop3 value together.
	 */
	public static final String[] DialpadOpenActivity                 = new String[]{"event17", "Tablet - Android - Dial Pad", "tablet-android: access dial pad"};
	public static final String[] SettingsPreferenceSelectedActivity         = new String[]{"event17", "Tablet - Android - Settings - Preference", "tablet-android: access Settings - preference list item selected"};
	public static final String[] SettingsHelpSelectedActivity             = new String[]{"event17", "Tablet - Android - Settings - Help", "tablet-android: access Settings - help list item selected"};
}
