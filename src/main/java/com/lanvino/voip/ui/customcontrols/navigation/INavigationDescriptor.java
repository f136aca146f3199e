package com.lanvino.voip.ui.customcontrols.navigation;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * One tab of the navigation bar as the bar shows it.
 */
public interface INavigationDescriptor {

	public Drawable getIcon();

	/**
	 * Text of the tab's badge (for example an unread count), or null for no badge.
	 */
	public String getNotification();

	/**
	 * Extra images of the tab: view id inside the tab to the drawable resource it shows.
	 */
	public HashMap<Integer, Integer> getCustomViews();

	/**
	 * Read when the bar builds its views; a tab that is not visible gets no view.
	 */
	public boolean isVisible();
}
