/*
 * Gives the UI layer one object for reading and writing settings by delegating every value getter
 * and setter to the settings controller's actions. It also relays settings changes, account
 * template events and ITSP results to UI observers. The constructor obtains the settings real
 * controller from the main controller and attaches itself to its observable. It then builds the
 * shared static GUI key map and hands it to the controller. UI observers are sorted into three
 * separate lists by the observer interfaces they implement, and each event kind is sent only to
 * its own list. Shutdown detaches from the real controller unless that controller already reported
 * shutting down and its reference was cleared.
 */
package com.lanvino.voip.uicontroller.settings;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.SettingsObservableDelegate;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the UI controller and its own action interface, so getUICtrlEvents hands callers
 * this instance.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState> implements
		ISettingsObserver,
		IAccountTemplatesObserver,
		IItspObserver,
		IUIBaseType.Settings,
		ISettingsUiCtrlActions
{

	/**
	 * Main real controller, used in the constructor to reach the settings real controller; cleared
	 * in onRCShuttingDown.
	 */
	private IRealCtrlBase<IControllerObserver, IController>	mCtrl;

	/**
	 * Supplies the Context for the GUI key map; cleared when the UI controller shuts down.
	 */
	private IUIController									mUiCtrl;

	/**
	 * Action interface that nearly every public method here delegates to; obtained once in the
	 * constructor and never reassigned afterwards.
	 */
	private ISettingsCtrlActions							mSettingsCtrl;

	/**
	 * Static so getGuiKeyMapStatic can serve code that holds no instance; it stays null until the
	 * first instance is constructed.
	 */
	private static IGuiKeyMap								sGuiKeyMap;
	
	/**
	 * Real controller whose observable this instance is attached to; it is kept so the same
	 * observable can be detached at shutdown.
	 */
	private IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> mSettingsRealCtrl;

	public static IGuiKeyMap getGuiKeyMapStatic()
	{
		return sGuiKeyMap;
	}
	
	/**
	 * The order matters: the settings real controller must be fetched before attaching and before
	 * taking its events. The key map must exist before initializeGuiKeys receives it. ctrl is
	 * dereferenced immediately, so it must not be null.
	 */
	public SettingsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl)
	{
		mState = ESettingsUiCtrlState.eDefault;

		mCtrl = ctrl;
		mUiCtrl = uiCtrl;

		mSettingsRealCtrl = mCtrl.getEvents().getSettingsCtrl();
		mSettingsRealCtrl.getObservable().attachObserver(this);
		mSettingsCtrl = mSettingsRealCtrl.getEvents();

		// Every new instance replaces the static map, so the most recently constructed instance
		// determines what getGuiKeyMapStatic returns.
		sGuiKeyMap = new GuiKeyMap(mUiCtrl.getContext());
		mSettingsCtrl.initializeGuiKeys(sGuiKeyMap);
	}

	@Override
	public ISettingsUiCtrlActions getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		// The reference is null when onRCShuttingDown ran first, and in that case detaching is
		// skipped.
		if (mSettingsRealCtrl != null)
		{
			mSettingsRealCtrl.getObservable().detachObserver(this);
		}
		mUiCtrl = null;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
	{
		// Only the two real-controller references are dropped; mSettingsCtrl keeps the actions
		// object obtained at construction.
		mCtrl = null;
		mSettingsRealCtrl = null;
	}

	/**
	 * Each getter and setter from here on returns or stores exactly what the settings controller
	 * does, with no caching or conversion.
	 */
	@Override
	public ESetting[] getSettingsByGroup(ESettingGroup group)
	{
		return mSettingsCtrl.getSettingsByGroup(group);
	}

	@Override
	public String getStr(ESetting setting)
	{
		return mSettingsCtrl.getStr(setting);
	}

	@Override
	public int getInt(ESetting setting)
	{
		return mSettingsCtrl.getInt(setting);
	}
	
	@Override
	public long getLong(ESetting setting)
	{
		return mSettingsCtrl.getLong(setting);
	}	

	@Override
	public float getFloat(ESetting setting)
	{
		return mSettingsCtrl.getFloat(setting);
	}

	@Override
	public boolean getBool(ESetting setting)
	{
		return mSettingsCtrl.getBool(setting);
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType)
	{
		return mSettingsCtrl.getEnum(setting, enumType);
	}

	@Override
	public <T> List<T> getList(ESetting setting, Type listElementType)
	{
		return mSettingsCtrl.getList(setting, listElementType);
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType)
	{
		return mSettingsCtrl.getMap(setting, keyType, valueType);
	}

	@Override
	public SettingValue getSettingValue(ESetting setting)
	{
		return mSettingsCtrl.getSettingValue(setting);
	}

	@Override
	public void set(ESetting setting, String value)
	{
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, Boolean value)
	{
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, int value)
	{
		mSettingsCtrl.set(setting, value);
	}
	
	@Override
	public void set(ESetting setting, long value)
	{
		mSettingsCtrl.set(setting, value);
	}
	

	@Override
	public void set(ESetting setting, Variant value)
	{
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public <T extends Enum<?>> void set(ESetting setting, T value)
	{
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public <T> void set(ESetting setting, List<T> value)
	{
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, SettingValue value)
	{
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public <K, V> void set(ESetting setting, Map<K, V> value)
	{
		mSettingsCtrl.set(setting, value);
	}

	/**
	 * The transaction object comes straight from the settings controller, so its commit behavior
	 * is defined there.
	 */
	@Override
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction()
	{
		return mSettingsCtrl.startUpdateTransaction();
	}

	@Override
	public IGuiKeyMap getGuiKeyMap()
	{
		return sGuiKeyMap;
	}

	@Override
	public EGuiVisibility getGuiVisibility(String guiKeyName)
	{
		// Reads the whole GuiVisibilities map on each call and looks the name up in it; a name
		// with no entry yields null from Map.get.
		Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		return visibilities.get(guiKeyName);
	}

	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey)
	{
		// Resolves by the key's name, so two keys with equal names share one stored visibility.
		return getGuiVisibility(guiKey.getName());
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getGuiVisibilities()
	{
		Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		// The setting stores string keys, and the helper maps them back to IGuiKey objects through
		// the shared key map.
		return VisibilitiesHelper.toKeyMap(getGuiKeyMap(), visibilities);
	}

	@Override
	public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> map)
	{

		// Merges rather than replaces: the current visibilities are loaded and the given entries
		// are overlaid, so keys absent from the argument keep their stored values. For example,
		// stored {A: x, B: y} plus argument {B: z} becomes {A: x, B: z}.
		Map<IGuiKey, EGuiVisibility> visibilities = getGuiVisibilities();
		for (Map.Entry<IGuiKey, EGuiVisibility> entry : map.entrySet())
		{
			visibilities.put(entry.getKey(), entry.getValue());
		}

		// The merged map goes back to string keys so that it matches the form the setting is read
		// in, and it is then written as one value through set.
		Map<String, EGuiVisibility> result = VisibilitiesHelper.toStringMap(visibilities);
		set(ESetting.GuiVisibilities, result);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings)
	{
		// Controller callbacks from here down are only re-dispatched through the fire methods to
		// the matching UI observer list.
		fireOnSettingsChanged(changedSettings);
	}

	@Override
	public void onAccTemplateAdded(AccTemplate template)
	{
		fireOnAccTemplateAdded(template);
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate template)
	{
		fireOnAccTemplateRemoved(template);
	}

	@Override
	public void onAccTemplateChanged(final AccTemplate template)
	{
		fireOnAccTemplateChanged(template);
	}

	@Override
	public void onItspResult(final EItspResult result)
	{
		fireOnItspResult(result);
	}

	private void fireOnSettingsChanged(final Set<ESetting> changedSettings)
	{
		// The changed set is passed both to the action and to the settings delegate, which also
		// receives setting groups when observers attach with them.
		notifySettingsObserver(new INotificationAction<ISettingsUiObserver>()
		{
			@Override
			public void execute(ISettingsUiObserver a_observer)
			{
				a_observer.onSettingsChanged(changedSettings);
			}
		}, changedSettings);
	}

	private void fireOnAccTemplateAdded(final AccTemplate template)
	{
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>()
		{
			@Override
			public void execute(IAccountTemplatesUiObserver a_observer)
			{
				a_observer.onAccTemplateAdded(template);
			}
		});
	}

	private void fireOnAccTemplateRemoved(final AccTemplate template)
	{
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>()
		{
			@Override
			public void execute(IAccountTemplatesUiObserver a_observer)
			{
				a_observer.onAccTemplateRemoved(template);
			}
		});
	}

	private void fireOnAccTemplateChanged(final AccTemplate template)
	{
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesUiObserver>()
		{
			@Override
			public void execute(IAccountTemplatesUiObserver a_observer)
			{
				a_observer.onAccTemplateChanged(template);
			}
		});
	}

	private void fireOnItspResult(final EItspResult result)
	{
		notifyItspObserver(new INotificationAction<IItspUiObserver>()
		{
			@Override
			public void execute(IItspUiObserver a_observer)
			{
				a_observer.onItspResult(result);
			}
		});
	}

	/**
	 * One delegate per observer kind; the settings delegate additionally accepts groups and the
	 * changed-setting set.
	 */
	private SettingsObservableDelegate<ISettingsUiObserver>			m_settingsObservableAdapter		= new SettingsObservableDelegate<ISettingsUiObserver>();
	private SyncObservableDelegate<IAccountTemplatesUiObserver>		m_accTemplatesObservableAdapter	= new SyncObservableDelegate<IAccountTemplatesUiObserver>();
	private SyncObservableDelegate<IItspUiObserver>					m_itspObservableAdapter			= new SyncObservableDelegate<IItspUiObserver>();

	@Override
	public void attachObserver(ISettingsUiCtrlObserver a_observer)
	{
		// The checks are independent rather than else-if, so an observer implementing several
		// interfaces joins every matching list, while one matching none joins no list.
		if (a_observer instanceof ISettingsUiObserver)
		{
			m_settingsObservableAdapter.attachObserver((ISettingsUiObserver)a_observer);
		}
		if (a_observer instanceof IAccountTemplatesUiObserver)
		{
			m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesUiObserver)a_observer);
		}
		if (a_observer instanceof IItspUiObserver)
		{
			m_itspObservableAdapter.attachObserver((IItspUiObserver)a_observer);
		}
	}

	@Override
	public void detachObserver(ISettingsUiCtrlObserver a_observer)
	{
		// Mirrors attachObserver, so an observer is removed from every list whose interface it
		// implements.
		if (a_observer instanceof ISettingsUiObserver)
		{
			m_settingsObservableAdapter.detachObserver((ISettingsUiObserver)a_observer);
		}
		if (a_observer instanceof IAccountTemplatesUiObserver)
		{
			m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesUiObserver)a_observer);
		}
		if (a_observer instanceof IItspUiObserver)
		{
			m_itspObservableAdapter.detachObserver((IItspUiObserver)a_observer);
		}
	}

	@Override
	public void notifyObserver(INotificationAction<ISettingsUiCtrlObserver> a_action)
	{
		// Uses the inherited m_observableAdapter, not any of the three delegates above that
		// attachObserver fills.
		m_observableAdapter.notifyObserver(a_action);
	}

	public void notifySettingsObserver(INotificationAction<ISettingsUiObserver> a_action, Set<ESetting> changedSettings)
	{
		m_settingsObservableAdapter.notifyObserver(a_action, changedSettings);
	}

	public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesUiObserver> a_action)
	{
		m_accTemplatesObservableAdapter.notifyObserver(a_action);
	}

	public void notifyItspObserver(INotificationAction<IItspUiObserver> a_action)
	{
		m_itspObservableAdapter.notifyObserver(a_action);
	}

	@Override
	public void attachObserver(ISettingsUiObserver a_observer, ESettingGroup[] groups)
	{
		// Adds the observer only to the settings list, with its groups; template and ITSP lists
		// are not touched even if the observer implements those interfaces.
		m_settingsObservableAdapter.attachObserver(a_observer, groups);
	}

	@Override
	public ISettingsReader<ESetting> getDefaultValues()
	{
		return mSettingsCtrl.getDefaultValues();
	}

	@Override
	public List<AccTemplate> getAccountTemplates()
	{
		return mSettingsCtrl.getAccountTemplates();
	}

	@Override
	public boolean isItspRefreshed()
	{
		return mSettingsCtrl.isItspRefreshed();
	}

	/**
	 * Scheduling and immediate refresh are both delegated; the outcome arrives through
	 * onItspResult and is relayed to ITSP observers.
	 */
	@Override
	public void scheduleItspRefresh()
	{
		mSettingsCtrl.scheduleItspRefresh();
	}

	@Override
	public void refreshItsp()
	{
		mSettingsCtrl.refreshItsp();
	}
	
	@Override
	public boolean checkAppFeature(ESetting appFeature)
	{
		return mSettingsCtrl.checkAppFeature(appFeature);
	}
	
		@Override
	public boolean broadWorksEnabled()
	{
		return mSettingsCtrl.broadWorksEnabled();
	}
	
	@Override
	public Account getBroadWorksAccount() throws BroadWorksException
	{
		return mSettingsCtrl.getBroadWorksAccount();
	}

	@Override
	public boolean genbandEnabled(){
		return mSettingsCtrl.genbandEnabled();
	}
	@Override
	public boolean ldapEnabled()
	{
		return mSettingsCtrl.ldapEnabled();
	}

	@Override
	public boolean callRecordingEnabled()
	{
		return mSettingsCtrl.callRecordingEnabled();
	}
	
	@Override
	public boolean remoteDebugEnabled()
	{
		return mSettingsCtrl.remoteDebugEnabled();
	}

	@Override
	public boolean isCallbackEnabled() {
		// Callback requires the feature flag and a URL that TextUtils.isEmpty rejects neither as
		// null nor as empty. For example, flag true with URL "" gives false.
		return mSettingsCtrl.getBool(ESetting.FeatureCallBack)
				&& !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.CallBackUrl));
	}

	@Override
	public boolean prefixCallingEnabled()
	{
		// Both the feature flag and the separate user setting must be true; either one false
		// disables prefix calling.
		return mSettingsCtrl.getBool(ESetting.FeatureCustomPrefixCalling)
				&& mSettingsCtrl.getBool(ESetting.CustomPrefixCallingEnabled);
	}
}
