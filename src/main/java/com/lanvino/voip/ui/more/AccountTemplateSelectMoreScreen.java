/*
 * Settings screen that lists account templates using the shared more-main layout. The constructor
 * binds a list adapter that also handles item clicks, retitles the header to account types and
 * hides the logout button. On create and refresh the adapter resyncs with its data. While the
 * screen is started, the navigation screen and media route button are hidden; onStop shows
 * navigation again.
 */
package com.lanvino.voip.ui.more;

import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.facebook.android.R;

public class AccountTemplateSelectMoreScreen extends MoreBaseScreen {
	private static final String LOG_TAG = "AccountTemplateSelectMoreScreen";

	private ListView mListView;
	private AccountTemplateSelectMoreScreenListAdapter mMoreScreenListAdapter;
	
	public AccountTemplateSelectMoreScreen(MainActivity mainActivity) {
		super(mainActivity);

		/* find views */
		mListView = (ListView) getScreenLayout().findViewById(R.id.lvMainMore);
		// The adapter receives this screen as pScreen; it is synced once here so the list has rows
		// before the first display.
		mMoreScreenListAdapter = new AccountTemplateSelectMoreScreenListAdapter(mainActivity, this/* pScreen */);

		mMoreScreenListAdapter.synchronizeViewWithData();
		// The adapter doubles as the item-click listener, so row taps are handled with its own row
		// data.
		mListView.setOnItemClickListener(mMoreScreenListAdapter);
		mListView.setAdapter(mMoreScreenListAdapter);
		
		TextView tvHeading = (TextView) getScreenLayout().findViewById(R.id.tvHeader_MoreMainScreen);
		tvHeading.setText(LocalString.getStr(R.string.tAccountTypes));
		
		(getScreenLayout().findViewById(R.id.tvLogoutButton_MainMoreScreen)).setVisibility(View.GONE);
	}
	

	@Override
	protected int getLayoutResourceId() {
		return R.layout.more_main_screen;
	}


	@Override
	public EScreen getScreen() {
		return EScreen.AccountTemplateSelectMoreScreen;
	}


	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}


	@Override
	protected void onCreate() {
		Log.d(LOG_TAG, "AccountTemplateSelectMoreScreen::showScreen()");
		mMoreScreenListAdapter.synchronizeViewWithData();
		// Resyncing and notifying before super.onCreate makes the ListView redraw with current
		// templates each time the screen is created.
		mMoreScreenListAdapter.notifyDataSetChanged();
		super.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		
		MediaRouteButton mMediaRouteButton = (MediaRouteButton)getScreenLayout().findViewById(R.id.media_route_button);
		// The null check allows layouts that have no media route button.
		if(mMediaRouteButton != null) {
			mMediaRouteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onRefresh() {
		mMoreScreenListAdapter.synchronizeViewWithData();
		super.onRefresh();
	}


	/**
	 * No state is saved or restored; the list is rebuilt from the adapter's data on create and
	 * refresh.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState pRet) {
	}


	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState pState) {
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// The header background uses the nav-bar color, its title uses the same color in inverse
		// mode, and the list uses the selection color.
		addColorViewMapping(R.id.rlHeader_MoreMainScreen, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.tvHeader_MoreMainScreen, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.lvMainMore, null, ESetting.ColorSelection);
	}
}
