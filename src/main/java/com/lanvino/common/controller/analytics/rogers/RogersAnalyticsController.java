/*
 * Turns application analytics events into calls on one AppMeasurement tracker built in the
 * constructor. collectAnalyticsData maps each event to a constant array from
 * RogersAnalyticsConstants. It sends that array either as a link-tracking call or as a page-view
 * call, and the dial pad case sends both, in that order. Both send methods assign fields on the
 * same tracker object, so a value set by one call stays on it until a later call overwrites it.
 */
package com.lanvino.common.controller.analytics.rogers;

import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.dorrivan.AppMeasurement;

public class RogersAnalyticsController implements IAnalyticsCtrlActions
{
	/**
	 * Kept only to get the context for the tracker in the constructor.
	 */
	private IController mController;
	private String      LOG_TAG = "RogersAnalyticsController";
	/**
	 * Created once and reused for every report, so fields such as linkTrackVars keep their last
	 * value between calls.
	 */
	private AppMeasurement s;

	public RogersAnalyticsController(IController parent)
	{
		mController = parent;

	    // The parent controller must already have a context here, because the tracker is created
	    // from it.
	    s = new AppMeasurement(mController.getContext());
		s.account="<ANALYTICS_ACCOUNT_ID>"; // s_account
		s.debugTracking=false;
		s.trackingServer="metrics.analytics.example";
		// The account, server and SSL settings are set once and apply to every call made through
		// s.
		s.ssl=true;
	}

	/**
	 * Expects an array of at least two entries: index 0 fills events and linkTrackEvents, and
	 * index 1 names the link. linkTrackVars limits the link call to the events variable.
	 */
	public void sendEventAnalyticsReport(String[] args)
	{
	    s.linkTrackVars="events";
	    s.events=args[0];
        s.linkTrackEvents=args[0];
        s.trackLink(null, "o", args[1]);
	}

    /**
     * Expects three entries; a two-entry event array throws ArrayIndexOutOfBoundsException on
     * args[2]. Index 0 sets events, index 1 the page name and index 2 both eVar3 and prop3, while
     * the channel is the same fixed text for every page view.
     */
    public void sendUserActivityAnalyticsReport(String[] args)
    {
        // NEW PAGE VIEW
        s.events=args[0];
        s.pageName=args[1];
        s.channel="Tablet  - Android";
        s.eVar3=args[2];
        s.prop3=args[2];

        // linkTrackVars and linkTrackEvents from any earlier link call are still set on s when
        // this page view is sent.
        s.track();
    }

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents event)
	{
		// A null event is ignored without logging.
		if (event != null)
		{
			switch (event)
			{
			/*
			 * CALL AND SMS EVENTS
			 */
			case EAnalyticsEvent_VoiceCall:
				sendEventAnalyticsReport(RogersAnalyticsConstants.VoiceCallAccessedEvent);
				break;
			case EAnalyticsEvent_VideoCall:
				sendEventAnalyticsReport(RogersAnalyticsConstants.VideoCallAccesssedEvent);
				break;

			// The link event goes out first and the page view second; each send sets events just
			// before it calls the tracker, so each call carries its own value.
			case EAnalyticsEvent_DialpadOpen:
			    sendEventAnalyticsReport(RogersAnalyticsConstants.DialpadOpenEvent);
			    sendUserActivityAnalyticsReport(RogersAnalyticsConstants.DialpadOpenActivity);
				break;

			case EAnalyticsEvent_ComposeSMS:
				sendEventAnalyticsReport(RogersAnalyticsConstants.SmsComposeOpenEvent);
				break;

			case EAnalyticsEvent_SendSMS:
				sendEventAnalyticsReport(RogersAnalyticsConstants.SmsSentEvent);
				break;

			/*
			 * USER ACTIVITY EVENTS
			 */
			case EAnalyticsEvent_AccessContacts:
				// The contacts and call history arrays have a null first entry, so these page
				// views are sent with events set to null.
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.ContactsTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_All:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsAllTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_All_ViewContact:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsAllTabOpenViewContactActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_Out:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsOutTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_Out_ViewContact:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsOutTabOpenViewContactActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_In:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsInTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_In_ViewContact:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsInTabOpenViewContactActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_Missed:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsMissedTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallHistory_Missed_ViewContact:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallLogsMissedTabOpenViewContactActivity);
				break;
			case EAnalyticsEvent_AccessVoicemail:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.VoicemailTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallMgmt_RMR:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallMgmt_RMR_DND:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenDNDSelectedActivity);
				break;
			case EAnalyticsEvent_AccessCallMgmt_RMR_Forward:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenForwardSelectedActivity);
				break;
			case EAnalyticsEvent_AccessCallMgmt_RMR_Ring:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtRMRTabOpenRingNumbersSelectedActivity);
				break;
			case EAnalyticsEvent_AccessCallMgmt_Blocked:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmtBlockedNumbersTabOpenActivity);
				break;
			case EAnalyticsEvent_AccessCallMgmt_911:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.CallMgmt911TabOpenActivity);
				break;

			/*
			 * APPLICATION SETTINGS EVENTS
			 */
			case EAnalyticsEvent_AccessPreferenceSettings:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.SettingsPreferenceSelectedActivity);
				break;
			case EAnalyticsEvent_AccessHelpSettings:
				sendUserActivityAnalyticsReport(RogersAnalyticsConstants.SettingsHelpSelectedActivity);
				break;
			case EAnalyticsEvent_EnableSetting_SMS:
				sendEventAnalyticsReport(RogersAnalyticsConstants.SmsEnableSettingEvent);
				break;
			case EAnalyticsEvent_DisableSetting_SMS:
			    sendEventAnalyticsReport(RogersAnalyticsConstants.SmsDisableSettingEvent);
				break;
			case EAnalyticsEvent_EnableSetting_Video:
			    sendEventAnalyticsReport(RogersAnalyticsConstants.VideoEnableSettingEvent);
				break;
			case EAnalyticsEvent_DisableSetting_Video:
				sendEventAnalyticsReport(RogersAnalyticsConstants.VideoDisableSettingEvent);
				break;
			// Events with no case send nothing and are only logged at debug level.
			default:
				Log.d(LOG_TAG, "Analytics event not implemented: " + event.toString());
				break;
			}
		}
	}

	/**
	 * Unwraps the event from AnalyticsData and reuses the enum overload; a null data object is
	 * ignored.
	 */
	@Override
    public void collectAnalyticsData(AnalyticsData data)
	{
		if(data!=null)
		{
			collectAnalyticsData(data.getAnalyticsEvent());
		}
    }
}
