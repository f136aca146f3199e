/*
 * Builds a ProvisioningData object from a provisioning XML response as a SAX handler. When a list
 * element opens, startElement sets a section flag, and endElement clears it when the element
 * closes. Leaf elements such as data, codec, rule, sip_header, gui_behaviour, elem, ldap_map and
 * dns are routed by those flags. Each one has its name looked up in the ProvisioningMap under a
 * section prefix, its attribute turned into a fresh setting value, and the result appended to the
 * matching ProvisioningData collection. The current account, GUI view, rule counter, ext name and
 * DNS count are kept across callbacks, so the handler depends on elements arriving in document
 * order. Most bad values are logged with their XML position and skipped, so parsing goes on.
 */
package com.lanvino.common.controller.provisioning.ccs;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.Variant.EVariantType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps its parse state in fields that persist between SAX callbacks, so one instance follows one
 * document from its start to its end.
 */
public class ProvisioningCcsXmlHandler extends DefaultHandler {
    
    /**
     * Turns section-prefixed names such as "CoreData/x" or "Account/x" into ESetting or
     * EAccSetting constants. Names the map does not know are skipped with no log entry.
     */
    private ProvisioningMap mProvMap;
    /**
     * Collects the parse results. It may be null at construction, and then a new one is created
     * when the cpc_mobile element opens.
     */
    private ProvisioningData mProvisioningData = null;
    private ISettingsCtrlActions mSettingsCtrl;
    
/* ----- used as temp. containers ----- */    
    public ProvisioningData.AccountData mCurrentAccount = null;
    /**
     * Set when a gui_view element opens; elem children are added to its elements list, and it is
     * appended to the GUI view list when gui_view closes.
     */
    public ProvisioningData.GuiView mCurrentGuiView = null;
    
    public static int START_CODEC_PRIORITY = 300;
    /**
     * One-based count of rule elements in the current rule_list. It is reset when rule_list opens
     * and again when it closes, so each list names its rules from Rule1 upward; three rules give
     * Account/Rule1, Account/Rule2 and Account/Rule3.
     */
    public int mCurrentRule = 0;
    
    /**
     * Each mParsing flag is true from its list element's start tag to its end tag. The data branch
     * of startElement checks these flags in a fixed order to choose the target section.
     */
    private boolean mParsingLoginResponse = false;
    private boolean mParsingCoreData = false;
    private boolean mParsingWifiCodecs = false;
    private boolean mParsingCellCodecs = false;
    private boolean mParsingWifiVideoCodecs = false;
    private boolean mParsingCellVideoCodecs = false;
    private boolean mParsingAccount = false;
    private boolean mParsingRules = false;
    private boolean mParsingExtList = false;
    private boolean mParsingExt = false;
    private boolean mParsingAppData = false;
    private boolean mParsingGuiBehaviours = false;
    private boolean mParsingGuiData = false;
    private boolean mParsingGuiView = false;
    private boolean mParsingLdapData = false;
    private boolean mParsingLdapMap = false;
    private boolean mParsingDns = false;
    
    /**
     * Number of dns entries accepted so far. It stops at two, which yields the keys dnsServer1 and
     * dnsServer2.
     */
    private int mDnsCount = 0;

    /**
     * Supplied by the SAX parser before any element event and read only by logError to report line
     * and column.
     */
    private Locator mLocator;

    /**
     * The name attribute of the enclosing ext element. It prefixes the keys of data and rule
     * elements inside that ext and is reset to an empty string when the ext closes.
     */
    private String parentNameContainer = "";

    /**
     * If provisioningData is non-null it is filled in place; otherwise one is created when
     * cpc_mobile opens.
     */
    public ProvisioningCcsXmlHandler(ProvisioningMap provMap, ProvisioningData provisioningData, ISettingsCtrlActions settingsCtrl) {
        mProvMap = provMap;
        mProvisioningData = provisioningData;
        mSettingsCtrl = settingsCtrl;
    }
    
    @Override
    public void setDocumentLocator(Locator locator) {
        // Stores the locator so error messages can point at the offending position in the XML.
        mLocator = locator;
    }
    
