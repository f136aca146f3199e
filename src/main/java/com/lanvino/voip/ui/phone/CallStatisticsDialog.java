package com.lanvino.voip.ui.phone;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SettingsActivityBase;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Full-screen dialog showing statistics for the confirmed call, or else for a disconnected or last
 * call. It polls on the main-thread Handler while a call is confirmed.
 */
public class CallStatisticsDialog extends Dialog implements View.OnClickListener {
	
	private ScrollView mScrollView;
    private ImageButton mRefreshStatsB;
    private Button mAutoRefreshB;
    private ViewGroup mAutoRefreshContainer;
    private TextView mTvCallStatsMessage;
    private TextView mTvCallStatsData;
    private Handler mUpdateHandler;
    private ISettingsUiCtrlActions mSettings;
    private CallManager mCallManager;
    private Context mContext;
    private IPhoneUIEvents mPhoneCtrl;

    private String mCallStatsString;

    /**
     * Both intervals are in milliseconds. The update loop reposts itself with
     * UPDATE_INTERVAL_PEAKS, so that value sets the polling period.
     */
    private int UPDATE_INTERVAL_STATS = 1000;   // how often to update simple call statistics info (after pressing Refresh or in Auto mode)
    private int UPDATE_INTERVAL_PEAKS = 1000; // how often to update audio Rx/Tx audio peak values

    /**
     * Length of one refresh cycle, counted in update ticks. It stays 1 unless audio meters are
     * enabled, so each tick does a full refresh and a call-list check.
     */
    private int intervalMax = 1;

    private int refreshInterval = 1; // this is to count intervals for auto refresh, means every n-th interval also do full refresh.
    private int callDataRefreshInterval = 1; // this is to count intervals for auto refresh, means n-th interval checks that there is no new call .

    /**
     * -1 means no call was found. The ended-call branch only runs for ids >= 0.
     */
    private int mCallID = -1; // call-id of current call, to get call statistics

    private boolean autoRefresh = false;

    private boolean inCall = false;
    private CallStateEnum mCallStateEnum;
    
    private boolean showAudioMeters = false;

    public CallStatisticsDialog(Context context) {
        super(context, R.style.AppTheme);
        mContext = context;
        // This constructor casts the context to SettingsActivityBase. Passing any other Context
        // throws ClassCastException.
        mSettings = ((SettingsActivityBase) mContext).getUIController().getSettingsUICBase().getUICtrlEvents();
        initialize();
    }

    public CallStatisticsDialog(MainActivity context) {
        super(context, R.style.AppTheme);
        mContext = context;
        mSettings = BriaVoipService.Instance().GetUIController().getSettingsUICBase().getUICtrlEvents();
        initialize();
    }

