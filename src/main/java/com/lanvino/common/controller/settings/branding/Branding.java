package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the values parsed from the branding XML files: setting values, how each setting may be
 * forced over stored values, GUI visibilities and account templates. Repeated parses write into
 * the same instance, so a later file overrides earlier values for the same key.
 */
public class Branding implements ISettingsReader<ESetting> {

	// keeps generic branding settings 
	private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
	
	// Stores information about how settings values can be overriden by application 
	// keeps cache of mSettings organized by force types
	private EnumMap<ESetting, ForceData> mSettingsForceData = new EnumMap<ESetting, ForceData>(ESetting.class); 
	/**
	 * Lazily built from mSettings and mSettingsForceData on the first getForcedSettings call that
	 * misses. Each later miss clears and rebuilds it, so settings or force data added afterwards
	 * show up only after such a miss.
	 */
	private EnumMap<EForceType, ArrayList<ESetting>> mSettingsByForceType = new EnumMap<EForceType, ArrayList<ESetting>>(EForceType.class);  
			
	// gui visibilities 
	private HashMap<IGuiKey, EGuiVisibility> mGuiVisibilities = new HashMap<IGuiKey, EGuiVisibility>();
		
	// gui key map
	private IGuiKeyMap mGuiKeyMap;
	
	// keeps generic templates separated from others, for each account type one
	private HashMap<EAccountType, AccTemplate> mGenericTemplates = new HashMap<EAccountType, AccTemplate>();
		
	// list of account provisioning templates 
	private ArrayList<AccTemplate> mAccountTemplates = new ArrayList<AccTemplate>();
	
	
	/**
	 * Creates empty Branding - object for parsing
	 */
	public Branding() {}






	////////////////////////////////////////////////////////////////////////////
	//
	// Settings
	//
	
	
	public boolean containsSetting(ESetting setting) {
		return mSettings.containsKey(setting);
	}
	
	
	
