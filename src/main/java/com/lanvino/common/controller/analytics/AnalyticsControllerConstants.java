/*
 * Holds the fixed set of analytics event identifiers that callers pass to the analytics
 * controller, either on their own or wrapped in AnalyticsData.
 */
package com.lanvino.common.controller.analytics;

/**
 * A constant holder whose only job is to scope the nested enum.
 */
public final class AnalyticsControllerConstants {


    /**
     * EAnalyticsEvent_None is the value AnalyticsData substitutes for a null event. The indented
     * call-history entries belong to EAnalyticsEvent_AccessCallHistory by name and layout only,
     * because the enum is flat and nothing in the code links them. Inserting an entry shifts the
     * ordinals of every entry after it.
     */
    public enum EAnalyticsEvents {
        EAnalyticsEvent_None,
        EAnalyticsEvent_VoiceCall,
        EAnalyticsEvent_VideoCall,
        EAnalyticsEvent_DialpadOpen,
        EAnalyticsEvent_CallEnd,
        EAnalyticsEvent_ComposeSMS,
        EAnalyticsEvent_SendSMS,
        EAnalyticsEvent_NewIM,
        EAnalyticsEvent_AccessContacts,
        EAnalyticsEvent_AccessCallHistory,
            EAnalyticsEvent_AccessCallHistory_All,
            EAnalyticsEvent_AccessCallHistory_All_ViewContact,
            EAnalyticsEvent_AccessCallHistory_Out,
            EAnalyticsEvent_AccessCallHistory_Out_ViewContact,
            EAnalyticsEvent_AccessCallHistory_In,
            EAnalyticsEvent_AccessCallHistory_In_ViewContact,
            EAnalyticsEvent_AccessCallHistory_Missed,
            EAnalyticsEvent_AccessCallHistory_Missed_ViewContact,
        EAnalyticsEvent_AccessVoicemail,
        EAnalyticsEvent_AccessCallMgmt_RMR,
        EAnalyticsEvent_AccessCallMgmt_RMR_DND,
        EAnalyticsEvent_AccessCallMgmt_RMR_Forward,
        EAnalyticsEvent_AccessCallMgmt_RMR_Ring,
        EAnalyticsEvent_AccessCallMgmt_Blocked,
        EAnalyticsEvent_AccessCallMgmt_911,
        EAnalyticsEvent_AccessPreferenceSettings,
        EAnalyticsEvent_AccessHelpSettings,
        EAnalyticsEvent_EnableSetting_SMS,
        EAnalyticsEvent_DisableSetting_SMS,
        EAnalyticsEvent_EnableSetting_Video,
        EAnalyticsEvent_DisableSetting_Video,
        EAnalyticsEvent_ProvisionAttempt_Successful,
        EAnalyticsEvent_ProvisionAttempt_Failed,
        EAnalyticsEvent_Application_Crash,
        EAnalyticsEvent_AccountRegistation_Failed,
    }


}