    private void recolorDialog() {
        Set<ColoringData> mapping = new HashSet<ColoringData>();
        mapping.add(new ColoringData(R.id.call_statistics_action_bar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
        mapping.add(new ColoringData(R.id.call_statistics_title_top, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
        mapping.add(new ColoringData(R.id.call_statistics_refresh, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
        ColoringHelper.colorViews((ViewGroup) findViewById(android.R.id.content), mapping);
    }
    
    private void initialize() {
    	mPhoneCtrl = BriaVoipService.Instance().GetUIController().getPhoneUICBase().getUICtrlEvents();
    	mCallManager = CallManager.getInstance();
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.call_statistics);
    	mScrollView = (ScrollView) findViewById(R.id.call_statistics_scrollView);

    	mTvCallStatsMessage = (TextView) findViewById(R.id.call_statistics_message);
        mTvCallStatsData = (TextView) findViewById(R.id.call_statistics_data);
        mTvCallStatsData.setHorizontallyScrolling(true);
        mTvCallStatsData.setHorizontalScrollBarEnabled(true);
        mTvCallStatsData.setMovementMethod(new ScrollingMovementMethod());

        mRefreshStatsB = (ImageButton) findViewById(R.id.call_statistics_refresh);
        mAutoRefreshB = (Button) findViewById(R.id.call_statistics_auto_refresh);
        mAutoRefreshContainer = (ViewGroup) findViewById(R.id.call_statistics_auto_refresh_container);
        
        mRefreshStatsB.setOnClickListener(this);
        mAutoRefreshB.setOnClickListener(this);

        // Apply the main fonts to views in the Layout as per the user choice
        ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
        Utils.applyFontsToAllChildViews(layout, true);

        // However, use a mono font for the statistics display for formatting reasons.
        Utils.applyMonoFontToTextView(mTvCallStatsData);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUpdateHandler = new Handler();

        refreshInterval = 1;
        callDataRefreshInterval = 1;

        mCallStateEnum = CallStateEnum.unknown;
        setAutoRefresh(false);

        // The result is overwritten on the next line, so the interval recalculation below never
        // runs.
        showAudioMeters = mSettings.getBool(ESetting.FeatureAudioMeters) && mSettings.getBool(ESetting.ShowAudioMeters);
        // TODO: we don't show audio peak meters at this time, so need to disable them entirely.
        showAudioMeters = false;

        if (showAudioMeters) {
            intervalMax = mSettings.getInt(ESetting.AudioMetersUpdateRate);
            // Integer division splits one stats interval into intervalMax peak ticks: 1000 / 4 =
            // 250 ms. A rate of 0 would throw ArithmeticException.
            UPDATE_INTERVAL_PEAKS = UPDATE_INTERVAL_STATS / intervalMax;
        }

        //UI init
        mAutoRefreshContainer.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.VISIBLE);
        mTvCallStatsMessage.setText("");
        mTvCallStatsMessage.setVisibility(View.GONE);

        // The first update runs after 100 ms rather than inside onStart.
        mUpdateHandler.postDelayed(mUpdateRunnable, 100);
    	recolorDialog();
    }

    private void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        if(autoRefresh) {
        	mAutoRefreshB.setBackgroundResource(R.drawable.check_box_selected);
        	mRefreshStatsB.setVisibility(View.GONE);
        } else {
        	mAutoRefreshB.setBackgroundResource(R.drawable.check_box_unselected);
        	mRefreshStatsB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // Pending updates must be removed before the handler is cleared. startUpdateProcess
        // reposts through mUpdateHandler and would throw if it ran after onStop.
        mUpdateHandler.removeCallbacks(mUpdateRunnable);
        mUpdateHandler = null;
        super.onStop();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.call_statistics_refresh) {
            if (!autoRefresh) {
                refreshInterval = 1;
                callDataRefreshInterval = 1;
                // A new update is started only when no call is active. While in a call the loop is
                // already scheduled, and starting another would double the polling rate.
                if (!inCall) { // call if not active, call ended case
                    startUpdateProcess();
                }
            }
        } else if (v.getId() == R.id.call_statistics_auto_refresh) {
            setAutoRefresh(!autoRefresh);
            if (autoRefresh) {
                refreshInterval = 1;
                callDataRefreshInterval = 1;
                if (!inCall) {
                    startUpdateProcess();
                }
            }
        }
    }

    /**
     * Posted runnable that performs one update tick. startUpdateProcess reposts it while a call
     * stays confirmed.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            startUpdateProcess();
        }
    };

    /**
     * Runs one tick. It rescans the call list when due, shows statistics for the confirmed,
     * disconnected or last call, and reschedules itself only while a call is confirmed.
     */
    private void startUpdateProcess() {

        /* -- Determine if there is an active call */

        if (callDataRefreshInterval == 1) { // first time, or every intervalMax-th interval, or after a refresh was requested

            mCallID = -1; // revert current call-id.
            inCall = false;

            ArrayList<CallData> mCalls = mPhoneCtrl.getCallListCopy();
            
            CallData callData = null;
            CallData callDataConfirmed = null;
            CallData callDataDisconnected = null;
            // A confirmed call stops the scan at once. Otherwise the last disconnected call in the
            // list wins.
            for (CallData cd : mCalls) { // look for active call
                if (cd.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
                    callDataConfirmed = cd;
                    break; // exit if active call is found
                }
                if (cd.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
                    callDataDisconnected = cd;
                }
            }

            if (callDataConfirmed != null) {
                callData = callDataConfirmed;
                inCall = true;
            } else if (callDataDisconnected != null) {
                callData = callDataDisconnected;
            } else {
                // Falls back to the last call when no listed call is confirmed or disconnected. A
                // null result leaves mCallID at -1, which shows the no-data message.
                callData = mPhoneCtrl.getLastCall();  // get history call data
            }

            if (callData != null)
                mCallID = callData.getCallId(); // set newly found current call-id.

        }

        /* -- Get and display statistics */

        if (inCall) {
            if (refreshInterval == 1) {
                String currStatStr = mCallManager.getCallStatistics(mCallID);
                // An empty result keeps the previous text on screen. The first result may still be
                // empty, since mCallStatsString starts as null.
                mCallStatsString = !currStatStr.isEmpty() ? currStatStr : mCallStatsString;

                // "localize" call statistics string:
                localizeCallStats(mCallStatsString);
                mTvCallStatsData.setText(mCallStatsString);

            }

            // Visibility is changed only when the display state changes, tracked through
            // mCallStateEnum, so views are not touched on every tick.
            if (mCallStateEnum != CallStateEnum.inCall ) {
                mRefreshStatsB.setVisibility(View.VISIBLE);
                mAutoRefreshContainer.setVisibility(View.VISIBLE);
                mScrollView.setVisibility(View.VISIBLE);
                mTvCallStatsMessage.setVisibility(View.GONE);
                mCallStateEnum = CallStateEnum.inCall;
            }

            if (autoRefresh) {
                if (refreshInterval == intervalMax)
                    refreshInterval = 1;
                else
                    refreshInterval++;
            } else {
                // In manual mode the counter is set to 0, so later ticks skip the stats fetch
                // until Refresh sets it back to 1.
                refreshInterval = 0;
            }

            // The call list is rechecked once per cycle. With intervalMax 4, ticks 1, 5, 9 and so
            // on rescan for calls.
            if (callDataRefreshInterval == intervalMax)
                callDataRefreshInterval = 1;
            else
                callDataRefreshInterval++;

        } else if (mCallID >= 0) { // call ended state
            String currStatStr = mCallManager.getCallStatistics(mCallID);
            mCallStatsString = !currStatStr.isEmpty() ? currStatStr : mCallStatsString;
            localizeCallStats(mCallStatsString);
            mTvCallStatsData.setText(mCallStatsString);

            if (mCallStateEnum != CallStateEnum.callEnded ) {
                mRefreshStatsB.setVisibility(View.INVISIBLE);
                mAutoRefreshContainer.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);
                mTvCallStatsMessage.setVisibility(View.GONE);
                mCallStateEnum = CallStateEnum.callEnded;
            }

        } else { // No calls statuses
            mTvCallStatsMessage.setText(mContext.getText(R.string.tCallStatNoCallData));
            if (mCallStateEnum != CallStateEnum.noCalls ) {
                mRefreshStatsB.setVisibility(View.GONE);
                mAutoRefreshContainer.setVisibility(View.GONE);
                // This branch hides mTvCallStatsData, and the in-call and ended-call branches
                // never make it visible again.
                mTvCallStatsData.setVisibility(View.GONE);
                mTvCallStatsMessage.setVisibility(View.VISIBLE);
                mCallStateEnum = CallStateEnum.noCalls;
            }

        }

        mTvCallStatsData.setSelected(true);

        // The loop stops once the call is no longer confirmed. A later update needs the Refresh or
        // Auto button, or a restart through onStart.
        if (inCall) {
            mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_PEAKS);
        }
    }

    /**
     * Builds a resource name by prefixing "tCallStat" and capitalizing each word. For example,
     * "packet loss" becomes tCallStatPacketLoss. If the lookup fails, the untranslated title is
     * returned.
     */
    private static String translateStatTitles(String titleStr) {

        if (TextUtils.isEmpty(titleStr)) { // null, or blank string
            return "";
        }

        // Create string resource IDentifier to look up in string.xml
        String resourceString = "tCallStat"; // all statistics titles starts from this string
        String[] wordArr = titleStr.split("\\s");
        for (int i = 0; i < wordArr.length; i++) {
            if (wordArr[i].length() > 0) {
                resourceString += wordArr[i].substring(0,1).toUpperCase() + ((wordArr[i].length() > 1) ? wordArr[i].substring(1, wordArr[i].length()).toLowerCase() : "");
            }
            // also strip non-word characters such as dashes and tildes
            resourceString = resourceString.replaceAll("[^\\w]","");
        }

        String result = null;

        // Now look it up
        try {
            result = Utils.getResourceString(resourceString);
        } catch (Exception e) {
            return titleStr; // error: no such string found - return original string
        }

        return result;
    }

    /**
     * Null passes through so callers can tell a row with no value column from a row whose value is
     * blank.
     */
    private static String translateStatValues(String valStr) {

        if (valStr == null) { // null
            return null; // this is to check if call stats does not have second value
        }

        if (TextUtils.isEmpty(valStr)) {    // blank string
            return "";
        }

        String translatedVal = valStr;

        //Replace all groups of non-alphabetic characters with # to create array delimiters for next step.
        String[] PhraseArr = valStr.replaceAll("[^a-zA-Z]", "#").split("#");

        for (int i=0; i < PhraseArr.length; i++) {
            //skip empty whitespace values in array
            if (PhraseArr[i].length() > 0 ) {
                String currPhrase = PhraseArr[i].trim();
                if (currPhrase.length() > 0) {

                    String[] wordArr = currPhrase.split("\\s+");
                    boolean doLookup = false;

                    String rscStr = "tCallStatValue";
                    for (int j=0; j < wordArr.length; j++) {
                        if (wordArr[j].length() > 0) {
                            rscStr += wordArr[j].substring(0, 1).trim().toUpperCase() +
                                    ((wordArr[j].length() > 1) ?
                                            wordArr[j].substring(1, wordArr[j].length()).
                                            toLowerCase() : "");
                            doLookup = true;
                        }
                    }

                    if (doLookup) {
                        String value = null;
                        try {
                            value = Utils.getResourceString(rscStr);
                            // replace the word(s) by the resource string found. Use regex \b command to match word boundaries
                            translatedVal = translatedVal.replaceAll("\\b" +Pattern.quote(PhraseArr[i])+ "\\b", value);
                        } catch (Exception e) {
                            // empty catch is ok here because we are just attempting a non-critical resource lookup,
                            // no matter if it fails we can still continue without harm.
                        }

                    }
                }
            }
        }

        return translatedVal;

    }

    /**
     * Attempt to replace the titles and values in call statistics strings with localized resource strings.
     * @param statStr Call statistics, as a string.
     */
    private void localizeCallStats(String statStr) {

        // Always false, so the method leaves mCallStatsString unchanged.
        boolean featureLocalizeCallStats = false;

        if (featureLocalizeCallStats) {

            final String REGEX_COLUMNSPLITTER = "  +";

            final String DISPLAYED_NEWLINE = "\n";

            String locStatStr = "";

            if (statStr != null && !statStr.isEmpty()) {

                String[] row = statStr.split(DISPLAYED_NEWLINE);

                for (int index = 0; index < row.length; index++) {

                    if (!row[index].isEmpty()) {

                        int count = 0;
                        // Counts leading spaces. Every two spaces is one indent level, and rows at
                        // level 3 or deeper produce no output.
                        while (row[index].charAt(count) == ' ') {
                            count++;
                        }

                        int level = count / 2;

                        // Columns are separated by two or more spaces, so single spaces inside a
                        // title or value are kept.
                        String[] col = row[index].trim().split(REGEX_COLUMNSPLITTER); // -- Check that second value is present after splitting string

                        if (col != null) {

                            String title = col[0].trim();
                            String value = (col.length > 1) ? col[1] : null;

                            String localizedTitle = translateStatTitles(title);
                            String localizedVal = translateStatValues(value);

                            // Output result string of call statistics row:
                            String formattedRow = "";
                            switch (level) {

                                case 0:
                                    formattedRow = String.format("%-18s %s"+DISPLAYED_NEWLINE, localizedTitle,(localizedVal != null) ? localizedVal : "");
                                    break;

                                case 1:
                                    formattedRow = String.format("  %-16s %s"+DISPLAYED_NEWLINE, localizedTitle,(localizedVal != null) ? localizedVal : "");
                                    break;

                                case 2:
                                    formattedRow = String.format("    %-14s %s" +DISPLAYED_NEWLINE, localizedTitle,(localizedVal != null) ? localizedVal : "");
                                    break;

                                default:
                                    break;

                            }

                            locStatStr = locStatStr + formattedRow;

                        }
                    }

                }

                // if the call stats were localized, store them in the class member
                if (!locStatStr.isEmpty()) {
                    mCallStatsString = locStatStr;
                }

            }
        }
    }

}
