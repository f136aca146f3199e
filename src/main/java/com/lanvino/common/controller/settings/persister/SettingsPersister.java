package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Static entry points that route each setting to the persister its ESetting returns.
 */
public final class SettingsPersister
{
	
	public static ISettingsPersister    OldGlobalSetitngsPersister = 
	                                           new SharedPreferencesSettingsPersister("settings"); 
	public static ISettingsPersister    GlobalSettingsPersister = 
	                                           new CustomSettingsPersister("settings"); 
	public static ISettingsPersister    AccountsSettingsPersister = 
	                                           new CustomSettingsPersister("accounts");
	public static ISettingsPersister    AccountTemplatesSettingsPersister =  
				                               new CustomSettingsPersister("account_templates");
	
	/**
	 * flush() walks only this array, so only the shared-preferences persister is ever committed;
	 * the custom persisters hold data in memory anyway.
	 */
	private static ISettingsPersister[]	mPersisters = new ISettingsPersister[]
	{
	        OldGlobalSetitngsPersister
	};
	
	
	public static ISettingsPersister    DefaultPersister = OldGlobalSetitngsPersister;
	
	/**
	 * Defines if setting is persisted and can be loaded from disk. 
	 * 
	 * @param persistSetting - Setting to check the persistence.
	 * @return TRUE if setting is persisted and can be loaded. FALSE otherwise.
	 */
	public static boolean isPersisted(ESetting persistSetting)
	{
		// The setting chooses its own persister, so these calls depend on what getPersister()
		// returns, not on DefaultPersister.
		return persistSetting.getPersister().isPersisted(persistSetting);
	}

	/**
	 * Reads the persisted setting raw value as an array of lines.
	 * <br>
	 * Important! The value MUST be deserialized to the proper setting value before using it.
	 * @param persistSetting - persisted setting enumeration.
	 * @return Persisted setting raw value.
	 */
	public static ArrayList<String> readRaw(ESetting persistSetting)
	{
		return persistSetting.getPersister().readRaw(persistSetting);
	}

	/** 
	 * Writes the given raw value to the persisted setting.
	 * @param persistSetting - persisted setting enumeration.
	 * @param value - Setting raw value to persist.
	 */
	public static void writeRaw(ESetting persistSetting, String[] value)
	{
		persistSetting.getPersister().writeRaw(persistSetting, value);
	}
        
        /**
         * Writes the given setting value to the persisted setting.
         * @param persistSetting - persisted setting enumeration.
         * @param value - Setting value to persist.
         */
	public static void writeSettingValue(ESetting persistSetting, SettingValue value)
	{
		persistSetting.getPersister().writeSettingValue(persistSetting, value);
	}

	/**
	 * A failed commit throws from inside the loop, so persisters after the failing one are not
	 * flushed.
	 */
	public static void flush() 
	{
		for (ISettingsPersister settingsPersister : mPersisters) 
		{
			settingsPersister.flush();
		}
	}
}
