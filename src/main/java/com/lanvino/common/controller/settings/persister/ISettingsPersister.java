package com.lanvino.common.controller.settings.persister;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.ArrayList;

/**
 * Stores each setting either as one key (simple settings) or as numbered lines under keys built
 * from the persist name.
 */
public interface ISettingsPersister
{
	boolean isPersisted(ESetting persistSetting);
	/**
	 * Pending writes may not reach storage until this is called.
	 */
	void flush();
	
	/** 
	 * Reads the persisted setting raw value as an array of lines.
	 * <br>
	 * Important! The value MUST be deserialized to the proper setting value before using it.
	 * @param persistSetting - persisted setting.
	 * @return Persisted setting raw value.
	 */
	ArrayList<String> readRaw(ESetting persistSetting);
        
        /**
         * Reads the persisted setting raw value as an array of lines.
         * @param persistName - Setting name to read the value from.
         * @param isSimpleSetting - Defines should the setting be handled as simple.
         * @return Persisted setting raw value.
         */
        public ArrayList<String> readRaw(String persistName, boolean isSimpleSetting);
        
        
        /** 
         * Writes the given raw value to the persisted setting.
         * @param persistSetting - persisted setting.
         * @param value - Setting raw value to persist.
         */
	void writeRaw(ESetting persistSetting, String[] value);
        
        /**
         * Writes the given setting value, serialized to raw lines, to the persisted setting.
         * @param persistSetting - persisted setting.
         * @param value - Setting value to persist.
         */
        void writeSettingValue(ESetting persistSetting, SettingValue value);
}
