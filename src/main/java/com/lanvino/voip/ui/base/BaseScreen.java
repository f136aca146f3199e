/*
 * Base for the app's screens: each screen inflates its own layout when it is constructed, then the
 * internalOn* methods drive it through a fixed state machine. Each of those methods checks the
 * current EScreenState, calls the matching protected hook for the subclass and advances the state.
 * The allowed order is create, start, any number of refreshes, stop, then either start again or
 * destroy; a call out of order throws RuntimeException. Saved state is restored after create and
 * saved before destroy, keyed by screen id plus instance arguments, and the colour mapping is
 * rebuilt and applied on every start.
 */
package com.lanvino.voip.ui.base;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.annotations.AnnotationParser;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.phone.AddCallPhoneScreen;
import com.lanvino.voip.ui.phone.IdlePhoneScreen;

import java.util.ArrayList;

public abstract class BaseScreen implements IBaseScreen {
	public static final String LOG_TAG = "BaseScreen";
	
	private MainActivity _mainActivity;
	private ViewGroup _screenLayout;	
	
	/**
	 * Null until the first start and rebuilt on each start, so addColorViewMapping works only from
	 * mapColoringViews or later.
	 */
	private ArrayList<ColoringData> mColorMap;
    private EScreenState mScreenState = EScreenState.Unknown;
    /**
     * Keys passed with the last lifecycle call; together with the screen id they form the
     * ScreenKey used for saved state.
     */
    private ArrayList<Object> mScreenInstanceId;

	public BaseScreen(MainActivity mainActivity) {
		_mainActivity = mainActivity;
		Log.d(LOG_TAG, "BaseScreen: " + (_mainActivity != null));
		// getLayoutResourceId is called from this constructor, before a subclass's own field
		// initialisers run, so overrides must return a constant and not read subclass fields.
		_screenLayout = (ViewGroup) View.inflate(_mainActivity, getLayoutResourceId(), null);
		// With no arguments the instance id starts as an empty list, so getScreenKey works before
		// internalOnCreate.
		setScreenInstanceId();
		AnnotationParser.parse(this, _screenLayout, false);
	}

	public EScreenState getScreenState() {
		return mScreenState;
	}
	
    protected void recolorScreen() {    	
        ColoringHelper.colorViews(getScreenLayout(), mColorMap);
	}
    
    protected void mapColoringViews(){
    }
    
    protected void recolorDialer() {    	
    }
    protected void recolorTabs() {    	
    }

    protected void addColorViewMapping(int id, ESetting fg, ESetting bg) {
        addColorViewMapping(id, fg, bg, ColoringHelper.EColoringMode.Simple);
    }
    
    protected void addColorViewMapping(int id, ESetting fg, ESetting bg, ColoringHelper.EColoringMode colorMode) {
        mColorMap.add(new ColoringData(id, fg, bg, colorMode, true));
    }
	
	protected abstract int getLayoutResourceId();

	public abstract EScreen getScreen();
	public abstract EScreenGroup getScreenGroup();
	
	public ViewGroup getScreenLayout() {
		return _screenLayout;
	}

	public ScreenStateStorage.ScreenKey getScreenKey() {
		// The list of instance keys becomes an Object array, so two screens of the same EScreen
		// with different arguments get different keys.
		return new ScreenStateStorage.ScreenKey(getScreen().getScreenID(), mScreenInstanceId.toArray());
	}
	
	public MainActivity getMainActivity() {
		if(_mainActivity == null){
			Log.d(LOG_TAG, "_mainActivity null");
		}
		return _mainActivity;
	}
	
