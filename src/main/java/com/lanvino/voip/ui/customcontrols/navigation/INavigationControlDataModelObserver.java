package com.lanvino.voip.ui.customcontrols.navigation;

/**
 * The navigation bar, told by its data model what to show.
 */
public interface INavigationControlDataModelObserver {

	/**
	 * The tab's icon, badge or extra images changed.
	 */
	public void onTabDescriptorChanged(INavigationDescriptor tab);

	/**
	 * The selected tab changed; with triggerShowScreen the bar hands the selection back to the
	 * data model (onTabSelected) so that the tab's screen is shown, without it only the
	 * highlight follows.
	 */
	public void onSelectedTabChanged(INavigationDescriptor tab, boolean triggerShowScreen);
}