	@Override
	public SettingValue getSettingValue(ESetting setting) {
		// A setting absent from branding is a hard error, not a default. Callers that may ask for
		// an optional setting should check containsSetting first.
		SettingValue result = mSettings.get(setting);
		if(result == null){
			String errMsg = "Setting \"" + setting.getName() + "\" is not defined in branding.";
			Log.e("Branding", errMsg);
			throw new RuntimeException(errMsg);
		}
		return result;
	}

	
	@SuppressWarnings("unchecked")
	private <T> T get(ESetting setting, Type[] types) {
		// The first argument of convert is passed as null here. The requested Type array picks the
		// target representation.
		return (T)getSettingValue(setting).convert(null, types);
	}

	
	/**
	 * Returns value in a form of String for a specified setting 
	 */
	@Override
	public String getStr(ESetting setting) {
		return get(setting, new Type[]{String.class});
	}

	
	/**
	 * Returns value in a form of integer for a specified setting 
	 */
	@Override
	public int getInt(ESetting setting) {
		// The result is auto-unboxed into the primitive return type, so a null from convert would
		// throw NullPointerException here. The same holds for getLong, getFloat and getBool.
		return get(setting, new Type[]{Integer.class});
	}

	
	/**
	 * Returns value in a form of long for a specified setting 
	 */
	@Override
	public long getLong(ESetting setting) {
		return get(setting, new Type[]{Long.class});
	}

	
	/**
	 * Returns value in a form of float for a specified setting 
	 */
	@Override
	public float getFloat(ESetting setting) {
		return get(setting, new Type[]{Float.class});
	}

	
	/**
	 * Returns value in a form of boolean for a specified setting 
	 */
	@Override
	public boolean getBool(ESetting setting) {
		return get(setting, new Type[]{Boolean.class});
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) {
		return (T)get(setting, new Type[]{enumType});
	}
	
	
	@Override
	public <T> List<T> getList(ESetting setting, Type listElementType) {
		// This cast is unchecked. A wrong listElementType is not detected here and only fails
		// later, where an element is read.
		return (List<T>)getSettingValue(setting).convert(null, List.class, listElementType);
	}
	
	
	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyType, Type valueType) {
		return (Map<K, V>)getSettingValue(setting).convert(null, Map.class, keyType, valueType);
	}

	
	public ForceData getForceData(ESetting setting) {
		ForceData fdata = mSettingsForceData.get(setting);
		// A setting with no force data is treated as Never, and a new object is returned each
		// time, so nothing is stored.
		if(fdata == null) {	// force never by default
			fdata = new ForceData(EForceType.Never, null); 
		}
		
		return fdata;
	}


	public ESetting[] getForcedSettings(EForceType forceType) {

		// generate settings by force type map
		ArrayList<ESetting> settingsByForceType = mSettingsByForceType.get(forceType);

		// Only a miss triggers the build. generateSettingsByForceTypeMap clears the map before
		// rebuilding it, so a later miss does not append duplicates.
		if(settingsByForceType == null) {
			generateSettingsByForceTypeMap();

			// try again
			settingsByForceType = mSettingsByForceType.get(forceType);

			// A force type with no settings gives an empty array, never null, and nothing is
			// cached for it. The next call for that type runs the build again.
			if(settingsByForceType == null) { // no settings for such force type
				settingsByForceType = new ArrayList<ESetting>();
			}
		}

		// Returns a copy as an array, so callers cannot change the cached list.
		ESetting[] result = settingsByForceType.toArray(new ESetting[settingsByForceType.size()]);
		return result;
	}









	private void generateSettingsByForceTypeMap() {
		// Only settings that have a value are grouped. Force data for a setting never parsed into
		// mSettings is ignored here.
		mSettingsByForceType.clear();
		for(ESetting setting : mSettings.keySet()) {
			// get setting, grab information about forcing
			EForceType ftype = EForceType.Never;
			ForceData fdata = mSettingsForceData.get(setting);
			// This mirrors getForceData: no entry means Never.
			if(fdata != null) ftype = fdata.getForceType();

			// add to the list of others with the same type
			ArrayList<ESetting> settingsByForceType = mSettingsByForceType.get(ftype);

			if(settingsByForceType == null) { // no settings for such force type
				settingsByForceType = new ArrayList<ESetting>();
				mSettingsByForceType.put(ftype, settingsByForceType);
			}

			settingsByForceType.add(setting);
		}
	}

	
	////////////////////////////////////////////////////////////////////////////
	//
	// GUI Visibility
	//
	
	
	/**
	 * Gets all GUI keys - all keys that have their visibility defined in branding 
	 */
	public IGuiKey[] getGuiKeys() {
		// The order of the keys follows HashMap iteration and is not defined.
		IGuiKey[] result = new IGuiKey[mGuiVisibilities.size()];
		return mGuiVisibilities.keySet().toArray(result);
	}
	
	
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
		EGuiVisibility result = mGuiVisibilities.get(guiKey);
		// As with settings, a missing visibility throws instead of falling back to a default.
		if(result == null) {
			String errMsg = "GUI visibility for \"" + guiKey.getName() + "\" is not defined in branding.";
			Log.e("Branding", errMsg);
			throw new RuntimeException(errMsg);
		}
		return result;		
	}
	
	
	public HashMap<String, EGuiVisibility> getGuiVisibilities() {
		HashMap<String, EGuiVisibility> result = new HashMap<String, EGuiVisibility>();
		IGuiKey[] guiKeys = getGuiKeys();
		for(int i=0; i<guiKeys.length; i++) {
			// Keys with the same getName() collapse into one entry, and the last one iterated
			// wins.
			result.put(guiKeys[i].getName(), getGuiVisibility(guiKeys[i]));
		}
		
		return result;
	}

	
	public IGuiKeyMap getGuiKeyMap() {
		return mGuiKeyMap;		
	}
	
	
	
	
	
	
	
	
	
	
	////////////////////////////////////////////////////////////////////////////
	//
	// Account Templates
	//
	
	public AccTemplate getGenericTemplate(EAccountType accType) {
		return mGenericTemplates.get(accType);
	}

	
	/**
	 * Returns the live internal list, not a copy.
	 */
	public ArrayList<AccTemplate> getAccountTemplates() {
		return mAccountTemplates;
	}
	
	
	public ArrayList<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templateType) {
	
    	ArrayList<AccTemplate> result = new ArrayList<AccTemplate>();
    	for(AccTemplate template: mAccountTemplates) {
    		
    		// special case for provisioned
    		if(templateType==EAccTemplateType.Provisioned && template.getAccountType()==accType){
    			result.add(template);
    		}
    		else if(template.getAccountType() == accType && template.getTemplateType() == templateType) {
    			result.add(template);
    		}
    	}
    	
		return result;
	}






    public AccTemplate getAccountTemplateByName(String name) {
        AccTemplate template = null;
        for(int i=0; i<mAccountTemplates.size(); i++) {
            template = mAccountTemplates.get(i);
            // Assumes every stored template has a non-null name, which validateAccountTemplate
            // enforces on add.
            if(template.getName().equals(name)) {
                return mAccountTemplates.get(i);
            }
        }

        return null; // not found
    }

	
	
	/// Internals
	
	public void parse (ESetting setting,  String[] value) {
		// The first parse of a setting creates its typed holder. Later parses of the same setting
		// reuse that holder, so the value from the last file parsed wins.
		SettingValue settingVal = mSettings.get(setting);
		if (settingVal == null) {
			settingVal = setting.getType().getInstance();
			mSettings.put(setting, settingVal);
		}
		
		// String Encryption
		if (settingVal instanceof SettingEncryptedString)
			settingVal.assign(value[0]);
		else
			settingVal.deserialize(value);
	}

	public void setForceData(ESetting setting, ForceData forceData) {
		mSettingsForceData.put(setting, forceData);		
	}
		
	public void setGuiVisibility(IGuiKey guiKey, EGuiVisibility visibility) {
		// The remove before put keeps the newly passed key object instead of the one already
		// stored under an equal key.
		mGuiVisibilities.remove(guiKey);
		mGuiVisibilities.put(guiKey, visibility);
	}
	
	
	public void setGuiKeyMap(IGuiKeyMap guiKeyMap) {
		mGuiKeyMap = guiKeyMap;
		
	}
	
	
	
	private void setGenericTemplate(AccTemplate template) {
		mGenericTemplates.put(template.getAccountType(), template);
	}
	
	
	public void addAccountTemplate(AccTemplate template) {
		// validate
		String errMsg = validateAccountTemplate(template);
		// A duplicate or empty name aborts with a RuntimeException, so the template is not added.
		if(errMsg != null) {
			Log.e("Branding", errMsg);
			throw new RuntimeException(errMsg);
		}
		
		// add
		if(template.getTemplateType() == EAccTemplateType.Generic) {
			// A later Generic template for the same account type replaces the earlier one in the
			// map. Both stay in mAccountTemplates.
			setGenericTemplate(template);
			template.setGenericTemplate(null);
		}
		else {
			// find generic and append to saved values
			AccTemplate genericTemplate = getGenericTemplate(template.getAccountType());
			// Non-generic templates must come after the generic one of their account type.
			// Otherwise they are linked to null, and only a log line records it.
			if(genericTemplate == null) {
				Log.e("Branding", "addAccountTemplates - generic template not defined for account type: " + template.getAccountType().toString());
			}
			
			template.setGenericTemplate(genericTemplate);
		}
		
		mAccountTemplates.add(template);
		
	}
	
	
	/**
	 * @return error message, or null if the template is valid
	 */
	private String validateAccountTemplate(AccTemplate template) {
		if(template.getName()==null || template.getName().equals("")) {
			return "Account template must have defined name.";
		}
		
		else if(getAccountTemplateByName(template.getName()) != null) {
			return "Account template with name \"" + template.getName() + "\" already exists.";	
		}
		
		return null; // no validation errors
	}




    ///////////////////////////////////////////////////////////////////////////
    //
    // Forcing enums
    //

    public static enum EForceType {
        Never, Upgrade, Always;

        /**
         * Case-insensitive lookup, e.g. "always" gives Always. A null or unknown name throws
         * IllegalArgumentException.
         */
        public static EForceType valueOfIgnoreCase(String name) {
            if (name == null)
                throw new IllegalArgumentException();
            EForceType[] values = EForceType.values();
            for (EForceType value : values) {
                if (value.name().equalsIgnoreCase(name))
                    return value;
            }
            throw new IllegalArgumentException();
        }
    }

    public static class ForceData {

        private EForceType mForceType;
        /**
         * This may be null; the default ForceData carries no version.
         */
        private Integer mForceInVersion;

        public ForceData(){
            this(EForceType.Never, null);
        }

        public ForceData(EForceType forceType, Integer forceVersion){
            mForceType = forceType;
            mForceInVersion = forceVersion;
        }

        public EForceType getForceType() {
            return mForceType;
        }

        public Integer getForceInVersion() {
            return mForceInVersion;
        }
    }
}
