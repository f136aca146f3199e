/*
 * Slides a search bar in and out above a list as the user scrolls: moving down the list hides it,
 * and moving back up shows it. It registers itself as both the list's callback and its scroll
 * listener. It drives the bar with two translate animations whose start and end callbacks keep the
 * bar's visibility and the animating flag in step. A show or hide request is dropped while an
 * animation is running, or when the bar already has the wanted visibility. Large scroll jumps also
 * ask the all-contacts screen to reload photos.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.ScrollCallback;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

/**
 * Takes a list and provides means to hide/show search control with animation
 *
 */
public class SearchControlHandler implements Animation.AnimationListener, AbsListView.OnScrollListener, ScrollCallback {
	/**
	 * Length in milliseconds of both slides.
	 */
	private final int ANIM_DURATION = 200;
	
	
	private ViewGroup searchView;
	private ObservableListView list;
	private Animation showAnimation, hideAnimation;
	/**
	 * True from onAnimationStart to onAnimationEnd. While it is set, show and hide requests are
	 * dropped, not queued.
	 */
	private boolean animating;
	private MainActivity mainActivity;
	/**
	 * First visible list position seen at the last onScroll. It starts at 0, so a first callback
	 * at position 0 does nothing.
	 */
	private int lastFirstVisibleIndex;
	
	
	public SearchControlHandler(ViewGroup searchView, ObservableListView list, MainActivity mainActivity) 
	{
		// Each null argument is logged on its own before the throw, so the log shows which one was
		// missing.
		if (searchView == null || list == null || mainActivity == null) 
		{
			if(searchView == null)
				Log.d("SearchControlHandler", "searchView is null");
			if(list == null)
				Log.d("SearchControlHandler", "list is null");
			if(mainActivity == null)
				Log.d("SearchControlHandler", "mainActivity is null");
			
			throw new IllegalArgumentException("All params must be non-null values!");
		}
		
		this.searchView = searchView;
		this.list = list;
		this.mainActivity = mainActivity;
		
		list.addCallback(this);
		// A list holds a single OnScrollListener, so setting another one later would stop onScroll
		// here.
		list.setOnScrollListener(this);
		
        // Show slides the bar down from one bar height above its place (Y fraction -1 to 0). Hide
        // does the reverse (0 to -1). X stays 0 in both.
        showAnimation = new TranslateAnimation( 
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
                
        showAnimation.setDuration(ANIM_DURATION);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimation.setAnimationListener(this);
        
        hideAnimation = new TranslateAnimation( 
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
                
        hideAnimation.setDuration(ANIM_DURATION);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setAnimationListener(this);
        
        // The bar is only shown at the start when the list already has items. showSearchBar also
        // requires the bar not to be VISIBLE, so a bar already visible in the layout is left as it
        // is.
        if(list.getAdapter() != null && list.getAdapter().getCount() > 0) {
        	showSearchBar();
        }
	}
	
	@Override
	public void onFingerDown() {
		// Touching the list hides the soft keyboard.
		mainActivity.forceHideKeyboard();
	}
	
	@Override
	public void onFingerUp() {
		
	}
	
	@Override
	public void onCancel() {
		// do nothing
	}
	
	@Override
	public void onScrollChanged(float scrollY) {
		// do nothing
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only acts when the first visible position changes. For example, going from 3 to 5 hides
		// the bar, and going from 5 to 2 shows it.
		if(lastFirstVisibleIndex != firstVisibleItem) {
			if(lastFirstVisibleIndex <= firstVisibleItem) {
				hideSearchBar();
			}
			else
				showSearchBar();
			
			// A jump of more than 10 positions in one callback, such as 0 to 15, marks the
			// contacts screen to reload photos. This happens only when the details container holds
			// the AllContacts screen.
			if(Math.abs(lastFirstVisibleIndex - firstVisibleItem) > 10) {
				BaseScreen lScreen = mainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
				if(lScreen != null && lScreen.getScreen() == EScreen.AllContacts) {
					((ContactScreen)lScreen).setReloadPhotos(true);
				}
			}
			
			// Stored after the checks, so the next callback compares against this position.
			lastFirstVisibleIndex = firstVisibleItem;
		}
	}



	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only logs the state; the bar is driven from onScroll.
		String lStateName = "Started scrolling";
		
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        	lStateName = "Stopped scrolling";
        }
		
		Log.i("SearchControlHandler", lStateName);		
	}
	
	/**
	 * Goes through the same guards, so nothing happens while an animation runs or when the bar
	 * already has the requested visibility.
	 */
	public void forceShowSearchBar(boolean show) {
		if(show) {
			showSearchBar();
		}
		else {
			hideSearchBar();		
		}
	}
	
	private void showSearchBar() {
		// Both animations are cancelled and reset before the chosen one starts, so it runs from
		// its first frame.
		if(nothingIsAnimating() && !isSearchVisible() && showAnimation != null) {
			hideAnimation.cancel();
			hideAnimation.reset();
			showAnimation.cancel();
			showAnimation.reset();
			
			searchView.startAnimation(showAnimation);
		}
	}
	
	private void hideSearchBar() {
		if(nothingIsAnimating() && isSearchVisible() && hideAnimation != null) {
			hideAnimation.cancel();
			hideAnimation.reset();
			showAnimation.cancel();
			showAnimation.reset();
			
			searchView.startAnimation(hideAnimation);
		}
	}
	
	private boolean isSearchVisible() {
		// This is the state that decides show or hide. It changes only in the animation callbacks:
		// VISIBLE at each start, GONE at the end of a hide.
		return searchView.getVisibility() == View.VISIBLE;
	}
	
	private boolean nothingIsAnimating() {
		return !animating;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
		
		// Set at the start of both animations, so the bar can be seen while it slides out too.
		searchView.setVisibility(View.VISIBLE);
		
		mainActivity.forceHideKeyboard();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		animating = false;
		
		if(animation == hideAnimation) {
			// GONE frees the bar's layout space, and turning off focus and clicks keeps the hidden
			// bar from taking input. The end of a show turns them back on.
			searchView.setVisibility(View.GONE);

			searchView.setFocusable(false);
			searchView.setClickable(false);
		}
		else if(animation == showAnimation) {
			searchView.setFocusable(true);
			searchView.setClickable(true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// do nothing
	}
}