	public void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents aEvent) {
		
		if (getMainActivity() != null && getMainActivity().getUIController() != null 
				&& getMainActivity().getUIController().getAnalyticsUICBase() != null ) {
			getMainActivity().getUIController().getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(aEvent);
		}
	}

    void internalOnCreate(Object... screenInstanceId) {
		if (mScreenState != EScreenState.Unknown) {
			throw new RuntimeException("internalOnCreate - invalid screen state: " + mScreenState.name());
        }
        
        // The id is set before onCreate so that the restore that follows looks up state under the
        // keys passed to this call.
        setScreenInstanceId(screenInstanceId);
        onCreate();
        mScreenState = EScreenState.Created;
        // Restore runs after the state becomes Created, so onRestoreScreenState sees a created
        // screen.
        internalOnRestoreScreenState();
    }

    protected void onCreate() {
    }

    void internalOnStart(Object... screenInstanceId) {
        if (mScreenState != EScreenState.Created && mScreenState != EScreenState.Stopped) {
            throw new RuntimeException("internalOnStart - invalid screen state: " + mScreenState.name());
        }
        
        setScreenInstanceId(screenInstanceId);
        onStart();
        // A fresh list on each start drops the mappings from an earlier start, so a restarted
        // screen does not add each mapping twice.
        mColorMap = new ArrayList<ColoringData>();
        mapColoringViews();
        // Only these two phone screens get the dialer recoloured; tabs and mapped views are
        // recoloured for every screen.
        if (this instanceof IdlePhoneScreen || this instanceof AddCallPhoneScreen){
            recolorDialer();
        }
        recolorTabs();
        recolorScreen();
        mScreenState = EScreenState.Started;
    }

    protected void onStart() {
    }

    void internalOnRefresh(Object... screenInstanceId) {
        if (mScreenState != EScreenState.Started) {
            throw new RuntimeException("internalOnRefresh - invalid screen state: " + mScreenState.name());
        }
        
        setScreenInstanceId(screenInstanceId);
        onRefresh();
    }

    protected void onRefresh() {
    }

    void internalOnStop() {
        if (mScreenState != EScreenState.Started) {
            throw new RuntimeException("internalOnStop - invalid screen state: " + mScreenState.name());
        }
        onStop();
        mScreenState = EScreenState.Stopped;
    }

    protected void onStop() {
        // Subclasses that override onStop should call this to keep the keyboard hidden when the
        // screen stops.
        getMainActivity().forceHideKeyboard();
    }

    void internalOnDestroy() {
        if (mScreenState != EScreenState.Stopped) {
            throw new RuntimeException("internalOnDestroy - invalid screen state: " + mScreenState.name());
        }
        // Saving comes first because it reads _mainActivity, which is cleared two steps later;
        // after destroy, getMainActivity returns null.
        internalOnSaveScreenState();
        onDestroy();
        _mainActivity = null;
        Log.d(LOG_TAG, "Destroyed");
        mScreenState = EScreenState.Destroyed;
    }

    protected void onDestroy() {
    }
    
    boolean internalOnPrepareOptionsMenu(Menu menu) {
        return onPrepareOptionsMenu(menu);
    }

    boolean internalOnOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
	    
    
    /**
     * Called when the options menu is prepared for this screen.
     * 
     * Here you can modify  menu items' 
     * title, visibility, enabled state, etc.
     * 
     * @param menu
     *            options menu, as created by the activity.
     * @return boolean whether the screen needs the menu.
     *         By default, we return true, so the screen
     *         doesn't have to override this method.
     */
    protected boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * Called when an options menu item is selected while this screen is shown.
     * 
     * @param item
     *            selected item from the options menu.
     * @return boolean whether an action was actually performed.
     *         By default, we return true, so the screen
     *         doesn't have to override this method.
     */
    protected boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {    	
        // By default the screen does not consume key presses.
        return false;
    }

    /**
     * Sets the keys that, together with the screen id, identify this screen instance
     * for saving and restoring its state.
     * @param screenInstanceId Keys that identify the instance,
     *                         such as screen's argument values. Keys are being copied.
     */
    private void setScreenInstanceId(Object... screenInstanceId) {
		mScreenInstanceId = new ArrayList<Object>();
        for (Object obj : screenInstanceId)
            mScreenInstanceId.add(obj);
    }

	private void internalOnSaveScreenState() {
		ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
		onSaveScreenState(state);
		// An empty state is not passed to the UI controller, so screens that save nothing leave
		// the store unchanged.
		if(!state.isEmpty())
			_mainActivity.getUIController().saveScreenState(getScreenKey(), state);
	}

	protected abstract void onRestoreScreenState(ScreenStateStorage.ScreenState savedState);
	protected abstract void onSaveScreenState(ScreenStateStorage.ScreenState state);

	private void internalOnRestoreScreenState() {
		ScreenStateStorage.ScreenState state = _mainActivity.getUIController().restoreScreenState(getScreenKey());
		onRestoreScreenState(state);
	}
}
