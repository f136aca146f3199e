/*
 * Holds the parsed result of a provisioning response as plain mutable containers. These cover the
 * login outcome, core settings with codecs and DNS servers, and per-account settings with dial
 * rules and custom SIP headers. They also cover app, GUI and LDAP settings, and GUI view
 * visibility. Getters return the live lists and map, so callers fill and read them in place.
 * Settings are stored as name/value Data pairs, and name lookups scan linearly and return the
 * first match or null.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningData {

    private LoginResponse mLoginResponse = new LoginResponse();
    private CoreData mCoreData = new CoreData();
    /**
     * Defaults to false and changes only through setRemoveNonProvisionedAccounts.
     */
    private boolean mRemoveNonProvisionedAccounts = false;
    private ArrayList<AccountData> mAccounts = new ArrayList<AccountData>();
    private Map<String, Data> mAppData = new HashMap<String, Data>();
    private ArrayList<Data> mGuiBehaviours = new ArrayList<Data>();
    private ArrayList<Data> mGuiData = new ArrayList<Data>();
    private ArrayList<GuiView> mGuiViews = new ArrayList<GuiView>();
    private ArrayList<Data> mLdapData = new ArrayList<Data>();

    public LoginResponse getLoginResponse() {
        return mLoginResponse;
    }
    public CoreData getCoreData() {
        return mCoreData;
    }
    public boolean getRemoveNonProvisionedAccounts() {
        return mRemoveNonProvisionedAccounts;
    }
    public void setRemoveNonProvisionedAccounts(boolean aValue) {
        mRemoveNonProvisionedAccounts = aValue;
    }
    /**
     * Returns the list itself, not a copy, so entries a caller adds become part of this object.
     */
    public ArrayList<AccountData> getAccounts() {
        return mAccounts;
    }
    public Map<String, Data> getAppData() {
        return mAppData;
    }
    public ArrayList<Data> getGuiBehaviours() {
        return mGuiBehaviours;
    }
    public ArrayList<Data> getGuiData() {
        return mGuiData;
    }
    public ArrayList<Data> getLdapData() {
        return mLdapData;
    }

    public ArrayList<GuiView> getGuiViews(){
        return mGuiViews;
    }

    /**
     * Compares aViewMapName against each view's name field, not its mapName. Returns the first
     * match, or null when nothing matches or the list is empty.
     */
    public GuiView getGuiView(String aViewMapName){
        GuiView ret = null;

        for(GuiView one : mGuiViews){
            if(one.name.equals(aViewMapName)){
                ret = one;
                break;
            }
        }

        return ret;
    }

    // data classes
    public class LoginResponse {
        /**
         * Defaults to false, while the refresh and grace-period fields below default to null. This
         * lets a reader tell a value that was never set from one that was supplied.
         */
        public Boolean success = false;
        public String licenseKey = "";
        public String errorText = "";
        public int maximumSubscribers = 7;
        public String refreshTimeValue = null;
        public String refreshUrl = null;
        public Boolean logoutOnRefreshFailure = null;
        public String loginExpirationGracePeriod = null;
        public String additionalFromParam = new String("");
    }

    /**
     * Like every data class in this file, this is an inner (non-static) class. Instances must
     * therefore be created through a ProvisioningData instance, e.g. provData.new CoreData().
     */
    public class CoreData {
        public ArrayList<Data> data = new ArrayList<Data>();
        public ArrayList<Codec> codecs = new ArrayList<Codec>();
        public ArrayList<DnsServer> dnsServers = new ArrayList<DnsServer>();
    }

    /**
     * Settings for one account. Its type, name, username and domain are read from Data entries
     * named Account/type, Account/accountName, Account/username and Account/domain.
     */
    public class AccountData {
        public ArrayList<Data> data = new ArrayList<Data>();
        public ArrayList<Rule> rules = new ArrayList<Rule>();
        /**
         * Independent of the rules list: adding or removing rules does not change this flag.
         */
        public boolean rulesListExist = false;
        public List<CustomSipHeader> customSipHeaderList = new ArrayList<CustomSipHeader>();

        /**
         * Returns the first entry whose name equals dataName, or null. Any later entry with the
         * same name is never returned.
         */
        public Data getData(String dataName){
            Data ret = null;

            for(Data oneData : data){
                if(oneData.name.equals(dataName)){
                    ret = oneData;
                    break;
                }
            }

            return ret;
        }

        /**
         * One custom SIP header instruction. Its fields are package-private, so code outside the
         * package reads them only through getMap.
         */
        public class CustomSipHeader {
            String sipHeader;
            String sipHeaderAction;
            String sipMethod;
            String headerName;
            String headerValue;

            public CustomSipHeader(String aSipHeader, String aSipHeaderAction, String aSipMethod, String aHeaderName, String aHeaderValue) {
                sipHeader = aSipHeader;
                sipHeaderAction = aSipHeaderAction;
                sipMethod = aSipMethod;
                headerName = aHeaderName;
                headerValue = aHeaderValue;
            }

            /**
             * Builds a new EnumMap holding all five fields. A null field is stored as a null
             * value, which EnumMap permits.
             */
            public Map<ESipHeaderElem, String> getMap(){
                Map<ESipHeaderElem, String> res = new EnumMap<ESipHeaderElem, String>(ESipHeaderElem.class);
                res.put(ESipHeaderElem.Headers, sipHeader);
                res.put(ESipHeaderElem.Action, sipHeaderAction);
                res.put(ESipHeaderElem.Methods, sipMethod);
                res.put(ESipHeaderElem.Name, headerName);
                res.put(ESipHeaderElem.Value, headerValue);
                return res;
            }

        }

        /**
         * Returns EAccountType.Sip when there is no Account/type entry. Otherwise it converts the
         * stored value to EAccountType through SimpleSettingValue.convert, with null as the first
         * argument.
         */
        public EAccountType getAccountType(){
            EAccountType ret = EAccountType.Sip;
            Data data = null;

            data = getData("Account/type");
            if(data != null){
                Object extracted = getData("Account/type").value.convert(null, EAccountType.class);
                ret = (EAccountType)extracted;
            }

            return ret;
        }

        /**
         * Same pattern as getAccountType: returns an empty string when Account/accountName is
         * missing, otherwise the stored value converted to String.
         */
        public String getAccountName(){
            String ret = "";
            Data data = null;

            data = getData("Account/accountName");
            if(data != null){
                Object extracted = getData("Account/accountName").value.convert(null, String.class);
                ret = (String)extracted;
            }

            return ret;
        }

        /**
         * Returns an empty string when Account/username is missing, otherwise the converted value.
         */
        public String getUsername(){
            String ret = "";
            Data data = null;

            data = getData("Account/username");
            if(data != null){
                Object extracted = getData("Account/username").value.convert(null, String.class);
                ret = (String)extracted;
            }

            return ret;
        }

        /**
         * Returns an empty string when Account/domain is missing, otherwise the converted value.
         */
        public String getDomain(){
            String ret = "";
            Data data = null;

            data = getData("Account/domain");
            if(data != null){
                Object extracted = getData("Account/domain").value.convert(null, String.class);
                ret = (String)extracted;
            }

            return ret;
        }

        /**
         * A dial plan rule: a name, a display name, and match/remove/add strings keyed by
         * EDialPlanElem.
         */
        public class Rule {
            public String name = "";
            public String dispName = "";
            public EnumMap<EDialPlanElem, String> value = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);

            public Rule(String aName, String aDispName, String aMatch, String aRemove, String aAdd){
                name = aName;
                dispName = aDispName;
                // Null arguments become empty strings, so after construction each of the three
                // keys maps to a non-null value.
                value.put(EDialPlanElem.Match, aMatch==null ? "" : aMatch);
                value.put(EDialPlanElem.Remove, aRemove==null ? "" : aRemove);
                value.put(EDialPlanElem.Add, aAdd==null ? "" : aAdd);
            }
        }
    }

    /**
     * One codec setting with its enabled flag and priority. Sorting a list of these uses compareTo
     * below.
     */
    public class Codec implements Comparable<Codec> {
        public String name;
        public boolean enabled;
        public int priority;

        public Codec(String aName, boolean aEnabled, int aPriority){
            name = aName;
            enabled = aEnabled;
            priority = aPriority;
        }

        @Override
        public int compareTo( Codec rhs ) {
            // Orders by ascending priority. Comparing priority 3 with priority 1 yields 2, so
            // sorting places the priority-1 codec first. Equal priorities compare as 0.
            return this.priority - rhs.priority;
        }
    }

    public class DnsServer {
        public String name;
        public String value;

        public DnsServer(String aName, String aValue){
            name = aName;
            value = aValue;
        }
    }

    /**
     * A named setting whose SimpleSettingValue callers convert to the type they need, as
     * getAccountType does.
     */
    public class Data {
        public String name;
        public SimpleSettingValue value;

        public Data(String aName, SimpleSettingValue aValue){
            name = aName;
            value = aValue;
        }
    }

    /**
     * Visibility of one GUI view, found by name through getGuiView, with per-element flags in
     * elements.
     */
    public class GuiView {
        public String name = "";
        public String mapName = "";
        public Boolean hidden = null;
        public ArrayList<GuiElement> elements = new ArrayList<GuiElement>();

        public GuiView(String aName, String aMapName, boolean aHidden){
            name = aName;
            mapName = aMapName; 
            // The constructor takes a primitive boolean and boxes it, so the null default is
            // replaced on every construction.
            hidden = aHidden;
        }

    }

    /**
     * Flags for one element of a GUI view. Its constructor takes Boolean wrappers, so null can
     * replace the false defaults.
     */
    public class GuiElement {
        public String name = "";
        public Boolean hidden = false;
        public Boolean readonly = false;

        public GuiElement(String aName, Boolean aHidden, Boolean aReadonly){
            name = aName;
            hidden = aHidden;
            readonly = aReadonly;
        }
    }
}
