/*
 * Settings interface for the UI. It combines read access to ESetting values with feature-flag
 * checks, per-key GUI visibility, account templates, ITSP refresh, observer registration by
 * setting group and batched updates through a transaction.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;

public interface ISettingsUiCtrlActions extends ISettings<ESetting>, IUICtrlEvents
{
	/**
	 * Single state, because the settings UI controller has no state changes.
	 */
	enum ESettingsUiCtrlState implements IUIStateEnum {
		eDefault,
	}
	
	public abstract boolean genbandEnabled();
	public abstract boolean broadWorksEnabled();
	public abstract boolean prefixCallingEnabled();
	public abstract boolean callRecordingEnabled();
	public abstract boolean ldapEnabled();
	public abstract boolean remoteDebugEnabled();
	public abstract boolean isCallbackEnabled();
	/**
	 * Checks a feature given by its setting, alongside the fixed feature checks above.
	 */
	public abstract boolean checkAppFeature(ESetting setting);
	/**
	 * Visibility can be looked up either by a setting-in-group string or by a GUI key object.
	 */
	public abstract EGuiVisibility getGuiVisibility(String settingInGroup);
	public abstract EGuiVisibility getGuiVisibility(IGuiKey guiKey);
	
	/**
	 * Replaces or reads the whole key-to-visibility table at once.
	 */
	void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> hiddenKeys);
	Map<IGuiKey, EGuiVisibility> getGuiVisibilities();
	
	ISettingsReader<ESetting> getDefaultValues();
	
	public List<AccTemplate> getAccountTemplates();
	public IGuiKeyMap getGuiKeyMap();
	
	/**
	 * ITSP data can be refreshed now, scheduled for later, or checked for whether a refresh has
	 * happened.
	 */
	public void scheduleItspRefresh();
	public void refreshItsp();
	public boolean isItspRefreshed();

	/**
	 * Setting observers subscribe to chosen setting groups. The plain overload takes any settings
	 * observer, for example an account-template or ITSP observer.
	 */
	public void attachObserver( ISettingsUiObserver observer, ESettingGroup[] settings );
	public void attachObserver( ISettingsUiCtrlObserver observer );
	public void detachObserver( ISettingsUiCtrlObserver observer );
	/**
	 * Declared to throw BroadWorksException, so callers must handle that case.
	 */
	public Account getBroadWorksAccount() throws BroadWorksException;

	/**
	 * Returns a transaction for grouping several setting changes.
	 */
	public abstract SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
	public ESetting[] getSettingsByGroup( ESettingGroup group );

}