    /**
     * Dispatches on the local name, matched case-insensitively except for "data", which uses an
     * exact match. Container elements only set flags or state. Leaf elements read their attributes
     * and, in most branches, catch conversion errors so that one bad value drops only that
     * setting.
     */
    @Override 
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("cpc_mobile")) {
            // A caller-supplied ProvisioningData is kept, so the parse adds to it instead of
            // replacing it.
            if(mProvisioningData == null)
                mProvisioningData = new ProvisioningData();
        }
        else if (localName.equalsIgnoreCase("login_response")) {
            mParsingLoginResponse  = true;
        }
        else if (localName.equalsIgnoreCase("core_data_list")) {
            mParsingCoreData = true;
        }
        else if (localName.equalsIgnoreCase("codec_list_wifi") ||
                 localName.equalsIgnoreCase("codec_list_audio_wifi") ) {
            mParsingWifiCodecs = true;
        }
        else if (localName.equalsIgnoreCase("codec_list_cell") ||
                 localName.equalsIgnoreCase("codec_list_audio_cell") ){
            mParsingCellCodecs = true;
        }
        else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
            mParsingWifiVideoCodecs = true;
        }
        else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
            mParsingCellVideoCodecs = true;
        }
        else if (localName.equalsIgnoreCase("account_list")) {
            {
				// remove_non_provisioned decides whether accounts missing from this response
				// should be removed.
				String removeNonProvisioned = attributes.getValue("remove_non_provisioned");
				try {
					// An absent attribute gives false, and "true" gives true. A value the boolean
					// Variant cannot parse also ends as false, through the catch below.
					mProvisioningData.setRemoveNonProvisionedAccounts(removeNonProvisioned == null ? false : new Variant(Variant.EVariantType.eBoolean, removeNonProvisioned).getBoolean()); 
				} catch (Exception ex) {
					mProvisioningData.setRemoveNonProvisionedAccounts(false);
				}
            	
            }
        }
        else if (localName.equalsIgnoreCase("account")) { //new account data entity
            // Marks that following data, rule and sip_header elements belong to this account until
            // its end tag.
            mParsingAccount = true;

            // AccountData is an inner class of ProvisioningData, so it is created through the
            // outer instance. It is added to the account list only when the account element
            // closes.
            mCurrentAccount = mProvisioningData.new AccountData();
            
            // Setup account type
            EAccountType accType = EAccountType.Sip;
            // Without a protocol attribute the account type stays Sip; with one, the enum is
            // matched ignoring case.
            String accTypeStr = attributes.getValue("protocol");
            if (accTypeStr != null) {
                accType = EAccountType.valueOfIgnoreCase(accTypeStr);
            }
            
            // Gets an empty value of the Type setting's type and assigns the enum to it, so the
            // account type is stored like any other account setting.
            SimpleSettingValue settingVal = (SimpleSettingValue) EAccSetting.Type.getType().getInstance();
            settingVal.assign(accType);
            mCurrentAccount.data.add(mProvisioningData.new Data("Account/type", settingVal));
            
        }
        else if (localName.equalsIgnoreCase("rule_list")) {
            mParsingRules = true;
            // Restarts rule numbering for this list.
            mCurrentRule = 0;

            // Records that a rule_list was present on the account even when it holds no rule
            // children. This applies only if an account object has been created.
            if (mCurrentAccount != null) {
                mCurrentAccount.rulesListExist = true;
            }
        }
        else if (localName.equalsIgnoreCase("ext_list")) {
            mParsingExtList = true;
        }
        else if (localName.equalsIgnoreCase("ext")) {
            mParsingExt = true;
            
            // The ext name is kept so that child data and rule keys can be built as
            // "<extName>_<name>".
            parentNameContainer = attributes.getValue("name");
            
        }
        else if (localName.equalsIgnoreCase("app_data_list")) {
            mParsingAppData = true;
        }
        else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
            mParsingGuiBehaviours = true;
        }
        else if (localName.equalsIgnoreCase("gui_data_list")) {
            mParsingGuiData = true;
        }
        else if (localName.equalsIgnoreCase("ldap_data_list")) {
            mParsingLdapData = true;
        }
        else if (localName.equalsIgnoreCase("ldap_map_list")) {
           mParsingLdapMap = true;
        }
        else if (localName.equalsIgnoreCase("gui_view")) {
            mParsingGuiView = true;
            
            // A hide attribute that is absent becomes null in the GuiView, meaning the view's
            // visibility is left unspecified.
            String name = attributes.getValue("name");
            String hidden = attributes.getValue("hide");
            
            // Normalize account view names
            String mapName = name;
            // The longer prefixes must be tested before GuiViewAccount, because every account view
            // name starts with it. "GuiViewAccountAdvancedSip" maps to GuiViewAccountAdvanced, and
            // "GuiViewAccount2" maps to GuiViewAccount.
            if (mapName.startsWith("GuiViewAccountFeatures")) {
                mapName = "GuiViewAccountFeatures";
            }
            else if (mapName.startsWith("GuiViewAccountAdvanced")) {
                mapName = "GuiViewAccountAdvanced";
            }
            else if (mapName.startsWith("GuiViewAccount")) {
                mapName = "GuiViewAccount";
            }
            
            // The GuiView keeps both the original name and the normalized map name, and the map
            // name prefixes its element keys.
            mCurrentGuiView = mProvisioningData.new GuiView(name,
                    mapName,
                    hidden == null ? 
                            null : 
                            new Variant(EVariantType.eBoolean, hidden).getBoolean());
        }
        else if (localName.equalsIgnoreCase("status")) {
            // Fills the login response from the status element: success becomes a boolean, and
            // error_text is copied only when present.
            String success = attributes.getValue("success");	
            Log.d("ProvXmlHand","success " + success);
            mProvisioningData.getLoginResponse().success = new Variant(EVariantType.eBoolean, success).getBoolean();
            String error_text = attributes.getValue("error_text");
            Log.d("ProvXmlHand","error_text " + error_text);
            if (error_text != null) mProvisioningData.getLoginResponse().errorText = new Variant(EVariantType.eString, error_text).getString();
        }
        else if (localName.equals("data")) {
            
            // The else-if order below decides which section claims a data element when several
            // flags are true. Login response is checked first, then core data outside accounts and
            // LDAP, then account data, ext data, LDAP, app data, GUI data and ext_list data.
            String name =  attributes.getValue("name");
            String value =  attributes.getValue("value");

            // Known login response fields are converted through Variant, and unknown names are
            // ignored.
            if (this.mParsingLoginResponse) {
                if (name.equalsIgnoreCase("licensekey")) {
                    mProvisioningData.getLoginResponse().licenseKey = new Variant(EVariantType.eString,value).getString();
                }
                else if (name.equalsIgnoreCase("maximumSubscribers")) {
                    // maximumSubscribers goes through the integer Variant, so a non-numeric value
                    // makes getInt fail here, outside any try block.
                    mProvisioningData.getLoginResponse().maximumSubscribers = new Variant(EVariantType.eInt, value).getInt();
                }
                else if (name.equalsIgnoreCase("refreshTimeValue")) {
                    mProvisioningData.getLoginResponse().refreshTimeValue = new Variant(EVariantType.eString, value).getString();
                }
                else if (name.equalsIgnoreCase("refreshURL")) {
                    mProvisioningData.getLoginResponse().refreshUrl = new Variant(EVariantType.eString, value).getString();
                }
                else if (name.equalsIgnoreCase("logoutOnRefreshFailure")) {
                    mProvisioningData.getLoginResponse().logoutOnRefreshFailure = new Variant(EVariantType.eBoolean, value).getBoolean();
                }
                else if (name.equalsIgnoreCase("additionalFromParam")) {
                    mProvisioningData.getLoginResponse().additionalFromParam = new Variant(EVariantType.eString, value).getString();
                }
                else if (name.equalsIgnoreCase("loginExpirationGracePeriod")) {
                    mProvisioningData.getLoginResponse().loginExpirationGracePeriod = new Variant(EVariantType.eString, value).getString();
                }
            }
            else if (this.mParsingCoreData && !this.mParsingAccount && !this.mParsingLdapData) {
                
                // Core data keys are "CoreData/<name>". Core data nested inside an account or an
                // LDAP list is left to those branches.
                ESetting setting = mProvMap.getSetting("CoreData/" + name);
                if (setting != null) {
                    try {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        // Converts a numeric enum index into the enum constant name before
                        // parsing, for the few settings that need it.
                        value = preProcessSettingValue(setting, value);
                        // An encrypted string takes the raw text through assign, and every other
                        // type parses the text with deserializeSimple.
                        if (settingVal instanceof SettingEncryptedString) {
                            settingVal.assign(value);
                        }
                        else {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/" + name, settingVal));
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
            else if (this.mParsingAccount && !this.mParsingExtList) {   //<account><data/>...</account>
                
                // The generic lookup is used because "Account/" keys can name either kind of
                // setting.
                Object setting = mProvMap.get("Account/" + name);
                if (setting != null) {
                    try {
                        SimpleSettingValue settingVal = null;
                        if (setting instanceof ESetting) {
                            settingVal = (SimpleSettingValue)((ESetting)setting).getType().getInstance();
                            value = preProcessSettingValue((ESetting)setting, value);
                        }
                        else if (setting instanceof EAccSetting) {
                            settingVal = (SimpleSettingValue)((EAccSetting)setting).getType().getInstance();
                            value = preProcessSettingValue((EAccSetting)setting, value);
                        }
                        if (settingVal instanceof SettingEncryptedString) {
                            settingVal.assign(value);
                        }
                        else {
                            settingVal.deserializeSimple(value);
                        }
                        // Added to the current account's list and written to settings only later,
                        // by code that reads ProvisioningData.
                        mCurrentAccount.data.add(mProvisioningData.new Data("Account/" + name, settingVal));
                    }
                    catch (Exception e) {
                        if (setting instanceof ESetting) {
                            logError("Invalid value \"" + value + "\" for setting \"" + ((ESetting)setting).getName() + "\".");
                        }
                        else if (setting instanceof EAccSetting) {
                            logError("Invalid value \"" + value + "\" for account setting \"" + ((EAccSetting)setting).getName() + "\".");
                        }
                    }
                }
            }
            else if (this.mParsingAccount && this.mParsingExt) {        // <ext> data within an account, keyed by the ext name
                
                String provMapKey; 
                EAccSetting accSetting;
                
                provMapKey = "Account/" + this.parentNameContainer + "_" + name;
                accSetting = mProvMap.getAccSetting(provMapKey);
                
                if (accSetting != null) {
                    try {
                        SimpleSettingValue settingVal = (SimpleSettingValue)accSetting.getType().getInstance();
                        value = preProcessSettingValue(accSetting, value);
                        settingVal.deserializeSimple(value);
                        mCurrentAccount.data.add(mProvisioningData.new Data(provMapKey, settingVal));
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + value + "\" for account setting \"" + accSetting.getName() + "\".");
                    }
                }
            }                        
             else if (mParsingLdapData) {
                // Inside ldap_map_list the value attribute names the setting and the filter
                // attribute gives its content, with no preprocessing.
                if (mParsingLdapMap) {
                    
                    // <data> within <ldap_map_list>: setting keyed by the value attribute, filled from the filter attribute
                    
                    ESetting setting = mProvMap.getSetting("LdapData/" + value);
                    
                    if (setting != null) {
                        try {
                            String filter = attributes.getValue("filter");
                            
                            SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                            settingVal.deserializeSimple(filter);
                            mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + value, settingVal));
                           
                        }
                        catch (Exception e) {
                            logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                        }
                    }
                    
                    
                }
                else {
                    // Plain LDAP data works like core data, keyed as "LdapData/<name>".
                    ESetting setting = mProvMap.getSetting("LdapData/" + name);
                    if (setting != null) {
                        try {
                            SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                            value = preProcessSettingValue(setting, value);
                            if (settingVal instanceof SettingEncryptedString) {
                                settingVal.assign(value);
                            }
                            else {
                                settingVal.deserializeSimple(value);
                            }
                            mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + name, settingVal));
                        }
                        catch (Exception e) {
                            logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                        }
                    }
                }
            }
            else if (this.mParsingAppData && !this.mParsingExtList) {
                
                // App data is stored in a map keyed by "AppData/<name>", so a later duplicate
                // replaces an earlier one.
                String provMapKey = "AppData/" + name;
                ESetting setting = mProvMap.getSetting(provMapKey);
                if (setting != null) {
                    try {
                        // An existing value object for the same key is reused and parsed again, so
                        // a repeated entry updates it instead of creating a second one.
                        ProvisioningData.Data existingData = mProvisioningData.getAppData().get(provMapKey);
                        SimpleSettingValue settingVal = existingData != null ? existingData.value : null;
                        if (settingVal == null) {
                            settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        }
                        if (settingVal instanceof SettingEncryptedString) {
                            settingVal.assign(value);
                        }
                        else {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
                else {
                    // Falls back to the account setting table under the same AppData key. Only
                    // this path applies preprocessing, and it has no encrypted-string case.
                    EAccSetting accSetting = mProvMap.getAccSetting(provMapKey);
                    if (accSetting != null) {
                        try {
                            SimpleSettingValue settingVal = (SimpleSettingValue)accSetting.getType().getInstance();
                            value = preProcessSettingValue(accSetting, value);
                            settingVal.deserializeSimple(value);
                            mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                        }
                        catch (Exception e) {
                            logError("Invalid value \"" + value + "\" for account setting \"" + (accSetting).getName() + "\".");
                        }
                    }
                }
            }
            else if (this.mParsingGuiData) {
                // GUI data keys are "GuiData/<name>", and values are parsed as given with no index
                // conversion.
                ESetting setting = mProvMap.getSetting("GuiData/" + name);
                if (setting != null) {
                    try {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        if (settingVal instanceof SettingEncryptedString) {
                            settingVal.assign(value);
                        }
                        else {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getGuiData().add(mProvisioningData.new Data("GuiData/" + name, settingVal));
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }                      
            else if (this.mParsingExtList && this.mParsingExt) {        // <ext> data within <ext_list>, keyed by the ext name
              
                String provMapKey; 
                ESetting setting;
                
                provMapKey = "AppData/" + this.parentNameContainer + "_" + name;
                setting = mProvMap.getSetting(provMapKey);
                
                if (setting != null) {
                    try {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        if (settingVal instanceof SettingEncryptedString) {
                            settingVal.assign(value);
                        }
                        else {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                        Log.d("ProvXmlHand","Parsing EXT: " + name + " = " + value);
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
                else {
                    EAccSetting accSetting = mProvMap.getAccSetting(provMapKey);
                    // The one account setting named on this line is skipped when its value is
                    // empty, so an empty entry never reaches the app data map for it. Every other
                    // account setting accepts empty values.
                    if (accSetting != null && (accSetting != EAccSetting.GenbandMobileDn || !TextUtils.isEmpty(value))) {
                        try {
                            SimpleSettingValue settingVal = (SimpleSettingValue)accSetting.getType().getInstance();
                            value = preProcessSettingValue(accSetting, value);
                            settingVal.deserializeSimple(value);
                            mProvisioningData.getAppData().put(provMapKey, mProvisioningData.new Data(provMapKey, settingVal));
                        }
                        catch (Exception e) {
                            logError("Invalid value \"" + value + "\" for account setting \"" + (accSetting).getName() + "\".");
                        }
                    }
                }
            }             
        }        
        else if (localName.equalsIgnoreCase("codec")) {
            String name = attributes.getValue("name");
            String enabled = attributes.getValue("enabled");   
            String priority = attributes.getValue("prio");

            // A missing or unparseable enabled attribute leaves the codec disabled and is logged
            // as an error.
            boolean enabledBool = false;
            int priorityInt = 0;
            
            // The enabled attribute is parsed through the boolean Variant.
            try {
                enabledBool = new Variant(EVariantType.eBoolean, enabled).getBoolean();
            }
            catch (Exception e) {
                logError("Invalid enabled attribute value for codec: " + name);
            }
            
            try {
                // A missing or bad prio attribute leaves the priority at 0 and logs only a
                // warning.
                priorityInt = new Variant(EVariantType.eInt, priority).getInt();
            }
            catch (Exception e) {
                Log.w("ProvXmlHand","Invalid (or not provided) prio attribute value for codec: " + name);
            }

            // Only one codec list is expected to be open at a time, and a codec outside every list
            // is ignored. Audio and video codecs of the same network share the CoreData/CodecWifi
            // or CoreData/CodecCell prefix, so they land in one codecs list and differ only by
            // name.
            if (mParsingWifiCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name, enabledBool, priorityInt));
            }
            else if (mParsingCellCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name, enabledBool, priorityInt));
            }
            else if (mParsingWifiVideoCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name, enabledBool, priorityInt));
            }
            else if (mParsingCellVideoCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name, enabledBool, priorityInt));
            }
        }
        else if (localName.equalsIgnoreCase("rule")) {
            // The counter goes up before the name is built, so the first rule is number 1. Inside
            // an ext named E the name becomes "Account/E_Rule1".
            mCurrentRule++;
            String name;
            if(!mParsingExt)
                name = "Account/Rule" + mCurrentRule;
            else
                name = "Account/" + this.parentNameContainer + "_Rule" + mCurrentRule;
            
            // dispName may stay null, while missing match, remove and add attributes become empty
            // strings.
            String dispName = attributes.getValue("name");
            String match = attributes.getValue("match");  
            if (match == null) {
                match = "";
            }
            String remove = attributes.getValue("remove");
            if (remove == null) {
                remove = "";
            }
            String add = attributes.getValue("add");
            if (add == null) {
                add = "";
            }
            attributes.getValue("numberToTest");
            
            // Rule is an inner class of the current account, so a rule element needs an enclosing
            // account to have been started.
            ProvisioningData.AccountData.Rule newRule = mCurrentAccount.new Rule(name, dispName, match, remove, add);
            
            mCurrentAccount.rules.add(newRule);
        }
        else if (localName.equalsIgnoreCase("sip_header")) {
            // Every attribute is passed through unconverted and may be null when absent. The
            // header entry is appended to the current account.
            String headers = attributes.getValue("headers");
            String action = attributes.getValue("action");
            String methods = attributes.getValue("methods");
            String name = attributes.getValue("name");
            String value = attributes.getValue("value");
            ProvisioningData.AccountData.CustomSipHeader customSipHeader = mCurrentAccount.new CustomSipHeader(headers, action, methods, name, value);
            mCurrentAccount.customSipHeaderList.add(customSipHeader);
        }

        else if (localName.equalsIgnoreCase("gui_behaviour")) {
            // gui_behaviour elements count only inside gui_behaviour_list and are keyed as
            // "GuiBehaviour/<name>".
            if (mParsingGuiBehaviours) {
                String name = attributes.getValue("name");   
                String value = attributes.getValue("value");

                ESetting setting = mProvMap.getSetting("GuiBehaviour/" + name);
                if (setting != null) {
                    try {
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        if (settingVal instanceof SettingEncryptedString) {
                            settingVal.assign(value);
                        }
                        else {
                            settingVal.deserializeSimple(value);
                        }
                        mProvisioningData.getGuiBehaviours().add(mProvisioningData.new Data("GuiBehaviour/" + name, settingVal));
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        }
        else if (localName.equalsIgnoreCase("elem")) {
            if (mParsingGuiView) {
                // hide and ro are each optional, and an absent one becomes null in the element.
                String name = attributes.getValue("name");
                String hidden = attributes.getValue("hide");
                String readonly = attributes.getValue("ro");
                
                // Joins the normalized view name and the element name. For example, element "x" in
                // view "GuiViewAccount2" gets "GuiViewAccount/x", so all account views share
                // element keys.
                String mapName = mCurrentGuiView.mapName + "/" + name;

                try {
                    if(mCurrentGuiView != null)    
                        mCurrentGuiView.elements.add(mProvisioningData.new GuiElement(mapName, hidden == null ? 
                                                                                             null :   
                                                                                                  Boolean.valueOf((new Variant(EVariantType.eBoolean, hidden).getBoolean())), readonly == null ? 
                                                                                                                                                                                       null :  
                                                                                                                                                                                           Boolean.valueOf((new Variant(EVariantType.eBoolean, readonly).getBoolean()))));
                }
                catch (Exception e) {
                    // An unparseable hide or ro value drops only this element.
                    logError( "Invalid value for \"hide\" or \"ro\" attrribute for gui view element \"" + mapName + "\".");
                }
            }
        }
        else if (localName.equalsIgnoreCase("ext")) {
        }
        else if (localName.equalsIgnoreCase("ldap_map")) {
            // One ldap_map yields two entries: "LdapData/<name>" parsed from the filter attribute
            // and "LdapMapData/<name>" parsed from the value attribute.
            if(mParsingLdapMap) {
                
                
                String value =  attributes.getValue("value");
                String name =  attributes.getValue("name");
                
                // Only the LdapData lookup is checked for null; it decides whether this element is
                // processed.
                ESetting setting = mProvMap.getSetting("LdapData/" + name);
                ESetting settingMap = mProvMap.getSetting("LdapMapData/" + name);

                if (setting != null) {
                    try {
                        String filter = attributes.getValue("filter");
                        
                        SimpleSettingValue settingVal = (SimpleSettingValue)setting.getType().getInstance();
                        settingVal.deserializeSimple(filter);
                        // The first entry is added before the second is parsed, so if the second
                        // fails the first stays in the list.
                        mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + name, settingVal));
                        
                        SimpleSettingValue settingVal2 = (SimpleSettingValue)settingMap.getType().getInstance();
                        settingVal2.deserializeSimple(value);
                        mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapMapData/" + name, settingVal2));
                    }
                    catch (Exception e) {
                        logError("Invalid value \"" + name + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        }
        else if (localName.equalsIgnoreCase("dns_list")) {
            // Opens the DNS section, so dns elements are accepted only while it is open.
            mParsingDns = true;
        }
        /**
         * <dns_list>
         *   <dns name="dnsServer1" value="0.0.0.0" override="true"/> 
         *   <dns name="dnsServer2" value="0.0.0.0" override="true"/>
         * </dns_list>
         */
        else if (localName.equalsIgnoreCase("dns")) {
            // The value is stored as raw text with no validation. Entries after the second are
            // ignored, even across several dns_list elements, because the count is never reset.
            String value =  attributes.getValue("value");
            if (mParsingDns && mDnsCount < 2) {
                mDnsCount++;
                mProvisioningData.getCoreData().dnsServers.add(mProvisioningData.new DnsServer("CoreData/dns/dnsServer" + mDnsCount , value) );
            }
        }

    }
    
    /**
     * Mirrors startElement by clearing section flags. Closing an account or gui_view also commits
     * the object built while it was open.
     */
    @Override 
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase("login_response")) {
            mParsingLoginResponse = false;
        }
        else if (localName.equalsIgnoreCase("core_data_list")) {
            mParsingCoreData = false;
        }
        else if (localName.equalsIgnoreCase("codec_list_wifi") ||
                 localName.equalsIgnoreCase("codec_list_audio_wifi") ) {
            mParsingWifiCodecs = false;
        }
        else if (localName.equalsIgnoreCase("codec_list_cell") ||
                 localName.equalsIgnoreCase("codec_list_audio_cell") ){
            mParsingCellCodecs = false;
        }
        else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
            mParsingWifiVideoCodecs = false;
        }
        else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
            mParsingCellVideoCodecs = false;
        }
        else if (localName.equalsIgnoreCase("account")) {
            // The account becomes visible in ProvisioningData only at its end tag, after all its
            // data, rules and headers have been collected.
            this.mParsingAccount = false;
            mProvisioningData.getAccounts().add(mCurrentAccount);
        }
        else if (localName.equalsIgnoreCase("rule_list")) {
            this.mParsingRules = false;
            // Resetting here as well keeps rule numbering per list.
            mCurrentRule = 0;
        }
        else if (localName.equalsIgnoreCase("ext_list")) {
            this.mParsingExtList = false;
        }
        else if (localName.equalsIgnoreCase("ext")) {
            // Clearing the ext name makes later rules and keys in the account use unprefixed names
            // again.
            this.mParsingExt = false;
            
            parentNameContainer = "";
            
        }
        else if (localName.equalsIgnoreCase("app_data_list")) {
            mParsingAppData = false;
        }
        else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
            mParsingGuiBehaviours = false;
        }
        else if (localName.equalsIgnoreCase("gui_data_list")) {
            mParsingGuiData = false;
        }
        else if (localName.equalsIgnoreCase("ldap_data_list")) {
            mParsingLdapData = false;
        }        
        else if (localName.equalsIgnoreCase("ldap_map_list")) {
            mParsingLdapMap = false;
        }        
        else if (localName.equalsIgnoreCase("gui_view")) {
            mParsingGuiView = false;
            // The view is appended with every elem collected since gui_view opened.
            mProvisioningData.getGuiViews().add(mCurrentGuiView);
            
        }
        else if (localName.equalsIgnoreCase("dns_list")) {
            mParsingDns = false;
        }
    }

    /**
     * Change incoming value in Provisioning XML to match value expected in client
     * 
     * @param setting
     * @param value received in provisioning response
     * @return value formatted to match what client expects
     */
    private String preProcessSettingValue(ESetting setting, String value) {
        
        // Provisioned values for these settings are enum indices, and each is replaced by the
        // constant's name. For example "0" becomes the name of the first constant. A non-numeric
        // or out-of-range index throws, and the caller catches it, logs it and drops the setting.
        // RingbackTone and LdapSearchScope are the exceptions for non-numeric text, which they
        // pass through unchanged, so names are accepted as well as indices.
        if (setting == ESetting.VideoQualityLevel) {
            value = EVideoQualityLevel.values()[Integer.parseInt(value)].name();
        }
        else if (setting == ESetting.RingbackTone) {
            try {
                value = ERingbackToneType.values()[Integer.parseInt(value)].name();
            }
            catch (NumberFormatException nfe) {
                // non-numeric value is left as is
            }
        }
        else if (setting == ESetting.LdapSearchScope) {
            // Like RingbackTone, only a NumberFormatException is absorbed; an index past the last
            // constant still throws to the caller.
            try {
                value = ELdapSearchScope.values()[Integer.parseInt(value)].name();
            }
            catch (NumberFormatException nfe) {
                // non-numeric value is left as is
            }
        }
        else if (setting == ESetting.TsmTransport) {
            // provisioned index is one lower than the client enum ordinal
            value = ETsmTransportType.values()[Integer.parseInt(value) + 1].name();
        }
        else if (setting == ESetting.TscfMediaTransport) {
            // A strict index: anything non-numeric throws to the caller's catch.
            value = ETscfSocketTransportType.values()[Integer.parseInt(value)].name();
        }
        
        // Settings not listed above are returned unchanged.
        return value;
    }

    /**
     * Change incoming value in Provisioning XML to match value expected in client
     * 
     * @param setting
     * @param value received in provisioning response
     * @return value formatted to match what client expects
     */
    private String preProcessSettingValue(EAccSetting setting, String value) {
        
        // Account-level version of the same index-to-name conversion for DTMF type, SIP transport
        // and audio encryption. All three require a numeric index, so "1" becomes the second
        // constant's name and text or an out-of-range index throws to the caller.
        if (setting == EAccSetting.DtmfType) {
            value = EDtmfType.values()[Integer.parseInt(value)].name();
        }
        else if (setting == EAccSetting.SipTransport) {
            value = ESipTransportType.values()[Integer.parseInt(value)].name();
        }
        else if (setting == EAccSetting.EncryptAudio) {
            value = EEncryptAudio.values()[Integer.parseInt(value)].name();
        }
        
        // Any other account setting keeps its value as given.
        return value;
    }

    private void logError(String errMsg) {
        // Adds the parser's current line and column to the message, so an invalid value can be
        // found in the provisioning XML.
        Log.e("ProvXmlHand",errMsg + " < XML location - line:" + mLocator.getLineNumber() + " - column:" + mLocator.getColumnNumber() + " >");
    }
}
