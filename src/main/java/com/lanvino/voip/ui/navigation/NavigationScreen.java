/*
 * Builds the tab bar from descriptors it creates and hands to NavigationScreenDataModel, then
 * follows the model as its observer. A click passes the tab's ENavigation to the model;
 * onSelectedTabChanged here moves the highlight and, when asked, hands the tab back to the model's
 * onTabSelected to show its screen. Badge and image changes arrive through onTabDescriptorChanged
 * and refresh just that tab's view. Views are kept per descriptor, so hidden tabs have none and
 * their updates are ignored.
 */
package com.lanvino.voip.ui.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.customcontrols.navigation.INavigationDescriptor;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The navigation bar (the tabs Phone, Contacts, Call log, IM and More), shown in the navigation
 * container of the main activity. The tabs and what a selection shows live in
 * NavigationScreenDataModel; this screen draws them and hands clicks to it.
 */
public class NavigationScreen extends BaseScreen implements INavigationControlDataModelObserver, View.OnClickListener {

	private NavigationScreenDataModel mDataModel;
	private LinearLayout mTabsLayout;
	/**
	 * Maps each visible tab's descriptor to its inflated view; hidden tabs get no entry.
	 */
	private HashMap<INavigationDescriptor, View> mTabViews = new HashMap<INavigationDescriptor, View>();

	public NavigationScreen(MainActivity mainActivity) {
		super(mainActivity);
		mTabsLayout = (LinearLayout) getScreenLayout().findViewById(R.id.navigation_tabs);

		// The order matters: createTabs uses mDataModel to build its inner TabDescriptor objects,
		// so the model must exist first, and buildTabViews reads the tabs back from it.
		mDataModel = new NavigationScreenDataModel(mainActivity);
		mDataModel.setTabs(createTabs());
		mDataModel.attachDataModelObserver(this);
		buildTabViews();
	}

