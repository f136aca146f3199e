/*
 * Holds an account template: five text fields, per-account setting values, global setting
 * overrides, and GUI visibility maps for the add and edit screens. assign copies the data in from
 * an AccTemplate, and convert writes it back out to one. serialize packs everything into a single
 * line of "key:value" elements joined by "|", each passed through SettingsStringEncoder.
 * deserialize splits that line, decodes each element and sends it to a field by its key or its
 * four-character prefix (_AS_, _GS_, _VA_, _VE_). clone copies each contained setting value so
 * that the copy can change on its own.
 */
package com.lanvino.common.controller.settings.types;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class SettingAccTemplate extends SimpleSettingValue
{
    private String                               mName;
    private String                               mIconUrl;
    private String                               mRegisterUrl;
    private String                               mMoreInfo;
    private String                               mShortNote;
    /**
     * Per-account values, cloned from the source template on assign.
     */
    private EnumMap<EAccSetting, SimpleSettingValue>	 mAccSettings; 
    /**
     * Global overrides, stored as returned by getGlobalSettingValue without the clone applied to
     * account settings.
     */
    private EnumMap<ESetting, SettingValue>		 	 mGlobalSettings;
    
    private HashMap<String, EGuiVisibility>      mGuiVisibilitiesForAdd;
    private HashMap<String, EGuiVisibility>      mGuiVisibilitiesForEdit;
    
    public SettingAccTemplate(SettingType type)
    {
        super(type);

        initialize();
    }

    /**
     * Resets to empty strings and new empty maps. Used by the constructor, by assign(null) and by
     * deserialize to drop earlier content.
     */
    private void initialize()
    {
    	mName = "";
        mIconUrl = "";
        mRegisterUrl = "";
        mMoreInfo = "";
        mShortNote = "";
        mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
        mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
        mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
        mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
    }

    /**
     * null resets the template and an AccTemplate is copied in. Any other type is logged and
     * rejected with IllegalArgumentException. Every map is replaced, so no entries from an earlier
     * state survive.
     */
    @Override
    public void assign(Object value) throws IllegalArgumentException
    {
        if (value == null)
        {
            initialize();
        }
        else if (value instanceof AccTemplate)
        {
        	AccTemplate accTemplate = (AccTemplate) value;
        	mName = accTemplate.getName();
            mIconUrl = ((AccTemplate) value).getIconUrl();
            mRegisterUrl = ((AccTemplate) value).getRegisterUrl();
            mMoreInfo = ((AccTemplate) value).getMoreInfo();
            mShortNote = ((AccTemplate) value).getShortNote();
            mAccSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
            for (EAccSetting accSetting : accTemplate.getAccSettings())
            {
            	SettingValue tmpValue = accTemplate.getSettingValue(accSetting);
            	// The cast requires each account value to be a SimpleSettingValue. Cloning keeps
            	// later changes to the source's values out of this object.
            	mAccSettings.put(accSetting, (SimpleSettingValue)tmpValue.clone());
            }
            mGlobalSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
            for (ESetting setting : accTemplate.getGlobalOverrides())
            {
            	SettingValue tmpValue = accTemplate.getGlobalSettingValue(setting);
            	mGlobalSettings.put(setting, tmpValue);
            }
            
            mGuiVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
            for (String guiOptionName : ((AccTemplate) value).getGuiKeysForAdd())
            {
               mGuiVisibilitiesForAdd.put(guiOptionName, ((AccTemplate) value).getVisibilityForAdd(guiOptionName));
            }
            
            mGuiVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
            for (String guiOptionName : ((AccTemplate) value).getGuiKeysForEdit())
            {
                mGuiVisibilitiesForEdit.put(guiOptionName, ((AccTemplate) value).getVisibilityForEdit(guiOptionName));
            }
        }
        else
        {
            final String errMsg = "Can not assign " + value.getClass().getName() + " to the " + (getClass().getName()) + ".";
            Log.e("SettingAccTemplate", errMsg);
            throw new IllegalArgumentException(errMsg);
        }

    }

    /**
     * There are three accepted cases: a null obj with no types yields a new filled AccTemplate, an
     * AccTemplate obj is filled in place and returned, and otherwise types[0] must be a Class
     * assignable to AccTemplate. Any other class is logged and rejected with RuntimeException.
     */
    @Override
    public Object convert(Object obj, Type... types)
    {
    	AccTemplate result;

        if (obj == null && (types == null || types.length == 0))
        {
            result = new AccTemplate();
            setValuesToAccTemplate(result);
        }
        else if (obj != null && obj instanceof AccTemplate)
        {
        	AccTemplate tmpState = (AccTemplate) obj;
        	setValuesToAccTemplate(tmpState);
            result = tmpState;
        }
        else if (AccTemplate.class.isAssignableFrom((Class<?>) types[0]))
        {
            result = new AccTemplate();
            setValuesToAccTemplate(result);
        }
        else
        {
            final Class<?> cls = (Class<?>) types[0];
            final String errMsg = "Can not convert " + getClass().getName() + " to " + cls.getName() + ".";
            Log.e("SettingAccTemplate", errMsg);
            throw new RuntimeException(errMsg);
        }

        return result;
    }

    /**
     * Overwrites the target's text fields and sets each stored account and global entry on it. It
     * also passes this object's own visibility maps to the target's setters.
     */
    private void setValuesToAccTemplate(AccTemplate tmpState)
    {
    	tmpState.setName(mName);
    	tmpState.setIconUrl(mIconUrl);
    	tmpState.setRegisterUrl(mRegisterUrl);
    	tmpState.setMoreInfo(mMoreInfo);
    	tmpState.setShortNote(mShortNote);
    	Iterator<Entry<EAccSetting, SimpleSettingValue>> accSettingsIt = mAccSettings.entrySet().iterator();
		while (accSettingsIt.hasNext())
		{
			Entry<EAccSetting, SimpleSettingValue> entry = accSettingsIt.next();
			tmpState.set(entry.getKey(), entry.getValue());
		}
		Iterator<Entry<ESetting, SettingValue>> globalSettingsIt = mGlobalSettings.entrySet().iterator();
		while (globalSettingsIt.hasNext())
		{
			Entry<ESetting, SettingValue> entry = globalSettingsIt.next();
			tmpState.setGlobal(entry.getKey(), entry.getValue());
		}
        tmpState.setVisibilitiesForAdd(mGuiVisibilitiesForAdd);
        tmpState.setVisibilitiesForEdit(mGuiVisibilitiesForEdit);
    }

    /**
     * Elements go out in this order: text fields, account settings, global settings, add
     * visibilities, edit visibilities. For example, a name "Foo" with other fields empty starts,
     * before encoding, as Name:Foo, IconUrl:, RegisterUrl:, MoreInfo:, ShortNote:. EnumMap entries
     * come out in enum declaration order, and HashMap entries in no fixed order, which deserialize
     * accepts.
     */
    @Override
    public String[] serialize()
    {
    	StringBuilder sb = new StringBuilder();
    	serializeElement(sb, "Name", mName);
    	serializeElement(sb, "IconUrl", mIconUrl);
    	serializeElement(sb, "RegisterUrl", mRegisterUrl);
    	serializeElement(sb, "MoreInfo", mMoreInfo);
    	serializeElement(sb, "ShortNote", mShortNote);
    	Iterator<Entry<EAccSetting, SimpleSettingValue>> accSettingsIt = mAccSettings.entrySet().iterator();
		while (accSettingsIt.hasNext())
		{
			Entry<EAccSetting, SimpleSettingValue> entry = accSettingsIt.next();
			// The name written after _AS_ is read back with EAccSetting.valueOf, so getName() must
			// give the enum constant's name for a round trip.
			serializeElement(sb, "_AS_" + entry.getKey().getName(), entry.getValue().serializeSimple());
		}
		Iterator<Entry<ESetting, SettingValue>> globalSettingsIt = mGlobalSettings.entrySet().iterator();
		while (globalSettingsIt.hasNext())
		{
			Entry<ESetting, SettingValue> entry = globalSettingsIt.next();
			// Only the first serialized line of each global value is stored, since the whole
			// template must fit in one line.
			serializeElement(sb, "_GS_" + entry.getKey().getName(), entry.getValue().serialize()[0]);
		}
		Iterator<Entry<String,EGuiVisibility>> itForAdd = mGuiVisibilitiesForAdd.entrySet().iterator();
        while (itForAdd.hasNext())
        {
            Entry<String,EGuiVisibility> entry = itForAdd.next();
            serializeElement(sb, "_VA_" + entry.getKey(), entry.getValue().name());
        }
        
        Iterator<Entry<String,EGuiVisibility>> itForEdit = mGuiVisibilitiesForEdit.entrySet().iterator();
        while (itForEdit.hasNext())
        {
            Entry<String,EGuiVisibility> entry = itForEdit.next();
            serializeElement(sb, "_VE_" + entry.getKey(), entry.getValue().name());
        }
		return new String [] { sb.toString() };
    }
    
    /**
     * A "|" is added only between elements, so the result has no leading or trailing separator.
     */
    private void serializeElement(StringBuilder sb, String key, String value)
    {
    	if (sb.length() > 0)
		{
			sb.append("|");
		}
		sb.append( SettingsStringEncoder.encodeSeparator(key + ":" + value, "|", "%%") );
    }
    
    /**
     * The input must be non-null and non-empty, or an IllegalArgumentException is thrown. "_null_"
     * resets to empty. Anything else is split, the state is reset, and each element is parsed.
     */
    @Override
    public void deserialize(String[] value)
    {
        if (value == null || value.length == 0)
        {
            final String errMsg = "deserialize(String[] value) - Value can not be null or empty.";
            Log.e("SettingAccTemplate", errMsg);
            throw new IllegalArgumentException("Value can not be null or empty");
        }

        // Only the first line holds the serialized template
        String elemStr = value[0];
        if(elemStr.equals("_null_"))
        {
            initialize();
        }
        else
        {
            // The split happens before the reset, so a string without any "|" still yields one
            // element.
            String[] elemArr = splitOnSeparator(elemStr, "|");
            initialize();
            
            for (int i = 0; i < elemArr.length; i++ )
            {
            	String elem = SettingsStringEncoder.decodeSeparator(elemArr[i], "|", "%%");
            	int pos = elem.indexOf(":");
            	String keyStr = elem.substring(0, pos);
            	String valueStr = elem.substring(pos + 1);
            	
            	// Elements with an empty key, and keys that match no branch, are skipped without
            	// error.
            	if ( !TextUtils.isEmpty(keyStr) )
            	{
            		if ( "Name".equals(keyStr) )
            		{
            			mName = valueStr;
            		}
            		else if ( "IconUrl".equals(keyStr) )
            		{
            			mIconUrl = valueStr;
            		}
            		else if ( "RegisterUrl".equals(keyStr) )
            		{
            			mRegisterUrl = valueStr;
            		}
            		else if ( "MoreInfo".equals(keyStr) )
            		{
            			mMoreInfo = valueStr;
            		}
            		else if ( "ShortNote".equals(keyStr) )
            		{
            			mShortNote = valueStr;
            		}
            		else if ( keyStr.startsWith("_AS_") )
            		{
            			// substring(4) strips the four-character prefix. Enum valueOf throws
            			// IllegalArgumentException for an unknown name.
            			EAccSetting accSetting = EAccSetting.valueOf(keyStr.substring(4));
            			// A fresh value of the setting's type is created and filled, so nothing is
            			// shared with earlier state.
            			SimpleSettingValue settingValue = (SimpleSettingValue) accSetting.getType().getInstance();
            			settingValue.deserializeSimple(valueStr);
            			mAccSettings.put(accSetting, settingValue);
            		}
            		else if ( keyStr.startsWith("_GS_") )
            		{
            			ESetting setting = ESetting.valueOf(keyStr.substring(4));
            			SettingValue settingValue = setting.getType().getInstance();
            			settingValue.deserialize(new String[] { valueStr });
            			mGlobalSettings.put(setting, settingValue);
            		}
                    else if ( keyStr.startsWith("_VA_") )
                    {
                        String visName = keyStr.substring(4);
                        EGuiVisibility vis = EGuiVisibility.valueOfIgnoreCase(valueStr);
                        mGuiVisibilitiesForAdd.put(visName, vis);
                    }
                    else if ( keyStr.startsWith("_VE_") )
                    {
                        String visName = keyStr.substring(4);
                        EGuiVisibility vis = EGuiVisibility.valueOfIgnoreCase(valueStr);
                        mGuiVisibilitiesForEdit.put(visName, vis);
                    }
            	}
            }

            // Only the first line is parsed. Extra lines are reported afterwards but otherwise
            // ignored.
            if (value.length > 1)
            {
                Log.w("SettingAccTemplate", "deserialize(String[] value) - Not expected more than one line of text to deserialize.");
            }
        }
    }

    /**
     * Splits on the literal separator with indexOf, unlike String.split, which treats its argument
     * as a regex where "|" means alternation. Empty pieces are kept. For example, "a||b|" gives
     * i2=1 → "a", i2=2 → "", i2=4 → "b", then a final "" from index 5.
     */
    private String[] splitOnSeparator(String string, String Separator)
    {
        ArrayList<String> elements = new ArrayList<String>();

        String tmpStr;
        int i1 = 0, i2 = 0;
        while ((i2 = string.indexOf(Separator, i1)) != -1)
        {
            tmpStr = string.substring(i1, i2);
            elements.add(tmpStr);
            i1 = i2 + Separator.length();
        }
        // The text after the last separator is always added, so n separators give n+1 pieces.
        elements.add(string.substring(i1, string.length()));

        return elements.toArray(new String[elements.size()]);
    }

    /**
     * serialize always returns exactly one line, so the simple form is that line.
     */
    @Override
    public String serializeSimple()
    {
        return serialize()[0];
    }

    @Override
    public void deserializeSimple(String value)
    {
        deserialize(new String[] { value });
    }

    /**
     * Strings are shared because they are immutable. Account and global values are cloned one by
     * one. The visibility maps are shallow HashMap clones, so keys and enum values are shared but
     * the maps are not.
     */
    @SuppressWarnings("unchecked")
    @Override
    public SettingValue clone()
    {
    	// The constructor already creates empty maps, so the loops below fill fresh containers.
    	SettingAccTemplate result = new SettingAccTemplate(mType);
        result.mName = mName;
        result.mIconUrl = mIconUrl;
        result.mRegisterUrl = mRegisterUrl;
        result.mMoreInfo = mMoreInfo;
        result.mShortNote = mShortNote;
        Iterator<Entry<EAccSetting, SimpleSettingValue>> itAccSettings = mAccSettings.entrySet().iterator();
        while (itAccSettings.hasNext())
        {
        	Entry<EAccSetting, SimpleSettingValue> entry = itAccSettings.next();
        	result.mAccSettings.put(entry.getKey(), (SimpleSettingValue) entry.getValue().clone());
        }
        Iterator<Entry<ESetting, SettingValue>> itGlobalSettings = mGlobalSettings.entrySet().iterator();
        while (itGlobalSettings.hasNext())
        {
        	Entry<ESetting, SettingValue> entry = itGlobalSettings.next();
        	result.mGlobalSettings.put(entry.getKey(), entry.getValue().clone());
        }
        result.mGuiVisibilitiesForAdd = (HashMap<String, EGuiVisibility>) mGuiVisibilitiesForAdd.clone();
        result.mGuiVisibilitiesForEdit = (HashMap<String, EGuiVisibility>) mGuiVisibilitiesForEdit.clone();
        
        return result;
    }

    /**
     * Returns false for null or any other SettingValue class. Text is compared with
     * TextUtils.equals, which accepts nulls. The maps are compared with Map.equals, which compares
     * entries using their values' equals(Object).
     */
    @Override
    public boolean equals(SettingValue value)
    {
        boolean result = false;

        if (value instanceof SettingAccTemplate)
        {
        	SettingAccTemplate stateValue = (SettingAccTemplate) value;
            result = (mType.equals(stateValue.getType()) && 
            		TextUtils.equals(mName, stateValue.mName) && 
            		TextUtils.equals(mIconUrl, stateValue.mIconUrl) &&  
            		TextUtils.equals(mRegisterUrl, stateValue.mRegisterUrl) &&
            		TextUtils.equals(mMoreInfo, stateValue.mMoreInfo) &&
            		TextUtils.equals(mShortNote, stateValue.mShortNote) &&
            		mAccSettings.equals(stateValue.mAccSettings) &&
            		mGlobalSettings.equals(stateValue.mGlobalSettings) &&
            		mGuiVisibilitiesForAdd.equals(stateValue.mGuiVisibilitiesForAdd) &&
                    mGuiVisibilitiesForEdit.equals(stateValue.mGuiVisibilitiesForEdit));               
        }

        return result;
    }
}
