/*
 * Reads a branding XML document through SAX callbacks and fills a Branding object with global
 * settings, application features, account templates, per-account settings, global overrides and
 * GUI visibilities. startElement raises a boolean flag for the section being read and either
 * handles a value given as an attribute at once or begins collecting element text. characters
 * gathers that text, and endElement clears the flags and hands the finished text or list to
 * processSetting. processSetting picks the destination from whichever section flag is set, after
 * preProcessSettingValue rewrites enum-like values into canonical constant names. Every bad entry
 * is logged with the parser's current line and column and then raised as a RuntimeException.
 */
package com.lanvino.common.controller.settings.branding;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingKeyValuePair;
import com.lanvino.common.controller.settings.types.SettingString;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BrandingXmlHandler extends DefaultHandler{

    /**
     * Supplied by the parser through setDocumentLocator; logError reads its current line and
     * column so a message points at the element being handled.
     */
    private Locator mLocator;
    /**
     * Read only by processVisibility, to turn a guikey attribute into an IGuiKey; with
     * mParseVisibilities false it is never touched.
     */
    private IGuiKeyMap mGuiKeyMap = null;
    /**
     * Target of all parsed data; if none is passed in, one is created when the root branding
     * element starts.
     */
    private Branding mBranding = null;
    /**
     * Gates processSetting; when false, setting and feature elements are still tracked but their
     * values are dropped.
     */
    private boolean mParseSettings = true;
    /**
     * Gates processVisibility the same way for visibility elements.
     */
    private boolean mParseVisibilities = true;
    /**
     * Section flags: each is set when its list element starts and cleared when it ends, and
     * processSetting and processVisibility route values by them.
     */
    private boolean mParsingGlobalSettings = false;
    private boolean mParsingGlobalVisibilities = false;
    private boolean mParsingApplicationFeatures = false;
    /**
     * Also controls whether acc_type, icon, auto_enable, register_url, more_info and short_note
     * are applied to mCurrentAccountTemplate.
     */
    private boolean mParsingAccountTemplate = false;
    private boolean mParsingAccountSettings = false;
    private boolean mParsingGlobalSettingsOverrides = false;
    private boolean mParsingAccountVisibilities = false;
    /**
     * Set by a list element; endElement for list processes the collected items only while this is
     * true.
     */
    private boolean mParsingList = false;
    /**
     * True while a setting or feature without a value attribute is open, so its text must be
     * gathered in mValue.
     */
    private boolean mParsingSettingValue = false;
    /**
     * True while a list_item without a value attribute is open; its text also goes into mValue.
     */
    private boolean mParsingListItemValue = false;
    /**
     * Template the account settings, overrides, visibilities and account fields are written to;
     * set at each account_template start and kept after it ends.
     */
    private AccTemplate mCurrentAccountTemplate = null;
    /**
     * Name of a setting whose value arrives as text or as a list, kept until the closing setting
     * or list element.
     */
    private String mSettingName;
    /**
     * Text buffer, recreated at each setting or list_item that takes its value from text.
     */
    private StringBuilder mValue;
    /**
     * Force type and version of the pending setting, saved alongside mSettingName for the deferred
     * processSetting call.
     */
    private Branding.EForceType mSettingForceType;
    private Integer mSettingForceVersion;
    /**
     * Items of the current list, cleared at each list start and turned into the value array at its
     * end.
     */
    private ArrayList<String> mListValue = new ArrayList<String>();
    /**
     * Extra attributes of the latest setting or feature, used only by the dial plan branch of the
     * account preProcessSettingValue.
     */
    private Map<String, String> mOtherAttributes;


    /**
     * Passing an existing Branding lets this handler add to it instead of starting a new one.
     */
    public BrandingXmlHandler(Branding branding, boolean parseSettings, boolean parseVisibilities, IGuiKeyMap guiKeyMap){
        mParseSettings = parseSettings;
        mParseVisibilities = parseVisibilities;
        mGuiKeyMap = guiKeyMap;
        mBranding = branding;
    }
    
    /**
     * Parses settings but skips visibilities, so the missing GUI key map is never needed; a new
     * Branding is created at the root element.
     */
    public BrandingXmlHandler(){
        this(null, true, false, null);
    }
    
    
    @Override
    public void setDocumentLocator(Locator locator) {
        mLocator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Keeps a Branding given to the constructor, so the document fills that instance rather
        // than replacing it.
        if(localName.equalsIgnoreCase("branding")){
            if(mBranding == null)
                mBranding = new Branding();
        }
        else if(localName.equalsIgnoreCase("global_settings_list")){
            mParsingGlobalSettings = true;
        }
        else if(localName.equalsIgnoreCase("global_visibilities_list")){
            mParsingGlobalVisibilities = true;
        }
        else if(localName.equalsIgnoreCase("application_features_list")){
            mParsingApplicationFeatures = true;
        }
        else if(localName.equalsIgnoreCase("account_template")){
            // Both type and name are read and trimmed with no null check, so each account_template
            // element must carry them.
            String typeStr = attributes.getValue("type").trim();
            String name = attributes.getValue("name").trim();
            EAccTemplateType type = EAccTemplateType.valueOfIgnoreCase(typeStr);
            
            mParsingAccountTemplate = true;
            mCurrentAccountTemplate = mBranding.getAccountTemplateByName(name);// there may be several accounts sections for a GUID account
                                                                               //we merge them
            if (mCurrentAccountTemplate == null) {
                
                // A new template is not added to mBranding here; that happens in endElement, so a
                // later section with the same name finds it there and merges into it.
                mCurrentAccountTemplate = new AccTemplate();
                mCurrentAccountTemplate.setTemplateType(type);
                mCurrentAccountTemplate.setName(name);
            } else if (mCurrentAccountTemplate.getTemplateType() != type) {
                
                // Sections that share a name must agree on the template type; a mismatch ends
                // parsing.
                String errMsg = "Inconsistent account template type in branding for account template: " + name;
                logError(errMsg);
                throw new RuntimeException(errMsg);
            }
        }
        else if(localName.equalsIgnoreCase("account_settings_list")){
            mParsingAccountSettings = true;
        }
        else if(localName.equalsIgnoreCase("global_settings_overrides_list")){
            mParsingGlobalSettingsOverrides = true;
        }
        else if(localName.equalsIgnoreCase("account_visibilities_list")){
            mParsingAccountVisibilities = true;
        }
        else if(localName.equalsIgnoreCase("list")){
            // Clearing mParsingSettingValue stops text between list tags from going into mValue,
            // and stops the enclosing setting's endElement from handling a single value. The list
            // end then uses the name and force data the setting saved, so <setting
            // name="X"><list><list_item value="a"/><list_item>b</list_item></list></setting>
            // becomes processSetting("X", ["a", "b"]).
            mListValue.clear();
            mParsingList = true;
            mParsingSettingValue = false; 
        }
        else if(localName.equalsIgnoreCase("list_item")){
            // An item's value is taken from its value attribute if present, otherwise from its
            // trimmed text in endElement.
            String value = attributes.getValue("value");
            if(value == null){
                mParsingListItemValue = true;
                mValue = new StringBuilder();
            }
            else mListValue.add(value.trim());
        }
        else if(localName.equalsIgnoreCase("setting") || localName.equalsIgnoreCase("feature")){
            // Setting and feature elements are handled identically; the open section decides where
            // the value goes.
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            String forceStr = attributes.getValue("force");
            // Without a force attribute the type stays Never, and processSetting then stores no
            // force data.
            Branding.EForceType forceType = Branding.EForceType.Never;
            if (!TextUtils.isEmpty(forceStr))
                forceType = Branding.EForceType.valueOfIgnoreCase(forceStr.trim());
            String forceVerStr = attributes.getValue("force_ver");
            Integer forceVer = null;
            if (!TextUtils.isEmpty(forceVerStr)) {
                // A non-numeric force_ver throws NumberFormatException here, outside the logging
                // done by processSetting.
                forceVer = Integer.parseInt(forceVerStr.trim());
            }
            // All four keys are always present, but their values are null when the attribute is
            // absent.
            mOtherAttributes = new HashMap<String, String>();
            mOtherAttributes.put("match", attributes.getValue("match"));
            mOtherAttributes.put("remove", attributes.getValue("remove"));
            mOtherAttributes.put("add", attributes.getValue("add"));
            mOtherAttributes.put("numberToTest", attributes.getValue("numberToTest"));
            // Only a missing value attribute defers the setting; value="" is handled right away as
            // an empty string, which the dial plan preprocessing takes as "read the dial plan from
            // the attributes".
            if(value == null){
                mParsingSettingValue = true;
                mSettingName = name;
                mValue = new StringBuilder();
                mSettingForceType = forceType;
                mSettingForceVersion = forceVer;
            }
            else 
                processSetting(name, new String[] {value}, forceType, forceVer, mOtherAttributes);
        }
        else if(localName.equalsIgnoreCase("visibility")){
            // add and edit are used only when value is missing or empty inside an account
            // visibilities list.
            String guiKey = attributes.getValue("guikey");
            String value = attributes.getValue("value");
            String add = attributes.getValue("add");
            String edit = attributes.getValue("edit");
            processVisibility(guiKey, value, add, edit);
        }
        else if(localName.equalsIgnoreCase("acc_type")){
            String value = attributes.getValue("value");
            // The account type is parsed even outside a template but applied only inside one; the
            // elements after this one follow the same rule.
            EAccountType type = EAccountType.valueOfIgnoreCase(value);
            if(mParsingAccountTemplate)
                mCurrentAccountTemplate.setAccountType(type);
        }
        else if(localName.equalsIgnoreCase("icon")){
            String value = attributes.getValue("value");
            if(mParsingAccountTemplate)
                mCurrentAccountTemplate.setIconUrl(value);
        }
        else if(localName.equalsIgnoreCase("auto_enable")){
            String value = attributes.getValue("value");
            if(mParsingAccountTemplate)
                mCurrentAccountTemplate.setAutoEnable(new Variant(Variant.EVariantType.eBoolean, value).getBoolean());
        }
        else if(localName.equalsIgnoreCase("register_url")){
            String value = attributes.getValue("value");
            if(mParsingAccountTemplate)
                mCurrentAccountTemplate.setRegisterUrl(value);
        }
        else if(localName.equalsIgnoreCase("more_info")){
            String value = attributes.getValue("value");
            if(mParsingAccountTemplate)
                mCurrentAccountTemplate.setMoreInfo(value);
        }
        else if(localName.equalsIgnoreCase("short_note")){
            String value = attributes.getValue("value");
            if(mParsingAccountTemplate)
                mCurrentAccountTemplate.setShortNote(value);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(localName.equalsIgnoreCase("global_settings_list")){
            mParsingGlobalSettings = false;
        }
        else if(localName.equalsIgnoreCase("global_visibilities_list")){
            mParsingGlobalVisibilities = false;
        }
        else if(localName.equalsIgnoreCase("application_features_list")){
            mParsingApplicationFeatures = false;
        }
        else if(localName.equalsIgnoreCase("account_template")){
            mParsingAccountTemplate = false;
            
            // A template already in mBranding was found at the section start and has been filled
            // in place, so it must not be added a second time.
            if (mBranding.getAccountTemplateByName(mCurrentAccountTemplate.getName()) == null) {// there may be several accounts sections for a GUID account
                                                            //we merge them, so we don't add it again
                mBranding.addAccountTemplate(mCurrentAccountTemplate);
            }
        }
        else if(localName.equalsIgnoreCase("account_settings_list")){
            mParsingAccountSettings = false;
        }
        else if(localName.equalsIgnoreCase("global_settings_overrides_list")){
            mParsingGlobalSettingsOverrides = false;
        }
        else if(localName.equalsIgnoreCase("account_visibilities_list")){
            mParsingAccountVisibilities = false;
        }
        else if(localName.equalsIgnoreCase("list")){
            // The guard skips a list end whose start was not seen, so a stray closing tag causes
            // no processSetting call.
            if(mParsingList){
                processSetting(mSettingName, mListValue.toArray(new String[mListValue.size()]), mSettingForceType , mSettingForceVersion, mOtherAttributes);
                mParsingList = false;
            }
        }
        else if(localName.equalsIgnoreCase("list_item")){
            if(mParsingListItemValue){
                // Text items are trimmed here, matching the trim given to value attributes in
                // startElement.
                mListValue.add(mValue.toString().trim());
                mParsingListItemValue = false;
            }
        }
        else if(localName.equalsIgnoreCase("setting") || localName.equalsIgnoreCase("feature")){
            if(mParsingSettingValue){
                // Runs only when the value came from text; attribute values were handled in
                // startElement.
                processSetting(mSettingName, new String[] {mValue.toString().trim()}, mSettingForceType, mSettingForceVersion, mOtherAttributes);
                mParsingSettingValue = false;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException{
        // SAX may split one text node over several calls, so pieces are appended and only read
        // when the element ends.
        if(mParsingSettingValue || mParsingListItemValue){
            mValue.append(new String(ch, start, length));
        }
    }

    /**
     * Checks sections in a fixed order (global or features, then account settings, then
     * overrides); a setting outside all of them is ignored. Each failure is logged and rethrown as
     * a RuntimeException.
     */
    private void processSetting(String name, String[] value, Branding.EForceType forceType, Integer forceVer, Map<String, String> otherAttributes){
        if(mParseSettings){
            // The name is trimmed but looked up case-sensitively with valueOf, unlike the
            // valueOfIgnoreCase used for values.
            String s = name.trim();
            
            // Global settings and application features share ESetting and are stored directly on
            // mBranding.
            if(mParsingGlobalSettings || mParsingApplicationFeatures){
                ESetting setting;
                try{
                    setting = ESetting.valueOf(s);
                } catch(Exception e){
                    String errMsg = "Unknown global setting: " + s;
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }

                // The value is normalized before Branding.parse sees it, so parse only receives
                // canonical constant names.
                value = preProcessSettingValue(setting, value, otherAttributes);
                
                try{
                    mBranding.parse(setting, value);
                } catch(Exception e){
                    String errMsg = "Error while parsing global setting " + setting.getName() + ": " + e;
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }

                if (forceType != Branding.EForceType.Never) {
                    Branding.ForceData fd = new Branding.ForceData(forceType, forceVer);
                    mBranding.setForceData(setting, fd);
                }
            } 
            else if(mParsingAccountSettings){
                EAccSetting setting;
                try{
                    setting = EAccSetting.valueOf(s);
                } catch(Exception e){
                    String errMsg = "Unknown account setting: " + s;
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }
                
                value = preProcessSettingValue(setting, value, otherAttributes);

                try {
                    mCurrentAccountTemplate.parse(setting, value);
                } catch(Exception e) {
                    String errMsg = "Error while parsing account setting " + setting.getName() + ": " + e;
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }

                // Force data is kept per template setting here, while for global settings it goes
                // to mBranding.
                if (forceType != Branding.EForceType.Never) {
                    Branding.ForceData fd = new Branding.ForceData(forceType, forceVer);
                    mCurrentAccountTemplate.setForceData(setting, fd);
                }

                if (setting == EAccSetting.Nickname) {
                    // the nickname is also stored as the account name
                    mCurrentAccountTemplate.parse(EAccSetting.AccountName, value);
                }
            }
            else if(mParsingGlobalSettingsOverrides){
                ESetting setting;
                try{
                    setting = ESetting.valueOf(s);
                } catch(Exception e){
                    String errMsg = "Unknown global setting: " + s;
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }
                
                value = preProcessSettingValue(setting, value, otherAttributes);

                try{
                    mCurrentAccountTemplate.parseGlobal(setting, value);
                } catch(Exception e){
                    String errMsg = "Error while parsing global setting override " + setting.getName() + ": " + e;
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }
            }
        }
    }

    /**
     * Each enum branch reads and rewrites only value[0], changing the passed array in place. Any
     * exception, such as an unknown name, is logged with the whole array and rethrown.
     */
    private String[] preProcessSettingValue(ESetting setting, String[] value, Map<String, String> otherAttributes) {
        try {
            if(setting == ESetting.CallIntercept){
                value[0] = EInterceptType.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == ESetting.NetworkTravStrategy){
                value[0] = ETravStrategy.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == ESetting.AutoRecordCalls){
                value[0] = ECallRecordingType.valueOfIgnoreCase(value[0]).name();
            }
            else if (setting == ESetting.RingbackTone){
                value[0] = ERingbackToneType.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == ESetting.VideoQualityLevel){
                value[0] = EVideoQualityLevel.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == ESetting.VideoRenderingMode){
                value[0] = EVideoRenderingMode.valueOfIgnoreCase(value[0]).name();
            } 
            else if(setting == ESetting.CodecPrioritiesCell || setting == ESetting.CodecPrioritiesWifi){
                // Codec priorities are deserialized as an array of name-to-integer pairs, and each
                // codec name is replaced by its ECodecType constant name. Two names that normalize
                // to the same codec leave only one entry in resultMap.
                SettingArray settingArray = new SettingArray(SettingType.Array(SettingType.KeyValuePair(SettingType.String(), SettingType.Integer())));
                settingArray.deserialize(value);
                @SuppressWarnings("unchecked")
                Map<String, Integer> map = (Map<String, Integer>) settingArray.convert(null, Map.class, String.class, Integer.class);
                Map <String, Integer> resultMap = new HashMap<String, Integer>();
                String val;
                for(Map.Entry<String, Integer> entry : map.entrySet()){
                    val = entry.getKey();
                    resultMap.put(ECodecType.valueOfIgnoreCase(val).name(), entry.getValue());
                }
                settingArray.assign(resultMap);
                value = settingArray.serialize();
            }
            else if(setting == ESetting.CustomGuiViews){
                String str, name;
                int nameStartIdx;
                for(int i = 0; i < value.length; i++){
                    str = value[i].trim();
                    if(str.startsWith("<gui_custom_view")){
                        nameStartIdx = str.indexOf("name=\"") + "name=\"".length();
                        name = str.substring(nameStartIdx, str.indexOf("\"", nameStartIdx));
                        str = name + ":" + str;
                    }
                    value[i] = str;
                }
            }
            else if(setting == ESetting.LdapSearchScope){
                value[0] = ELdapSearchScope.valueOfIgnoreCase(value[0]).name();
            }
            return value;
        } catch(Exception e) {
            String errMsg = "Invalid value \"" + Arrays.toString(value) + "\" for setting \"" + setting.getName() + "\".";
            logError(errMsg);
            throw new RuntimeException(errMsg);
        }
    }

    /**
     * Same contract as the global overload: values are normalized in place or replaced, and any
     * exception becomes a logged RuntimeException.
     */
    private String[] preProcessSettingValue(EAccSetting setting, String[] value, Map<String, String> otherAttributes) {

        try {
            if(setting == EAccSetting.SipTransport){
                value[0] = ESipTransportType.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == EAccSetting.EncryptAudio){
                value[0] = EEncryptAudio.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == EAccSetting.DtmfType){
                value[0] = EDtmfType.valueOfIgnoreCase(value[0]).name();
            }
            else if(setting == EAccSetting.CallDisposition){
                value[0] = ECallDispositionMode.valueOfIgnoreCase(value[0]).name();
            }
            else if (setting == EAccSetting.DialPlan1 || setting == EAccSetting.DialPlan2
                    || setting == EAccSetting.DialPlan3 || setting == EAccSetting.DialPlan4
                    || setting == EAccSetting.DialPlan5 || setting == EAccSetting.DialPlan6
                    || setting == EAccSetting.DialPlan7 || setting == EAccSetting.DialPlan8
                    || setting == EAccSetting.CdDialPlan1 || setting == EAccSetting.CdDialPlan2
                    || setting == EAccSetting.CdDialPlan3 || setting == EAccSetting.CdDialPlan4
                    || setting == EAccSetting.CdDialPlan5 || setting == EAccSetting.CdDialPlan6
                    || setting == EAccSetting.CdDialPlan7 || setting == EAccSetting.CdDialPlan8) {
                // The dial plan is taken from the match, remove, add and numberToTest attributes;
                // a missing one becomes an empty string.
                if (value[0].equals("")) { // dial plan given as attributes of the setting
                  Map<EDialPlanElem, String> dialPlanMap = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
                  String match = otherAttributes.get("match");
                  String remove = otherAttributes.get("remove");
                  String add = otherAttributes.get("add");
                  String numberToTest = otherAttributes.get("numberToTest");
                  
                  dialPlanMap.put(EDialPlanElem.Match, match != null? match : "");
                  dialPlanMap.put(EDialPlanElem.Remove, remove != null? remove : "");
                  dialPlanMap.put(EDialPlanElem.Add, add != null? add : "");
                  dialPlanMap.put(EDialPlanElem.NumberToTest, numberToTest != null? numberToTest : "");
                  
                  // The map is serialized as an array of EDialPlanElem-to-string pairs, replacing
                  // the empty input value.
                  SettingArray dialPlanArray = new SettingArray(SettingType.Array(SettingType.KeyValuePair(SettingType.Enum(EDialPlanElem.class), SettingType.String())));
                  dialPlanArray.assign(dialPlanMap);
                  value = dialPlanArray.serialize();
                } else { // dial plan given as a list of key:value items
                  // In list form the items are positional: an empty item at index i gets the key
                  // dialPlanElems[i] with an empty value. With items ["match:^9", "", "add:1"],
                  // the middle one becomes "remove:". A fifth item has no default key, so its
                  // index fails and the value is reported as invalid.
                  SettingArray settingArray = new SettingArray(SettingType.Array(SettingType.String()));
                  settingArray.deserialize(value);
                  String[] array = (String[]) settingArray.convert(null, String[].class);
                  String[] dialPlanElems = {"match", "remove", "add", "numberToTest"};
                  
                  for(int i = 0; i < array.length; ++i) {
                      if (array[i] == null || array[i].equals(""))
                          array[i] = dialPlanElems[i] + ":";
                      SettingKeyValuePair skvp = new SettingKeyValuePair(SettingType.KeyValuePair(SettingType.String(), 
                                                                                                SettingType.String()));
                      skvp.deserializeSimple(array[i]);
                      SettingString ss = (SettingString)skvp.getKey(); 
                      // The key of each key:value item is rewritten to its EDialPlanElem constant
                      // name; an unknown key throws and is reported as an invalid value.
                      ss.setValue(EDialPlanElem.valueOfIgnoreCase(ss.getValue()).name());
                      array[i] = skvp.serializeSimple();
                    }
                  settingArray.assign(array);
                  value = settingArray.serialize();
                }
            }
            return value;
        } catch(Exception e){
            String errMsg = "Invalid value \"" + Arrays.toString(value) + "\" for setting \"" + setting.getName() + "\".";
            logError(errMsg);
            throw new RuntimeException(errMsg);
        }
    }

    /**
     * The GUI key must be known to mGuiKeyMap even when neither visibility section is open.
     */
    private void processVisibility(String guiKeyStr, String visStr, String visStrForAdd, String visStrForEdit){   
        if(mParseVisibilities){
            IGuiKey guiKey = mGuiKeyMap.getGuiKeyByName(guiKeyStr.trim());
            
            if(guiKey == null){
                String errMsg = "Unknown GUI key: " + guiKeyStr;
                logError(errMsg);
                throw new RuntimeException(errMsg);
            }
            
            if(mParsingGlobalVisibilities){
                EGuiVisibility visibility;
                try{
                    visibility = EGuiVisibility.valueOfIgnoreCase(visStr.trim());
                } catch(Exception e){
                    String errMsg = "Unknown GUI visibility: " + visStr + " ( GUI key: " + guiKeyStr + " )";
                    logError(errMsg);
                    throw new RuntimeException(errMsg);
                }
                mBranding.setGuiVisibility(guiKey, visibility);
            }
            else if(mParsingAccountVisibilities){
                // With no value attribute, add and edit must both name a valid visibility; with a
                // value, that one visibility is used for both adding and editing the account.
                if (visStr == null || visStr.equals("")) {// separate visibilities for adding and editing an account
                    EGuiVisibility visibilityForAdd;
                    EGuiVisibility visibilityForEdit;
                    try{
                        visibilityForAdd = EGuiVisibility.valueOfIgnoreCase(visStrForAdd.trim());
                    } catch(Exception e){
                        String errMsg = "Unknown GUI visibility: " + visStrForAdd + " ( GUI key: " + guiKeyStr + " )";
                        logError(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    
                    try {
                        visibilityForEdit = EGuiVisibility.valueOfIgnoreCase(visStrForEdit.trim());
                    } catch(Exception e){
                        String errMsg = "Unknown GUI visibility: " + visStrForEdit + " ( GUI key: " + guiKeyStr + " )";
                        logError(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    
                    mCurrentAccountTemplate.setVisibility(guiKey, visibilityForAdd, visibilityForEdit);
                    
                } else {
                    EGuiVisibility visibility;
                    try {
                        visibility = EGuiVisibility.valueOfIgnoreCase(visStr.trim());
                    } catch(Exception e){
                        String errMsg = "Unknown GUI visibility: " + visStr + " ( GUI key: " + guiKeyStr + " )";
                        logError(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    mCurrentAccountTemplate.setVisibility(guiKey, visibility, visibility);
                }
            }
        }
    }
    
    private void logError(String errMsg){
        // Adds the locator's current line and column, which SAX reports for the event being
        // handled, so the message points into the XML.
        Log.e("BrandingXmlHandler", errMsg + " < XML location - line:" + mLocator.getLineNumber() + " - column:" + mLocator.getColumnNumber() + " >");
    }

}
