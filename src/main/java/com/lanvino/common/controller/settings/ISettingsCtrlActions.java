/*
 * Full contract of the settings controller for ESetting keys. It combines typed reads and writes
 * with default values, feature checks, and per-group change observers. It also covers ITSP
 * refresh, account templates, branding, GUI key setup, and batched updates through an update
 * transaction.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;

public interface ISettingsCtrlActions extends ISettings<ESetting> {
    /**
     * Returns a reader over default values, which is separate from the current values that this
     * interface's getters return.
     */
    public ISettingsReader<ESetting> getDefaultValues();
    public boolean isFeatureAvailable(final ESetting a_setting);
    public boolean checkAppFeature(final ESetting a_feature);
    /**
     * The groups filter which changes reach the observer. Detaching takes the wider
     * ISettingsCtrlObserver type, so the same object that was attached can be passed back.
     */
    public void attachObserver(final ISettingsObserver a_observer, final ESettingGroup... groups);
    public void detachObserver(ISettingsCtrlObserver a_observer);
    public Account getBroadWorksAccount() throws BroadWorksException;
    public void refreshItsp();
    public boolean isItspRefreshed();
    public List<AccTemplate> getAccountTemplates();
    public List<AccTemplate> getAccountTemplates(EAccountType a_accType, EAccTemplateType a_templateType);
    public boolean broadWorksEnabled();
    public boolean callRecordingEnabled();
    public boolean genbandEnabled();
    public boolean ldapEnabled();
    public boolean remoteDebugEnabled();
    /**
     * Returns a type nested in SettingsCtrl, so every implementer depends on that class.
     */
    SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();
    public ESetting[] getSettingsByGroup(ESettingGroup a_group);
    public ESetting[] getSettings();
    public Branding getBranding();
    public AccTemplate getGenericTemplate(EAccountType a_accType);
    public void initializeGuiKeys(IGuiKeyMap a_map);
    public void scheduleItspRefresh();
}
