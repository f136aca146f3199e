package com.lanvino.voip.ui.customcontrols.navigation;

import java.util.List;

/**
 * Data behind the navigation bar: its tabs, and what a tab selection does.
 */
public interface INavigationControlDataModel {

	/**
	 * The tabs in bar order, hidden ones included; the bar skips tabs that are not visible.
	 */
	public List<INavigationDescriptor> getTabDescriptors();

	/**
	 * Called by the bar when a tab is selected; shows the tab's screen.
	 */
	public void onTabSelected(INavigationDescriptor tab);

	/**
	 * The observer is told of tab and selection changes.
	 */
	public void attachDataModelObserver(INavigationControlDataModelObserver observer);
}
