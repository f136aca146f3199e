/*
 * Write side of a settings store keyed by S, adding to the reader one set overload per value kind:
 * int, long, Variant, SettingValue, Boolean, any enum, String, List and Map.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.util.List;
import java.util.Map;

public interface ISettings<S> extends ISettingsReader<S> {
    
    public void set(S a_setting, int a_value);
    public void set(S a_setting, long a_value);
    public void set(S a_setting, Variant a_variant);
    public void set(S a_setting, SettingValue a_settingValue);
    public void set(S a_setting, Boolean a_value);
    public <T extends Enum<?>> void set(S a_setting, T a_value);
    public void set(S a_setting, String a_value);
    public <T> void set(S a_setting, List<T> a_list);
    public <K, V> void set(S a_setting, Map<K, V> a_map);
    
}
