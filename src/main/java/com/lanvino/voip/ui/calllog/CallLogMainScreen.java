/*
 * Shows the call history list with four filter tabs: all, incoming, outgoing and missed. A tab
 * click only passes the chosen filter to the call log controller. Restyling happens in
 * setupFilterButtons, which is reached from onCreate, onStart and the onChangeCallLogFilterType
 * observer callback. The screen observes both the call log and contacts controllers from
 * construction until onDestroy, and their callbacks end in notifyDataSetChanged on the one shared
 * adapter. onStart may switch to the missed filter, marks entries read and schedules one delayed
 * refresh.
 */
package com.lanvino.voip.ui.calllog;

import static com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.*;

import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.facebook.android.R;

public class CallLogMainScreen extends CallLogBaseScreen 
							   implements OnClickListener, 
										  ICommLogUICtrlObserver,
										  IContactsUICtrlObserver {

	private static final String LOG_TAG = "CallLogMainScreen";
	
	private CallLogScreenWrapper _screen;
	private ListView mListView;
	
	private CallLogMainScreenAdapter mAdapter;

	public CallLogMainScreen(MainActivity mainActivity) {
		super(mainActivity);

		mListView = (ListView)getScreenLayout().findViewById(R.id.lvCL_list);
		// The ListView shows this empty view in place of the list whenever the adapter reports no
		// rows.
		mListView.setEmptyView(getScreenLayout().findViewById(R.id.emptyView_CommLogMainScreen));
		_screen = new CallLogScreenWrapper(getScreenLayout());

		// All four tabs share this screen as their listener; onClick tells them apart by view id.
		_screen.getButtonFilterAll().setOnClickListener(this);
		_screen.getButtonFilterIn().setOnClickListener(this);
		_screen.getButtonFilterOut().setOnClickListener(this);
		_screen.getButtonFilterMissed().setOnClickListener(this);

		// One adapter acts as data source and as context-menu, item-click and scroll listener.
		// Observers are attached only after mAdapter exists, since the callbacks below dereference
		// it.
		mAdapter = new CallLogMainScreenAdapter(getMainActivity(),mListView); 
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.commlog_list;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CommLogMainScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// The tabs are drawn for whatever filter the controller already holds, rather than a fixed
		// default.
		setupFilterButtons(getCallLogUICtrl().getCallLogFilterType());
	}

	@Override
	protected void onSaveScreenState(ScreenState ss) {

	}

	@Override
	protected void onRestoreScreenState(ScreenState ss) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Any missed call count above zero forces the missed filter. For example, a count of 2
		// switches to missed calls even if all was chosen before, while 0 keeps the earlier
		// filter.
		if (getCallLogUICtrl().getMissedCallCount() > 0){
			getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eMissed);
		}
		
		// Marking entries read and the analytics report are handed to
		// Threading.executeOnMainThread. The controller is null-checked inside because the
		// runnable may run later.
		Threading.executeOnMainThread(new Runnable() {
			public void run() {
				if (getCallLogUICtrl() != null){
					getCallLogUICtrl().markAllRead();
				}
				sendAnalyticsReport(EAnalyticsEvent_AccessCallHistory);
			}
		});
		// This runs after the possible switch to eMissed above, so the tabs show that filter.
		setupFilterButtons(getCallLogUICtrl().getCallLogFilterType());
		
	
		//refresh the call list and the entry names after 10 seconds
		Handler handler = new Handler();
		// The mAdapter check covers a screen destroyed within the delay, since onDestroy sets the
		// field to null.
		Runnable r = new Runnable() {
		    public void run() {
		    	Log.e(LOG_TAG, "Runnable");
		    	getCallLogUICtrl().refreshCallList();
		    	if (mAdapter!=null){
		    		mAdapter.updateCommLogEntryNames();
		    	}
		    }
		};
		// A Handler made with no arguments is bound to the calling thread's Looper. The refresh
		// runs there once, 10000 ms (10 seconds) later, and each onStart posts another one.
		handler.postDelayed(r, 10000);
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The adapter's update thread is stopped before the reference is dropped, because nothing
		// else here keeps a handle to stop it later.
		mAdapter.stopCommLogUpdateThread();
		mAdapter = null;
		
		// Detaching both observers ends the callbacks that call into mAdapter, which is null from
		// the line above onward.
		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
    @Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// Under this Utils variant check the filter bar takes the ColorFilterBar colour, and the
		// nav bar colour otherwise. The list selection always uses ColorSelection.
		if (Utils.isRogersAny())
			addColorViewMapping(R.id.call_log_tab_screen_llFilter, null, ESetting.ColorFilterBar);
		else
			addColorViewMapping(R.id.call_log_tab_screen_llFilter, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.lvCL_list, null, ESetting.ColorSelection);	
	}
	
    @Override
	protected void recolorTabs() {
		super.recolorTabs();
		// These four ids are the filter tabs inside the filter bar, and ColoringHelper colours
		// them as one row.
		int[] ids = {R.id.call_log_tab_screen_btnFilterAll, R.id.call_log_tab_screen_btnFilterIn, R.id.call_log_tab_screen_btnFilterOut, R.id.call_log_tab_screen_btnFilterMissed};
		ViewGroup indicatorPanel =  (ViewGroup)getScreenLayout().findViewById(R.id.call_log_tab_screen_llFilter);
		ColoringHelper.colorTabsRow(ids, indicatorPanel);
	}

	@Override
	public void onClick(View v) {
        // Only the controller's filter changes here; the tab styling is left to
        // setupFilterButtons. Any other id is ignored.
        switch(v.getId()){
        case R.id.call_log_tab_screen_btnFilterAll:
        	getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eAll);
			break;
        case R.id.call_log_tab_screen_btnFilterIn:
        	getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eIn);
        	break;
        case R.id.call_log_tab_screen_btnFilterOut:
        	getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eOut);
        	break;
        case R.id.call_log_tab_screen_btnFilterMissed:
        	getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eMissed);
        	break;
        default:
        	break;
        }
	}

	/**
	 * Exactly one tab gets a pressed background and the rest get normal ones; the missed tab uses
	 * the right-edge drawables and the other three use left-edge ones. Each case also sends that
	 * filter's analytics event and redraws the list. For example, eIn presses the In tab, resets
	 * All, Out and Missed, and sends the In event. Since onCreate and onStart call this too, the
	 * event fires on those as well.
	 */
	private void setupFilterButtons(ECallLogFilterType filterType) {
		
		switch (filterType) {
			case eAll:
			    _screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
			    _screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			    sendAnalyticsReport(EAnalyticsEvent_AccessCallHistory_All);
				mAdapter.notifyDataSetChanged();
				break;
	
			case eIn:
			    _screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
			    _screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			    sendAnalyticsReport(EAnalyticsEvent_AccessCallHistory_In);
				mAdapter.notifyDataSetChanged();
				break;
	
			case eOut:
			    _screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
			    _screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			    sendAnalyticsReport(EAnalyticsEvent_AccessCallHistory_Out);
			    mAdapter.notifyDataSetChanged();
				break;
	
			case eMissed:
			    _screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
			    _screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_pressed);
			    sendAnalyticsReport(EAnalyticsEvent_AccessCallHistory_Missed);
			    mAdapter.notifyDataSetChanged();
				break;
	
			default:
				break;
		}

        // Recolouring runs after every case, default included, so the tab colours are reapplied
        // over the new backgrounds.
        recolorTabs();
	}

	@Override
	public void onLogListUpdated() {
		// Entry names are refreshed before the redraw so the rebuilt rows pick them up.
		mAdapter.updateCommLogEntryNames();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMissedCallListUpdated(int missedCallCount) {
	}
	
	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType filterType) {
		// Choosing all or missed marks every entry read; in and out leave the read state alone.
		if(filterType == ECallLogFilterType.eAll || filterType == ECallLogFilterType.eMissed){
			getCallLogUICtrl().markAllRead();
		}
		setupFilterButtons(filterType);
	}

	public void onNewContactAdded(ContactData newContact) {
		
	}

	@Override
	public void onContactsLoaded() {
		
	}

	@Override
	public void onContactDeleted() {
		
	}

	@Override
	public void onContactListChanged() {
		// Only a contact list change redraws the rows; the other contact callbacks do nothing.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCallLogCursorRefreshed()
	{
		mAdapter.notifyDataSetChanged();
	}

}