	private ArrayList<INavigationDescriptor> createTabs() {
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// As the widget shows it: IM is a purchasable feature, and needs IM presence or SMS on.
		boolean imVisible = settings.checkAppFeature(ESetting.FeatureImps)
				&& (settings.getBool(ESetting.ImPresence) || settings.getBool(ESetting.Sms));

		ArrayList<INavigationDescriptor> tabs = new ArrayList<INavigationDescriptor>();
		// TabDescriptor is an inner class of the model, hence the mDataModel.new form; each tab
		// pairs its ENavigation with an icon resource array, the screen to show and its
		// visibility.
		tabs.add(mDataModel.new TabDescriptor(ENavigation.Phone, new int[] { R.drawable.ic_tab_phone },
				EScreen.IdlePhoneScreen, true));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.Contacts, new int[] { R.drawable.ic_tab_contacts },
				EScreen.AllContacts, true));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.CallLog, new int[] { R.drawable.ic_tab_calllog },
				EScreen.CommLogMainScreen, true));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.Im, new int[] { R.drawable.ic_tab_im },
				EScreen.ImSessionScreen, imVisible));
		tabs.add(mDataModel.new TabDescriptor(ENavigation.More, new int[] { R.drawable.ic_tab_more },
				EScreen.MainMoreScreen, true));
		return tabs;
	}

	private static int getTabLabel(ENavigation tab) {
		switch (tab) {
		case Phone:
			return R.string.tNavigationPhone;
		case Contacts:
			return R.string.tNavigationContacts;
		case CallLog:
			return R.string.tNavigationCallLog;
		case Im:
			return R.string.tNavigationIm;
		// More is the default, so any value not listed above gets its label.
		default:
			return R.string.tNavigationMore;
		}
	}

	private void buildTabViews() {
		// Clears both the views and the map first, so calling it again rebuilds the bar instead of
		// adding duplicates.
		mTabsLayout.removeAllViews();
		mTabViews.clear();
		LayoutInflater inflater = LayoutInflater.from(getMainActivity());
		for (INavigationDescriptor desc : mDataModel.getTabDescriptors()) {
			if (!desc.isVisible())
				continue;
			// The label comes from the ENavigation, which needs the cast to the model's
			// TabDescriptor; every descriptor here comes from createTabs.
			View tabView = inflater.inflate(R.layout.navigation_tab, mTabsLayout, false);
			((TextView) tabView.findViewById(R.id.navigation_tab_label))
					.setText(getTabLabel(((NavigationScreenDataModel.TabDescriptor) desc).getTab()));
			// The tag lets onClick find which tab was pressed.
			tabView.setTag(desc);
			tabView.setOnClickListener(this);
			// Width 0 with weight 1 gives every visible tab an equal share of the bar; with the IM
			// tab hidden each of the four takes a quarter.
			mTabsLayout.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			mTabViews.put(desc, tabView);
			updateTabView(desc);
		}
	}

	private void updateTabView(INavigationDescriptor desc) {
		View tabView = mTabViews.get(desc);
		// Descriptors without a view, such as hidden tabs, are ignored.
		if (tabView == null)
			return;
		ImageView icon = (ImageView) tabView.findViewById(R.id.navigation_tab_icon);
		icon.setImageDrawable(desc.getIcon());

		TextView badge = (TextView) tabView.findViewById(R.id.navigation_tab_notification);
		badge.setText(desc.getNotification());
		// A null badge hides the badge view; an empty string would still show it.
		badge.setVisibility(desc.getNotification() == null ? View.GONE : View.VISIBLE);

		for (Map.Entry<Integer, Integer> custom : desc.getCustomViews().entrySet()) {
			View view = tabView.findViewById(custom.getKey());
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(custom.getValue());
				// A resource value of 0 hides the image; a key naming anything but an ImageView
				// inside the tab is skipped.
				view.setVisibility(custom.getValue() == 0 ? View.GONE : View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		NavigationScreenDataModel.TabDescriptor desc = (NavigationScreenDataModel.TabDescriptor) v.getTag();
		mDataModel.setSelectedTab(desc.getTab());
	}

	@Override
	public void onTabDescriptorChanged(INavigationDescriptor tab) {
		updateTabView(tab);
	}

	@Override
	public void onSelectedTabChanged(INavigationDescriptor tab, boolean triggerShowScreen) {
		for (Map.Entry<INavigationDescriptor, View> entry : mTabViews.entrySet())
			entry.getValue().setSelected(entry.getKey() == tab);
		if (triggerShowScreen && tab != null)
			mDataModel.onTabSelected(tab);
	}

	public void setSelectedTab(ENavigation tab) {
		mDataModel.setSelectedTab(tab);
	}

	/**
	 * With triggerShowScreen false only the highlight moves; the screen is not shown.
	 */
	public void setSelectedTab(ENavigation tab, boolean triggerShowScreen) {
		mDataModel.setSelectedTab(tab, triggerShowScreen);
	}

	public void hideNavigationScreen() {
		setNavigationVisibility(View.GONE);
	}

	public void showNavigationScreen() {
		setNavigationVisibility(View.VISIBLE);
	}

	public boolean isNavigationScreenHidden() {
		// Any state but VISIBLE, INVISIBLE included, counts as hidden.
		return getScreenLayout().getVisibility() != View.VISIBLE;
	}

	private void setNavigationVisibility(int visibility) {
		getScreenLayout().setVisibility(visibility);
		// When the screen manager has no container for the bar, only the layout changes.
		ViewGroup container = getMainActivity().getScreenManager().getContainerLayout(EScreenContainer.NavigationScreen);
		if (container != null)
			container.setVisibility(visibility);
	}

	/**
	 * Shows the number of unread messages as the badge of the IM tab (none for 0).
	 */
	public void updateNotificationInIMTab(int numberOfUnreadMessages) {
		NavigationScreenDataModel.TabDescriptor tab = mDataModel.getTabDescriptor(ENavigation.Im);
		if (tab != null)
			tab.setNotification(numberOfUnreadMessages > 0 ? String.valueOf(numberOfUnreadMessages) : null);
	}

	/**
	 * Shows the user's own presence status on the IM tab.
	 */
	public void updateNotificationInIMTab(Presence presence) {
		NavigationScreenDataModel.TabDescriptor tab = mDataModel.getTabDescriptor(ENavigation.Im);
		// Nothing changes without an IM tab or a status.
		if (tab == null || presence == null || presence.getStatus() == null)
			return;
		// The status's icon goes into the IM tab's custom views under the presence view id, where
		// updateTabView sets it.
		tab.getCustomViews().put(R.id.navigation_tab_presence, presence.getStatus().getIconResourceId());
		// Setting the same badge again tells the bar that the tab changed.
		tab.setNotification(tab.getNotification());
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// Colours the tab strip with the tab bar colour setting.
		addColorViewMapping(R.id.navigation_tabs, null, ESetting.ColorTabBar);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.navigation_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.NavigationScreen;
	}

	/**
	 * The bar belongs to no screen group, so it never goes on a back stack.
	 */
	@Override
	public EScreenGroup getScreenGroup() {
		return null;
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState savedState) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}
}
