/*
 * Holds one account template: an enum-keyed table of account setting values with per-setting force
 * data, overrides of global settings, per-GUI-key visibility for add and edit screens, and display
 * strings such as name and icon URL. Values enter through parse (serialized strings) or the typed
 * set overloads and leave through typed getters that convert the stored value to a requested type.
 * A template may point to a generic template, and setting, override and visibility lookups fall
 * back to it when a key is missing locally. Many setters notify an optional observer, and a lazily
 * built grouping of settings by force type is discarded whenever the key set or force data
 * changes.
 */
package com.lanvino.common.controller.settings.branding;

import android.graphics.drawable.BitmapDrawable;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.Branding.EForceType;
import com.lanvino.common.controller.settings.branding.Branding.ForceData;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccTemplate implements ISettingsReader<EAccSetting> {

    public AccTemplate() {}
    /**
     * Copies the generic template's non-null global overrides into this template's map by
     * reference, so a later setGlobal that assigns into one of those shared SettingValue objects
     * is seen by both templates; account settings are not copied but read through the fallback.
     */
    public AccTemplate(AccTemplate genericTemplate) {
        mGenericTemplate = genericTemplate;
        if (genericTemplate != null && genericTemplate.mGlobalSettings != null) {
            for (ESetting setting : genericTemplate.mGlobalSettings.keySet()) {
                SettingValue settingVal = genericTemplate.mGlobalSettings.get(setting);
                if (settingVal != null)
                    mGlobalSettings.put(setting, settingVal);
            }
        } 
    }

    /**
     * Only this constructor sets mSectionHeader, and isSectionHeader tests that field rather than
     * the TemplateType setting; the setTemplateType call notifies nobody because no observer can
     * be registered yet.
     */
    public AccTemplate(String sectionHeader, boolean confirm) {
        mSectionHeader = sectionHeader;
        setTemplateType(EAccTemplateType.SectionHeader);
    }
    
    /**
     * Hands the same map down to the generic template only when it has none, so both levels can
     * turn GUI key names back into keys in getVisibilitiesForAdd/Edit; a generic template that
     * already has a map keeps its own.
     */
    public void initGuiKeyMap(IGuiKeyMap map) {
        mGuiKeyMap = map;
        if (mGenericTemplate != null && mGenericTemplate.mGuiKeyMap == null)
            mGenericTemplate.initGuiKeyMap(mGuiKeyMap);
    }
    
    public void setTemplateType(EAccTemplateType type) {
        set(EAccSetting.TemplateType, type);
    }
    public void setAccountType(EAccountType type) {
        set(EAccSetting.Type, type);
    }
    public void setName(String name) {
        mName = name;
        fireOnObjectChanged();
    }
    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
        fireOnObjectChanged();
    }
    public void setIcon(BitmapDrawable bitmap) {
        mIcon = bitmap;
    }
    public void setAutoEnable(boolean value) {
        set(EAccSetting.Enabled, value);
    }
    public void setRegisterUrl(String registerUrl) {
        mRegisterUrl = registerUrl;
        fireOnObjectChanged();
    }
    public void setMoreInfo(String moreInfo) {
        mMoreInfo = moreInfo;
        fireOnObjectChanged();
    }
    public void setShortNote(String shortNote) {
        mShortNote = shortNote;
        fireOnObjectChanged();
    }
    public void setGenericTemplate(AccTemplate genericTemplate) {
        mGenericTemplate = genericTemplate;        
    }
    void setObjectChangedObserver(IObjectChangedObserver objectChangedObserver) {
        mObjectChangedObserver = objectChangedObserver;
    }
    public void parse(EAccSetting setting, String[] value) {
        SimpleSettingValue settingVal = mAccSettings.get(setting);
        if (settingVal == null) {
            // The setting's type must produce a SimpleSettingValue here or the cast fails; a new
            // key invalidates the force-type grouping, while reusing an existing value object
            // leaves the key set, and so the grouping, unchanged.
            settingVal = (SimpleSettingValue)setting.getType().getInstance();
            mAccSettings.put(setting, settingVal);
            mAccSettingsByForceType.clear();
        }
        // Only value[0] is used for encrypted strings, passed to assign instead of deserialize;
        // any further array elements are ignored.
        if (settingVal instanceof SettingEncryptedString) {
            // deserialize encrypted string
            settingVal.assign(value[0]);
        } else {
            settingVal.deserialize(value);
        }
    }
    /**
     * Follows the same create-on-first-use path as parse, but assigns an already typed object and
     * then notifies the observer.
     */
    private void set(EAccSetting setting, Object value) {
        SimpleSettingValue settingVal = mAccSettings.get(setting);
        if (settingVal == null) {
            settingVal = (SimpleSettingValue)setting.getType().getInstance();
            mAccSettings.put(setting, settingVal);
            mAccSettingsByForceType.clear();
        }
        settingVal.assign(value);
        fireOnObjectChanged();
    }
    /**
     * The cast to Object selects the private overload; without it the call would resolve to this
     * same String overload and recurse.
     */
    public void set(EAccSetting setting, String value) { set(setting, (Object)value); }
    public void set(EAccSetting setting, Boolean value) { set(setting, (Object)value); }
    /**
     * Boxing first lets overload resolution pick the Object version, because no other overload
     * accepts an Integer without unboxing.
     */
    public void set(EAccSetting setting, int value) { set(setting, Integer.valueOf(value)); }
    public <T extends Enum<?>> void set(EAccSetting setting, T value) {
        set(setting, (Object)value);
    }
    public <K,V> void set(EAccSetting setting, Map<K,V> value) {
        set(setting, (Object)value);
    }
    /**
     * Replaces the stored object outright instead of assigning into it, and unlike the other set
     * overloads does not notify the observer.
     */
    public void set(EAccSetting setting, SimpleSettingValue value) {
        mAccSettings.put(setting, value);
        mAccSettingsByForceType.clear();
    }

    public void setForceData(EAccSetting setting, ForceData forceData) {
        mAccSettingsForceData.put(setting, forceData);
        mAccSettingsByForceType.clear();
        fireOnObjectChanged();
    }

    /**
     * Global overrides are not part of the force-type grouping, so nothing is invalidated here,
     * and parsing does not notify.
     */
    public void parseGlobal(ESetting setting, String[] value) {
        SettingValue settingVal = mGlobalSettings.get(setting);
        if (settingVal == null) {
            settingVal = setting.getType().getInstance();
            mGlobalSettings.put(setting, settingVal);
        }
        settingVal.deserialize(value);
    }
    private void setGlobal(ESetting setting, Object value) {
        SettingValue settingVal = mGlobalSettings.get(setting);
        if (settingVal == null) {
            settingVal = setting.getType().getInstance();
            mGlobalSettings.put(setting, settingVal);
        }
        settingVal.assign(value);
        fireOnObjectChanged();
    }
    public void setGlobal(ESetting setting, String value) { setGlobal(setting, (Object)value); }
    public void setGlobal(ESetting setting, Boolean value) { setGlobal(setting, (Object)value); }
    /**
     * Stores the object as given, replacing any value shared with the generic template, without
     * notifying.
     */
    public void setGlobal(ESetting setting, SettingValue value) {
        mGlobalSettings.put(setting, value);
    }
    
    /**
     * Visibilities are keyed by GUI key name; getVisibilitiesForAdd/Edit turn the names back into
     * IGuiKey objects through mGuiKeyMap.
     */
    public void setVisibility(IGuiKey guiKey, EGuiVisibility visibilityForAdd, EGuiVisibility visibilityForEdit) {
        mGuiVisibilitiesForAdd.put(guiKey.getName(), visibilityForAdd);
        mGuiVisibilitiesForEdit.put(guiKey.getName(), visibilityForEdit);
        fireOnObjectChanged();
    }
    public void setVisibility(IGuiKey guiKey, EGuiVisibility visibility) {
        setVisibility(guiKey, visibility, visibility);
    }
    public void setVisibilityForAdd(IGuiKey guiKey, EGuiVisibility visibilityForAdd) {
        mGuiVisibilitiesForAdd.put(guiKey.getName(), visibilityForAdd);
        fireOnObjectChanged();
    }
    public void setVisibilityForEdit(IGuiKey guiKey, EGuiVisibility visibilityForEdit) {
        mGuiVisibilitiesForEdit.put(guiKey.getName(), visibilityForEdit);
        fireOnObjectChanged();
    }
    
    /**
     * Replaces the whole add map with a copy of the given entries; unlike the single-key setters,
     * neither bulk setter notifies the observer.
     */
    public void setVisibilitiesForAdd(Map<String, EGuiVisibility> visibilities) {
        mGuiVisibilitiesForAdd.clear();
        for (Map.Entry<String, EGuiVisibility> entry : visibilities.entrySet())
            mGuiVisibilitiesForAdd.put(entry.getKey(), entry.getValue());
    }
    
    public void setVisibilitiesForEdit(Map<String, EGuiVisibility> visibilities) {
        mGuiVisibilitiesForEdit.clear();
        for (Map.Entry<String, EGuiVisibility> entry : visibilities.entrySet())
            mGuiVisibilitiesForEdit.put(entry.getKey(), entry.getValue());
    }
    
    public EAccTemplateType getTemplateType() { 
        // Goes through getSettingValue, so this throws a RuntimeException when TemplateType is
        // defined neither here nor in the generic template.
        return (EAccTemplateType)get(EAccSetting.TemplateType, new Type[] { EAccTemplateType.class }); }
    public EAccountType getAccountType() { 
        return (EAccountType)get(EAccSetting.Type, new Type[] { EAccountType.class }); }
    public String getName() { return mName; }
    public String getIconUrl() { return mIconUrl; }
    public BitmapDrawable getIcon() { return mIcon; }
    public boolean getAutoEnable() { return getBool(EAccSetting.Enabled); }
    public String getRegisterUrl() { return mRegisterUrl; }
    public String getMoreInfo() { return mMoreInfo; }
    public String getShortNote() { return mShortNote; }
    public String getSectionHeader() {return mSectionHeader;}
    public boolean isSectionHeader() {return mSectionHeader!=null;}
    
    /**
     * Looks in the local map, then in the immediate generic template's own map; it never returns
     * null, logging and throwing when both miss.
     */
    public SimpleSettingValue getSettingValue(EAccSetting setting) {
        SimpleSettingValue result = mAccSettings.get(setting);
        if (result == null && mGenericTemplate != null)
            result = mGenericTemplate.mAccSettings.get(setting);
        
        if (result == null) {
            String errMsg = "Account setting default value not defined for: " + setting.getName();
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        return result;
    }    
    public boolean containsSetting(EAccSetting setting) {
        // Recurses through each generic template in turn, whereas getSettingValue reads only the
        // immediate generic template's map.
        return mAccSettings.containsKey(setting) || (mGenericTemplate != null && mGenericTemplate.containsSetting(setting));
    }
    /**
     * The Type array tells convert which type to produce; the cast to T is unchecked, so the
     * caller's expected type must match the requested one.
     */
    private <T> T get(EAccSetting setting, Type[] types) {
        SimpleSettingValue settingVal = getSettingValue(setting);
        return (T)settingVal.convert(null, types);
    }    
    public String getStr(EAccSetting setting) {  
        return (String)get(setting, new Type[] { String.class });
    }
    public int getInt(EAccSetting setting) {  
        return (Integer)get(setting, new Type[] { Integer.class });
    }
    public long getLong(EAccSetting setting) {  
        return (Long)get(setting, new Type[] { Long.class });
    }
    public float getFloat(EAccSetting setting) {
        return (Float)get(setting, new Type[] { Float.class });
    }
    public boolean getBool(EAccSetting setting) {   
        return (Boolean)get(setting, new Type[] { Boolean.class });
    }
    public <T extends Enum<?>> T getEnum(EAccSetting setting, Type enumType) {  
        return (T)get(setting, new Type[] { enumType });
    }
    /**
     * Passes List.class with the element type so convert can build a typed list from the stored
     * value.
     */
    public <T> List<T> getList(EAccSetting setting, Type listElementType) {
        SimpleSettingValue settingVal = getSettingValue(setting);   
        return (List<T>)settingVal.convert(null, List.class, listElementType);
    }
    public <K,V> Map<K,V> getMap(EAccSetting setting, Type keyType, Type valueType) {
        return (Map<K,V>)getSettingValue(setting).convert(null, Map.class, keyType, valueType);
    }
    public ForceData getForceData(EAccSetting setting) {
        // A setting without force data is reported as Never with a null payload, the same default
        // the grouping uses.
        ForceData fdata = mAccSettingsForceData.get(setting);
        if (fdata == null)
            fdata = new ForceData(EForceType.Never, null);
        return fdata;
    }
    /**
     * Example: local settings A (no force data) and B (force data of another type X) group as
     * Never:[A], X:[B], so a call with Never returns [A]; settings found only in the generic
     * template are never included, and a type with no settings finds no list, so each such call
     * rebuilds the grouping and returns an empty array.
     */
    public EAccSetting[] getForcedSettings(EForceType forceType) {
        ArrayList<EAccSetting> settingsByForceType = mAccSettingsByForceType.get(forceType);
        if (settingsByForceType == null) {
            generateSettingsByForceTypeMap();
            settingsByForceType = mAccSettingsByForceType.get(forceType);
            if (settingsByForceType == null)
                settingsByForceType = new ArrayList<EAccSetting>();
        }
        // Copies the cached list into a new array, so callers cannot alter the cached grouping.
        EAccSetting[] result = new EAccSetting[settingsByForceType.size()];
        result = settingsByForceType.toArray(result);
        return result; 
    }
    /**
     * Groups every locally defined setting under its force type, treating a setting with no force
     * data as Never. Existing lists are discarded first, so each call rebuilds the grouping.
     */
    private void generateSettingsByForceTypeMap() {
        mAccSettingsByForceType.clear();
        for (EAccSetting setting : mAccSettings.keySet()) {
            EForceType ftype = EForceType.Never;
            ForceData fdata = mAccSettingsForceData.get(setting);
            if (fdata != null)
                ftype = fdata.getForceType();
            ArrayList<EAccSetting> settingsByForceType = mAccSettingsByForceType.get(ftype);
            if (settingsByForceType == null) {
                settingsByForceType = new ArrayList<EAccSetting>();
                mAccSettingsByForceType.put(ftype, settingsByForceType);
            }
            settingsByForceType.add(setting);
        }
    }
    public EAccSetting[] getAccSettings() {
        // Returns only locally defined settings, in enum declaration order as EnumMap keeps its
        // keys.
        return mAccSettings.keySet().toArray(new EAccSetting[mAccSettings.size()]);
    }
    public ESetting[] getGlobalOverrides() {
        // Lists local keys only, which include any overrides copied from the generic template by
        // the copying constructor.
        ESetting[] result = new ESetting[mGlobalSettings.size()];
        return mGlobalSettings.keySet().toArray(result);
    }
    
    /**
     * Same one-level fallback and throw-on-miss rule as getSettingValue, applied to global
     * overrides.
     */
    public SettingValue getGlobalSettingValue(ESetting setting) {
        SettingValue result = mGlobalSettings.get(setting);
        if (result == null && mGenericTemplate != null) {
            result = mGenericTemplate.mGlobalSettings.get(setting);
        }
        if (result == null) {
            String errMsg = "Global setting override not defined for: " + setting.getName();
            Log.e(TAG, errMsg);
            throw new RuntimeException(errMsg);
        }
        return result;
    }
    
    public EGuiVisibility getVisibilityForAdd(String guiKeyName) {
        EGuiVisibility visibility = null;
        // containsKey instead of a null check means a null visibility stored locally stops the
        // fallback; a name unknown on every level is logged and returns null rather than throwing.
        if (mGuiVisibilitiesForAdd.containsKey(guiKeyName))
            visibility = mGuiVisibilitiesForAdd.get(guiKeyName);
        else if (mGenericTemplate != null) 
            visibility = mGenericTemplate.getVisibilityForAdd(guiKeyName);
        else {
            String errMsg = "GUI visibility not defined for GUI key: " + guiKeyName;
            Log.e(TAG, errMsg);
        }
        return visibility;
    }
    
    /**
     * Same lookup order and missing-key behavior as getVisibilityForAdd, over the edit map.
     */
    public EGuiVisibility getVisibilityForEdit(String guiKeyName) {
        EGuiVisibility visibility = null;
        if (mGuiVisibilitiesForEdit.containsKey(guiKeyName))
            visibility = mGuiVisibilitiesForEdit.get(guiKeyName);
        else if (mGenericTemplate != null) 
            visibility = mGenericTemplate.getVisibilityForEdit(guiKeyName);
        else {
            String errMsg = "GUI visibility not defined for GUI key: " + guiKeyName;
            Log.e(TAG, errMsg);
        }
        return visibility;
    }
    
    public HashMap<IGuiKey, EGuiVisibility> getVisibilitiesForAdd() {
        HashMap<IGuiKey, EGuiVisibility> result = null;
        if (mGuiKeyMap == null)
            Log.e(TAG, "getVisibilitiesForAdd - GUI key map not initialized!");
        else {
            // Generic entries are copied first and local ones put afterwards, so a key set on both
            // levels ends with the local value; for example generic Hidden and local Visible for
            // the same key yields Visible.
            result = new HashMap<IGuiKey, EGuiVisibility>();
            if (mGenericTemplate != null) {
                HashMap<IGuiKey, EGuiVisibility> genericVisibilities = mGenericTemplate.getVisibilitiesForAdd();
                for (Map.Entry<IGuiKey, EGuiVisibility> entry : genericVisibilities.entrySet())
                    result.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, EGuiVisibility> entry : mGuiVisibilitiesForAdd.entrySet())
                result.put(mGuiKeyMap.getGuiKeyByName(entry.getKey()), entry.getValue());
        }
        return result;
    }
    
    public HashMap<IGuiKey, EGuiVisibility> getVisibilitiesForEdit() {
        HashMap<IGuiKey, EGuiVisibility> result = null;
        if (mGuiKeyMap == null)
            Log.e(TAG, "getVisibilitiesForEdit - GUI key map not initialized!");
        else {
            // Merges the edit maps the same way as getVisibilitiesForAdd: generic entries first,
            // local ones overwriting them.
            result = new HashMap<IGuiKey, EGuiVisibility>();
            if (mGenericTemplate != null) {
                HashMap<IGuiKey, EGuiVisibility> genericVisibilities = mGenericTemplate.getVisibilitiesForEdit();
                for (Map.Entry<IGuiKey, EGuiVisibility> entry : genericVisibilities.entrySet())
                    result.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, EGuiVisibility> entry : mGuiVisibilitiesForEdit.entrySet())
                result.put(mGuiKeyMap.getGuiKeyByName(entry.getKey()), entry.getValue());
        }
        return result;
    }
    
    public String[] getGuiKeysForAdd() {
        // Names set on this template only; visibilities inherited from the generic template are
        // not listed.
        return mGuiVisibilitiesForAdd.keySet().toArray(new String[mGuiVisibilitiesForAdd.size()]);
    }
    
    public String[] getGuiKeysForEdit() {
        return mGuiVisibilitiesForEdit.keySet().toArray(new String[mGuiVisibilitiesForEdit.size()]);
    }
    
    /**
     * The observer is called synchronously with this template, after the change has been stored.
     */
    private void fireOnObjectChanged() {
        if (mObjectChangedObserver != null)
            mObjectChangedObserver.onObjectChanged(this);
    }

    /**
     * The display strings start empty, so their getters return "" rather than null until a setter
     * stores something else.
     */
    private String mName = ""; 
    private String mIconUrl = "";
    private BitmapDrawable mIcon = null;
    private String mRegisterUrl = "";
    private String mMoreInfo = "";
    private String mShortNote = "";
    private AccTemplate mGenericTemplate = null;
    /**
     * Account setting values defined on this template itself; missing keys are looked up in
     * mGenericTemplate.
     */
    private EnumMap <EAccSetting, SimpleSettingValue> mAccSettings = new EnumMap <EAccSetting, SimpleSettingValue>(EAccSetting.class);
    private EnumMap <EAccSetting, ForceData> mAccSettingsForceData = new EnumMap <EAccSetting, ForceData>(EAccSetting.class); 
    /**
     * Lazily built cache from force type to local settings; it is emptied whenever keys or force
     * data change and rebuilt by generateSettingsByForceTypeMap.
     */
    private EnumMap <EForceType, ArrayList<EAccSetting>> mAccSettingsByForceType = new EnumMap <EForceType, ArrayList<EAccSetting>>(EForceType.class);
    private EnumMap <ESetting, SettingValue> mGlobalSettings = new EnumMap <ESetting, SettingValue>(ESetting.class);
    private HashMap<String, EGuiVisibility> mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
    private HashMap<String, EGuiVisibility> mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
    private IGuiKeyMap mGuiKeyMap = null;
    private IObjectChangedObserver mObjectChangedObserver = null;
    private String mSectionHeader;

    /**
     * Log tag for the errors logged when a setting, override or visibility is missing.
     */
    private static final String TAG = "AccountTemplate";
}
