/*
 * Read side of a settings store keyed by S, with one typed getter per value kind.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public interface ISettingsReader<S> {
    
    public int getInt(S setting);
    public long getLong(S setting);
    public float getFloat(S setting);
    public boolean getBool(S setting);
    public String getStr(S setting);
    /**
     * The Type arguments tell the implementation which enum, element, key or value type to build,
     * since generic type arguments are erased at run time.
     */
    public <T extends Enum<?>> T getEnum(S setting, Type type);
    public SettingValue getSettingValue(S a_setting);
    public <T> List<T> getList(S setting, Type type);
    public <K, V> Map<K, V> getMap(S setting, Type keyType, Type valueType);   
    
}
