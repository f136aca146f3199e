/*
 * Keeps one current BaseScreen per EScreenContainer, builds screens by reflection and runs their
 * lifecycle calls in step with the activity's. The showScreen methods get or create the instance
 * at once but post the switch, start and refresh to a Handler, so the screen reaches its container
 * on a later pass of the handler's thread. Screens whose EScreen allows caching are kept per
 * container and screen id and are reused instead of destroyed. Each screen group has a back stack
 * that removeScreen pops. onActivityDestroyed saves the containers, back stacks and overlay
 * alignment, and onActivityCreated restores them.
 */
package com.lanvino.voip.ui.base;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.IBaseScreen.EScreenState;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class ScreenManager
{
	/**
	 * The screen now shown in each container; the activity lifecycle methods, menu handling and
	 * state saving all iterate this map.
	 */
	private EnumMap <EScreenContainer, BaseScreen> 	_screens;
	/**
	 * Instances of screens whose cacheScreenInstance() is true, keyed by container and screen;
	 * switchScreenInstance does not destroy these when they leave a container.
	 */
	private HashMap <ScreenCacheKey, BaseScreen> 	_screensCache;
	private EnumMap <EScreenContainer,ViewGroup>	_containerLayouts;
	private MainActivity							_mainActivity;
	/**
	 * Back stack of screen keys per group, created lazily by getScreenBackStack and saved and
	 * restored as one map.
	 */
	private EnumMap <EScreenGroup, ScreenBackStack> _screenBackStacks;
	/**
	 * Key of the screen a group last showed, written when that screen leaves a container or when
	 * state is restored.
	 */
	private EnumMap <EScreenGroup, ScreenStateStorage.ScreenKey> _screenPerGroup;
	private Handler 								_handler;
	/**
	 * Show runnables posted but not yet run; each one removes itself when it runs, so
	 * onActivityDestroyed can cancel whatever is left.
	 */
	private ArrayList<Runnable> 					mShowScreenRunnables;
	/**
	 * Overlay alignment values; in this class they are only saved and restored.
	 */
	private EAlignType 								mOverlayScreenAlignType;
	private int 									mOverlayScreenAlignControllResId;
	private boolean forceGoingBackToIdleScreen = false;
	
	/**
	 * Cache key for one screen type in one container; two keys are equal only when both the
	 * container ordinal and the screen id match.
	 */
	public static class ScreenCacheKey
	{
		private int mScreenContainerId;
		private int mScreenId;
		
		public ScreenCacheKey(EScreenContainer screenContainer, EScreen screen)
		{
			mScreenContainerId = screenContainer.ordinal();
			mScreenId = screen.getScreenID();
		}
		
		@Override
		public boolean equals(Object o)
		{
			boolean result = true;
			if(o != this)
			{
				if((o instanceof ScreenCacheKey) == false)
				{
					result = false;
				}
				else
				{
					ScreenCacheKey other = (ScreenCacheKey)o;
					
					if(other.mScreenContainerId != mScreenContainerId)
					{
						result = false;
					}else
					if(other.mScreenId != mScreenId)
					{
						result = false;
					}
				}
			}
			
			return(result);
		}
		
		@Override
		public int hashCode()
		{
			// Combines both ids, e.g. container ordinal 2 and screen id 5 give 2*31+5 = 67, since
			// Integer.hashCode returns the value itself.
			int hashCode = this.mScreenContainerId;
			hashCode = hashCode*31 + Integer.valueOf(this.mScreenId).hashCode();
			return hashCode;
		}
	}
	
	public ScreenManager(MainActivity mainActivity)
	{
		mShowScreenRunnables = new ArrayList<Runnable>();
		_screens = new EnumMap<EScreenContainer, BaseScreen>(EScreenContainer.class);
		_screensCache = new HashMap<ScreenCacheKey, BaseScreen>();
		_containerLayouts = new EnumMap<EScreenContainer, ViewGroup>(EScreenContainer.class);
		_screenBackStacks = new EnumMap<EScreenGroup, ScreenBackStack>(EScreenGroup.class);
		_screenPerGroup = new EnumMap <EScreenGroup, ScreenStateStorage.ScreenKey>(EScreenGroup.class);
		_mainActivity = mainActivity;
		_handler = new Handler();
	}
	
	public BaseScreen getScreen(EScreenContainer screenContainer) 
	{
		return _screens.get(screenContainer);
	}
	
	public boolean isScreenShowing(EScreenContainer screenContainer, EScreen type)
	{
		BaseScreen screenInstance = _screens.get(screenContainer);
		return screenInstance != null && screenInstance.getScreen() == type; 
	}

	//the "param screenInstanceId" is for when screen instance is created for the first time
	private BaseScreen getScreenInstance(EScreenContainer screenContainer, EScreen screen, Object [] screenInstanceId)
	{
		BaseScreen screenInstance;
	
		//check for cleaned instance - restore only if screen uses InstanceCache feature
		if(screen.cacheScreenInstance())
		{
			ScreenCacheKey key = new ScreenCacheKey(screenContainer, screen);
			screenInstance = _screensCache.get(key);
			
			if(screenInstance == null)
			{
				screenInstance = createScreenInstance(screen);
				
				//TODO: IDT if the screen should be created here!
				screenInstance.internalOnCreate(screenInstanceId);
				
				_screensCache.put(key, screenInstance);
			}
		}
		else
		{
			// Non-cached screens get a fresh instance and a fresh internalOnCreate on every
			// request.
			screenInstance = createScreenInstance(screen);
			//TODO: IDT if the screen should be created here!
			screenInstance.internalOnCreate(screenInstanceId);
		}
		return screenInstance;
	}
	
	private void switchScreenInstance(BaseScreen screenInstance, EScreenContainer screenContainer)
	{
		boolean addPreviousToBackStack = true;
		switchScreenInstance(screenInstance, screenContainer, addPreviousToBackStack);
	}
	
	//addPreviousToBackStack says if we should keep the previous screen in the backstack
	private void switchScreenInstance(BaseScreen screenInstance, EScreenContainer screenContainer, boolean addPreviousToBackStack)
	{
		//1. Clean old screen (if exists)
		IPhoneUIEvents.EPhoneUIState  currentPhoneState = _mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
		// While a call is active or ringing, a non-Phone screen put into the details container is
		// handed to the activity as the screen shown during the call.
		if( ( currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCall
			|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCallAdd
			|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCallKeypad
			|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCallVideo
			|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eQuickStartInCall
			|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eRinging )
			&&
			screenInstance.getScreenGroup() != EScreenGroup.Phone
			&& 
			screenContainer == EScreenContainer.DetailsScreen )
		{
			_mainActivity.setBaseScreenInCall(screenInstance);
		}
		
		BaseScreen oldScreen = _screens.get(screenContainer);
		if(oldScreen != null)
		{
			// The old screen is stopped only if it was started, so a screen switched out before
			// its start ran is not stopped twice.
			if(oldScreen.getScreenState() == EScreenState.Started)
			{
				oldScreen.internalOnStop();
			}
			
			// Cached screens keep their state, so they can be shown again without a new
			// internalOnCreate.
			if(!oldScreen.getScreen().cacheScreenInstance())
			{
				oldScreen.internalOnDestroy();
			}
			
			if(oldScreen.getScreenGroup() != null)
				_screenPerGroup.put(oldScreen.getScreenGroup(), oldScreen.getScreenKey());
			
			// The navigation tab follows the incoming screen's group; it is only updated when the
			// container already held a screen.
			setTab(screenInstance.getScreenGroup());
			
			// The old key is pushed only when both screens share a non-null group and the caller
			// asked for it. For example, leaving a contact list for a contact details screen in
			// the Contact group pushes the list, while going from Contact to CallLog pushes
			// nothing.
			if(	screenInstance.getScreenGroup() != null &&
				screenInstance.getScreenGroup().equals(oldScreen.getScreenGroup()) &&
				addPreviousToBackStack)
			{
				ScreenBackStack screenBackStack = getScreenBackStack(screenInstance.getScreenGroup());
				screenBackStack.push(oldScreen.getScreenKey());
			}
		}
		
		//2. Set new screen as current screen 
		_screens.put(screenContainer, screenInstance);
		

		//3. Insert new screen layout into container
		insertScreenLayoutIntoContainer(screenInstance, screenContainer);
	}
	
	private void setTab( EScreenGroup screenGroup )
	{
		// A null group returns before the switch and leaves the tab as it is; a group without a
		// case below also leaves it unchanged.
		NavigationScreen navScreen = (NavigationScreen) getScreen(EScreenContainer.NavigationScreen);
		if( screenGroup == null )
			return;
		switch( screenGroup )
		{
		case Phone:
			navScreen.setSelectedTab(ENavigation.Phone, false);
			break;
		case Contact:
			navScreen.setSelectedTab(ENavigation.Contacts, false);
			break;
		case CallLog:
			navScreen.setSelectedTab(ENavigation.CallLog, false);
			break;
		case Im:
			navScreen.setSelectedTab(ENavigation.Im, false);
			break;
		case Settings:
			navScreen.setSelectedTab(ENavigation.More, false);
			break;
		}
	}

	/**
	 * Switches synchronously but neither starts nor refreshes the screen;
	 * restoreScreenManagerState uses it, and onActivityStarted later starts screens still in the
	 * Created state.
	 */
	public BaseScreen createScreen(EScreenContainer screenContainer, ScreenKey screenKey)
	{
		EScreen screen = EScreen.getScreenByID(screenKey.getScreenClassId());		
		BaseScreen screenInstance = getScreenInstance(screenContainer, screen, screenKey.getScreenInstanceId().toArray());
		
		//add to the screen manager
		switchScreenInstance(screenInstance, screenContainer);
	
		return screenInstance;
	}

	public BaseScreen createScreen(EScreenContainer screenContainer, EScreen screen)
	{			
		BaseScreen screenInstance = getScreenInstance(screenContainer, screen, new Object[]{});
		
		//add to the screen manager
		switchScreenInstance(screenInstance, screenContainer);
	
		return screenInstance;
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, ScreenKey screenKey)
	{
		boolean addPreviousToBackStack = true;
		return showScreen(screenContainer, screenKey, addPreviousToBackStack);
	}
	
	/**
	 * The instance is got (and maybe created) now, but the returned screen is not yet in its
	 * container; the switch, start and refresh run when the Handler runs the posted runnable.
	 */
	public BaseScreen showScreen(final EScreenContainer screenContainer, final ScreenKey screenKey, final boolean addPreviousToBackStack)
	{
		EScreen screen = EScreen.getScreenByID(screenKey.getScreenClassId());
		
		final Object [] screenInstanceId = screenKey.getScreenInstanceId().toArray();
		
		final BaseScreen screenInstance = getScreenInstance(screenContainer, screen, screenInstanceId);
		
		//add to the screen manager
		mShowScreenRunnables.add(new Runnable()
		{
			@Override
			public void run()
			{
				// Removing itself first keeps the list limited to runnables that are still
				// pending.
				mShowScreenRunnables.remove(this);
				
				switchScreenInstance(screenInstance, screenContainer, addPreviousToBackStack);
				
				screenInstance.internalOnStart(screenInstanceId);
				screenInstance.internalOnRefresh(screenInstanceId);
		
				// Only the details container reports its screen class id to the UI controller.
				if(screenContainer == EScreenContainer.DetailsScreen)
				{
					_mainActivity.getUIController().setScreenClassId(screenKey.getScreenClassId());
				}
			}
		});
		
		// Posts the runnable just added, which is the last element of the list.
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size() - 1));
		
		return screenInstance;
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, EScreen screen)
	{
		return showScreen(screenContainer, new ScreenKey(screen.getScreenID()));
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, EScreen screen, boolean addPreviousToBackStack)
	{
		return showScreen(screenContainer, new ScreenKey(screen.getScreenID()), addPreviousToBackStack);
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, final BaseScreen screenInstance)
	{
		return showScreen(screenContainer, screenInstance, true);
	}
	
	/**
	 * Shows a caller-built instance. It runs internalOnCreate if the screen was never created or
	 * is not cacheable, and then stores a cacheable instance under its container key, replacing
	 * any earlier cached instance of that screen there.
	 */
	public BaseScreen showScreen(final EScreenContainer screenContainer, final BaseScreen screenInstance, final boolean addPreviousToBackStack)
	{
		//add to the screen manager
		mShowScreenRunnables.add(new Runnable()
		{
			@Override
			public void run()
			{
				mShowScreenRunnables.remove(this);
				
				if(screenInstance.getScreenState() == EScreenState.Unknown || !screenInstance.getScreen().cacheScreenInstance())
				{
					screenInstance.internalOnCreate(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				}
				
				switchScreenInstance(screenInstance, screenContainer, addPreviousToBackStack);
				
				//keep the instance in the cache so it can be reused
				if(screenInstance.getScreen().cacheScreenInstance())
				{
					ScreenCacheKey key = new ScreenCacheKey(screenContainer, screenInstance.getScreen());
					_screensCache.put(key, screenInstance);
				}
				
				screenInstance.internalOnStart(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				
				screenInstance.internalOnRefresh(screenInstance.getScreenKey().getScreenInstanceId().toArray());
		
				if(screenContainer == EScreenContainer.DetailsScreen)
				{
					_mainActivity.getUIController().setScreenClassId(screenInstance.getScreenKey().getScreenClassId());
				}
			}
		});
		
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size() - 1));
		
		return screenInstance;
	}
	
	public void onActivityCreated()
	{
		restoreScreenManagerState();
	}
	
	/**
	 * Starts and refreshes only screens that are Created or Stopped, so an already Started screen
	 * is not started twice.
	 */
	public void onActivityStarted()
	{
		for(Map.Entry <EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			if(screenInstance.getScreenState() == EScreenState.Created ||
					screenInstance.getScreenState() == EScreenState.Stopped)
			{
				ScreenKey screenKey = screenInstance.getScreenKey();
				screenInstance.internalOnStart(screenKey.getScreenInstanceId().toArray());
				screenInstance.internalOnRefresh(screenKey.getScreenInstanceId().toArray());
			}
		}
	}

	public void onActivityStopped()
	{
		for(Map.Entry <EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			if(screenInstance.getScreenState() == EScreenState.Started)
			{
				screenInstance.internalOnStop();
			}
		}
	}
	
	/**
	 * The order matters: pending show runnables are cancelled first so no switch happens after the
	 * save. State is saved while _screens still holds the current screens, and only then are
	 * screens destroyed.
	 */
	public void onActivityDestroyed()
	{
		for(Runnable runnable : mShowScreenRunnables)
		{
			_handler.removeCallbacks(runnable);
		}
		
		mShowScreenRunnables.clear();
		
		saveScreenManagerState();
		
		for(Map.Entry <EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			// Only Stopped screens are destroyed, which relies on onActivityStopped having run
			// before this.
			if(screenInstance.getScreenState() == EScreenState.Stopped)
			{
				screenInstance.internalOnDestroy();
			}
		}
		
		// Cached screens outside any container are destroyed the same way, again only if Stopped.
		for(Map.Entry <ScreenCacheKey, BaseScreen> entry : _screensCache.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			if(screenInstance.getScreenState() == EScreenState.Stopped)
			{
				screenInstance.internalOnDestroy();
			}
		}
	}
	
	/**
	 * Builds the screen through its public constructor taking a MainActivity. getConstructor
	 * throws NoSuchMethodException when there is none, so that case goes to the catch block and is
	 * rethrown wrapped in a RuntimeException. A null screen class yields null.
	 */
	private BaseScreen createScreenInstance(EScreen screen)
	{
		BaseScreen screenInstance;

		//create new instance of the screen
		Class<?> screenClass = screen.getScreenClass();
		
		try
		{
			if(screenClass != null)
			{
				//note: using only constructor with one parameter of type MainActivity
				Class<?>[] types = {MainActivity.class};
				Object []  values = {_mainActivity};
				Constructor<?> constructor = screenClass.getConstructor(types);
				
				if(constructor == null)
				{
					String errMsg = "createScreenInstance - Could not find constructor with single MainActivity parameter for class: " +
							screenClass.getCanonicalName();
					Log.e("ScreenManager", errMsg);
					throw new RuntimeException(errMsg);
				}
				else
				{
					screenInstance = (BaseScreen)constructor.newInstance(values); 
				}
			}
			else
			{
				screenInstance = null;
			}
		}
		catch(Exception e)
		{
			Log.e("ScreenManager", "createScreenInstance - Error while creating instance of the class:" + screenClass.getCanonicalName());
			throw new RuntimeException(e);
		}

		return screenInstance;
	}

	/**
	 * Clears the container first so it holds only the new screen's layout. When no container view
	 * is found, the screen is still recorded in _screens but no view is added.
	 */
	private void insertScreenLayoutIntoContainer(BaseScreen screen, EScreenContainer screenContainer) 
	{
		ViewGroup _groupContainer = getContainerLayout(screenContainer);
		if(_groupContainer != null)
		{
			_groupContainer.removeAllViews();
			
			//insert new screen layout into container
			_groupContainer.addView(screen.getScreenLayout(), android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}
	
	/**
	 * Everything is stored under the MainScreen key. Each container's screen key is stored under
	 * the container's enum name, and "LastScreenPerGroup" holds the group of the details screen.
	 */
	private void saveScreenManagerState()
	{
		ScreenKey screenKey = new ScreenKey(EScreen.MainScreen.getScreenID());
		ScreenState screenState = new ScreenState();
		
		//save current state of all containers - their content and state of screen instances
		for(Map.Entry <EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			screenState.setData(entry.getKey().name(), entry.getValue().getScreenKey());
		}
		
		BaseScreen screen = _screens.get(EScreenContainer.DetailsScreen); 
		if( screen != null )
        {
        	screenState.setData("LastScreenPerGroup", screen.getScreenGroup());
        }
		
		//save backstack
		screenState.setData("screenBackStacks", _screenBackStacks);
		
		//TODO: Move overlay to ScreenState
		screenState.setData("OverlayScreenAlignType", mOverlayScreenAlignType);
		screenState.setData("OverlayScreenAlignControllResId", mOverlayScreenAlignControllResId);
		
		_mainActivity.getUIController().saveScreenState(screenKey, screenState);
	}

	/**
	 * restoreScreenManagerState reads back what saveScreenManagerState wrote under the MainScreen
	 * key.
	 */
	private void restoreScreenManagerState()
	{
		ScreenKey key = new ScreenKey(EScreen.MainScreen.getScreenID()); 
		ScreenState screenState = _mainActivity.getUIController().restoreScreenState(key);
		
		if(screenState != null)
		{
			//TODO: Move to Screen State
			mOverlayScreenAlignType = (EAlignType)screenState.getData("OverlayScreenAlignType");
			mOverlayScreenAlignControllResId = (Integer)screenState.getData("OverlayScreenAlignControllResId");
			
			// Remember last viewed details screen for its group
			EScreenGroup screenGroup = (EScreenGroup) screenState.getData("LastScreenPerGroup");
            ScreenKey detailsScrKey = (ScreenKey) screenState.getData(EScreenContainer.DetailsScreen.name());
            // The details screen is not rebuilt here. Its saved key is only remembered as the last
            // screen of its group.
            if(screenGroup != null && detailsScrKey != null)
            	_screenPerGroup.put(screenGroup,detailsScrKey);
			
			//restore back stack
			if(screenState.getData("screenBackStacks") != null)
			{
				_screenBackStacks = (EnumMap<EScreenGroup, ScreenBackStack>)screenState.getData("screenBackStacks");
			}
			
			for(EScreenContainer screenContainerType : EScreenContainer.values())
			{
				// Skips the details container so only the other containers get their saved screens
				// recreated, in enum order.
				if(screenContainerType.ordinal() == EScreenContainer.DetailsScreen.ordinal())
				{
					continue;
				}
				
				ScreenKey screenKey = (ScreenKey)screenState.getData(screenContainerType.name());
				if(screenKey != null)
				{
					createScreen(screenContainerType, screenKey);
				}
			}
			
		}
		else
		{	//no saved state - start with the navigation screen
			// Without saved state, only the navigation screen is created.
			createScreen(EScreenContainer.NavigationScreen, EScreen.NavigationScreen);
		}
	}
	
	/**
	 * Checks _containerLayouts first, then looks the view up in the main activity layout by the
	 * container's resource id. An id of -1 means no such view exists and the result is null. A
	 * view found this way is not stored in the map.
	 */
	public ViewGroup getContainerLayout(EScreenContainer screenContainerType)
	{
		// if exists reuse the container, if not, check if the container is hard coded into the main activity layout
		ViewGroup result = _containerLayouts.get(screenContainerType);
		if(result == null)
		{
			// try to find the layout inside the main activity layout
			if(screenContainerType.getContainerResourceId() != -1)
			{
				result = (ViewGroup)_mainActivity.getMainLayout().findViewById(screenContainerType.getContainerResourceId());
			}
		}
		
		return result;
	}

	/**
	 * Every current screen gets to prepare the menu; the method returns false whatever the screens
	 * do.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		for(Map.Entry <EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			screenInstance.internalOnPrepareOptionsMenu(menu);
		}
		return false;
	}


	/**
	 * The item goes to every current screen, not just the first that handles it, and true is
	 * returned in all cases.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		for(Map.Entry <EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			screenInstance.internalOnOptionsItemSelected(item);
		}
		return true;
	}
	
	public BaseScreen removeScreen( EScreenContainer container )
	{
		boolean addPreviousToBackStack = false;
		return removeScreen( container, addPreviousToBackStack );
	}
	
	/**
	 * Goes back by popping the back stack of the current screen's group and showing the popped
	 * key. The default flag is false so the screen being left is not pushed back on. The result is
	 * null, and the current screen stays, when the container is empty, the group has no stack, or
	 * the stack is empty. Any screen returned is shown only once the Handler runs.
	 */
	public BaseScreen removeScreen( EScreenContainer container, boolean addPreviousToBackStack )
	{
		BaseScreen screen = null;
		
		if( getScreen(container) == null )
		{
			Log.e( "ScreenManager", "tried to remove screen from container " + container.name() + ", although there is no such there") ;
		}
		else
		{
			ScreenBackStack backstack = _screenBackStacks.get( getScreen(container).getScreenGroup() );
			if( backstack != null )
			{
				ScreenKey screenKey = backstack.pop();
				if( screenKey != null )
					screen = showScreen( container, screenKey, addPreviousToBackStack);
			}
		}
		return screen;
	}
	
	/**
	 * Discards the top key of the group's stack. The stack is created if absent, so an unknown or
	 * empty group gives false.
	 */
	public boolean removeFromBackStack( EScreenGroup type )
	{
		ScreenKey screen = getScreenBackStack( type ).pop();
		return screen != null;	
	}
	
	/**
	 * Creates and registers an empty stack on first use, so callers never get null.
	 */
	public ScreenBackStack getScreenBackStack( EScreenGroup type )
	{
		ScreenBackStack backStack = _screenBackStacks.get( type );
		if( backStack == null )
		{
			backStack = new ScreenBackStack();
			_screenBackStacks.put( type, backStack );
		}
		
		return backStack;
	}
	
	/**
	 * Null until a screen of that group has left a container or was restored as the last details
	 * screen.
	 */
	public ScreenKey getScreenPerGroup( EScreenGroup type )
	{
		return _screenPerGroup.get( type );
	}
	
	/**
	 * The flag is only stored and returned here.
	 */
	public boolean getForceGoingBackToIdleScreen()
	{
		return forceGoingBackToIdleScreen;
	}
	
	public void setForceGoingBackToIdleScreen(boolean forceGoingBackToIdleScreen)
	{
		this.forceGoingBackToIdleScreen = forceGoingBackToIdleScreen;
	}

	/**
	 * The overlay screen gets the key first. When an overlay exists, its answer is returned even
	 * if false, and the details screen is asked only when there is no overlay.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean isHandled = false;

		BaseScreen screen = getScreen(EScreenContainer.OverlayScreen);
		if (screen != null)
		{
			isHandled = screen.onKeyDown(keyCode, event);
		}
		else
		{
			BaseScreen detailsScreen = getScreen(EScreenContainer.DetailsScreen);
			if (detailsScreen != null)
			{
				isHandled = detailsScreen.onKeyDown(keyCode, event);				
			}
		}
		
		return isHandled;
	}
}
