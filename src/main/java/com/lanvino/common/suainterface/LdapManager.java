/*
 * Looks up contacts in an LDAP directory. It reads the server, credentials, base DNs, scope and
 * the attribute names to match and extract from the settings controller. search builds a filter
 * from the enabled fields and drives the native LdapJni_swig binding: connect, search, count, then
 * an entry-by-entry and attribute-by-attribute walk, mapping each entry into an
 * LdapContactDataObject. These native calls take no handle, so the connection, result set and
 * current entry and attribute are held on the native side, and the calls depend on being made in
 * that order. getInstance hands out one shared instance, and the native libraries load when the
 * class is initialised.
 */
package com.lanvino.common.suainterface;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.LdapJni_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LdapManager
{
    /**
     * Shared instance returned by getInstance, created on the first call.
     */
    private static LdapManager mInstance = null;

    private IController mController;
    /**
     * Source of every LDAP setting. search reads it again on each call, so changed settings apply
     * to the next lookup without recreating the manager.
     */
    private ISettingsCtrlActions mSettingsCtrl;


    /**
     * Loads the native libraries at class initialisation, before the constructor or search can
     * reach the JNI binding.
     */
    static
    {
        Utils.loadCPLibraries();
    }

    /**
     * Stores the controllers and initialises the native LDAP layer; search initialises it again
     * before each connect.
     */
    public LdapManager(IController controller, ISettingsCtrlActions settingsCtrl)
    {
        Log.d("LdapManager","LdapManager constructor");
        this.mController = controller;
        this.mSettingsCtrl = settingsCtrl;
        LdapJni_swig.LdapInit();
    }

    /**
     * Creates the instance on the first call only; later calls return that instance and ignore
     * their arguments.
     */
    public static LdapManager getInstance(IController controller, ISettingsCtrlActions settingsCtrl)
    {
        Log.i("LdapManager", "getInstance");
        if (mInstance == null)
            mInstance = new LdapManager(controller, settingsCtrl);
        return mInstance;
    }

    // Escapes the characters that have a special meaning inside an LDAP filter value
    private static String escapeLdapFilterValue(String value)
    {
        // Each special character becomes a backslash followed by its two-digit hex code, as LDAP
        // string filters expect, so it matches literally instead of acting as a wildcard or
        // opening or closing a clause: "a*(b" becomes "a\2a\28b". Every other character, spaces
        // included, passes through unchanged, and a null value throws NullPointerException at
        // toCharArray.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                // The backslash is escaped as well, since it starts every escape sequence.
                case '\\': escaped.append("\\5c"); break;
                case '*':  escaped.append("\\2a"); break;
                case '(':  escaped.append("\\28"); break;
                case ')':  escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default:   escaped.append(c); break;
            }
        }
        return escaped.toString();
    }

    //method to perform the ldap lookup
    public List<LdapContactDataObject> search(String needle)
    {
        // Returned on every path, so the caller gets an empty list, not null, when the server is
        // unset, login fails or the search fails.
        List<LdapContactDataObject> newDirectorySearchData = new ArrayList<LdapContactDataObject>();

        // Login information
        String server = mSettingsCtrl.getStr(ESetting.LdapServer);
        Boolean useSSL = mSettingsCtrl.getBool(ESetting.LdapUseSSL);
        // A null or empty server setting skips the lookup entirely.
        if( (server != null) && (server.length() != 0) )
        {
            String url;
            if(useSSL)
                url = "ldaps://" + server;  //this is ssl
            else
                url = "ldap://" + server;   //this is non-ssl

            String username = mSettingsCtrl.getStr(ESetting.LdapUserName);
            String password = mSettingsCtrl.getStr(ESetting.LdapPassword);

            // Initialises the native layer before every connect, not only in the constructor.
            LdapJni_swig.LdapInit();
            int loggedIn = LdapJni_swig.LdapConnect(url,username,password);

            // A negative result means login failed; the method then returns the empty list without
            // searching.
            if(loggedIn < 0)
            {
                //login failure
                Log.e("Login Failure");
            }
            else
            {
                // Login success

                String rootDn = mSettingsCtrl.getStr(ESetting.LdapRootDN);
                String baseDn = mSettingsCtrl.getStr(ESetting.LdapSearchBaseDN);
                // The scope is passed to the native search as the raw integer setting, with no
                // range check here.
                int scopeSetting = mSettingsCtrl.getInt(ESetting.LdapSearchScope);
                Log.d("LdapManager","scopeSetting "+scopeSetting);

                // Escaping runs before the alternate needle is built, so both needles carry
                // escaped text and only the wildcards added below stay unescaped.
                needle = escapeLdapFilterValue(needle);

                // For "first last" input also search the display name as "last* first"
                boolean altsearch = false;
                String tempStr = "";
                String altNeedle = "";
                // Only the first space splits the input: "John Smith" gives tempStr "John" and
                // altNeedle "Smith* John", so the display name can also match as last name then
                // first name; "Ann Lee Ray" gives "Lee Ray* Ann".
                if (needle.contains (" ")) {
                    altsearch = true;
                    tempStr = needle.substring(0, needle.indexOf(" "));
                    altNeedle = needle.substring(needle.indexOf(" ") + 1) + "* " + tempStr;   
                }

                // Setup search key
                String searchPattern = new String("");

                // Each enabled field appends one prefix clause "(attribute=needle*)", with the
                // attribute name taken from that field's setting. Clauses are joined directly in
                // this fixed order, and if no field is enabled the pattern stays empty.
                if(mSettingsCtrl.getBool(ESetting.LdapFilterDisplayName))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.DisplayName)+"="+needle+"*)";
                    if (altsearch) {
                        // The alternate clause applies to the display-name field only: for "John
                        // Smith" it adds "(<display attribute>=Smith* John*)".
                        searchPattern += "("+mSettingsCtrl.getStr(ESetting.DisplayName)+"="+altNeedle+"*)";
                    }
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterFirstName))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.FirstName)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterLastName))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.LastName)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterSoftphone))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.Softphone)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterJobTitle))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.JobTitle)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterDepartment))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.Department)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterCity))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.City)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterWorkPhone))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.WorkPhone)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterHomePhone))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.HomePhone)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterMobilePhone))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.MobilePhone)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterEmail))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.Email)+"="+needle+"*)";
                }
                if(mSettingsCtrl.getBool(ESetting.LdapFilterJabber))
                {
                    searchPattern += "("+mSettingsCtrl.getStr(ESetting.Jabber)+"="+needle+"*)";
                }

                Log.d("LdapManager","searchPattern: "+searchPattern);
                // A negative result means the search failed, so the connection is closed before
                // the empty list is returned.
                int searchResult = LdapJni_swig.LdapSearch(searchPattern,rootDn,baseDn,scopeSetting);

                if(searchResult < 0)
                {
                    Log.d("LdapManager","search failure "+searchResult);
                    LdapJni_swig.LdapDisconnect();
                }
                else
                {
                    //setup contact variables
                    int validEntry;
                    String nextAttr=null;
                    String displayName = new String("");
                    String lastName    = new String("");
                    String firstName   = new String("");
                    String work        = new String("");
                    String home        = new String("");
                    String email       = new String("");
                    String mobile      = new String("");
                    String jabber         = new String("");
                    String softphone   = new String("");
                    String department     = new String("");

                    //get number of items found for this search
                    int itemCount = LdapJni_swig.LdapSearchCount();
                    Log.d("LdapManager","Matched "+itemCount);


                    //if we found an entry
                    if(itemCount > 0)
                    {
                        //get the first entry
                        validEntry = LdapJni_swig.LdapSearchFirstEntry();

                        while (validEntry >= 0)
                        {
                            //get the first attribute
                            nextAttr = LdapJni_swig.LdapSearchFirstAttribute();
                            // Reset for each entry, so an attribute missing from this entry does
                            // not keep the previous entry's value.
                            displayName = "";
                            lastName = "";
                            firstName = "";
                            work = "";
                            home = "";
                            email = "";
                            mobile = "";
                            softphone = "";
                            department = "";
                            jabber = "";

                            // walk all values in this entry
                            while(nextAttr.length() != 0)
                            {
                                // Logs each attribute name and its value for diagnosis.
                                if (!TextUtils.isEmpty(nextAttr))
                                {
                                    Log.d("LdapManager","attribute: "+nextAttr);
                                    Log.d("LdapManager","attribute value: "+LdapJni_swig.LdapSearchAttributeValues());
                                }

                                //save off the value
                                if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.DisplayName).trim()))
                                {
                                    displayName = LdapJni_swig.LdapSearchAttributeValues();
                                    Log.d("LdapManager","Display Name "+displayName);
                                }
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.FirstName).trim()))
                                    firstName = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.LastName).trim()))
                                    lastName = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.MobilePhone).trim()))
                                    mobile = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.Email).trim()))
                                    email = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.WorkPhone).trim()))
                                    work = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.HomePhone).trim()))
                                    home = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.Softphone).trim()))
                                    softphone = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.Department).trim()))
                                    department = LdapJni_swig.LdapSearchAttributeValues();
                                else if(nextAttr.equals(mSettingsCtrl.getStr(ESetting.Jabber).trim()))
                                    jabber = LdapJni_swig.LdapSearchAttributeValues();

                                //get next attribute
                                nextAttr = LdapJni_swig.LdapSearchNextAttribute();
                            }

                            //check names to see what to add to contact
                            LdapContactDataObject tmpContact = new LdapContactDataObject(displayName,-1,firstName,lastName,mobile);


                                // Display name, first name, last name and mobile go into the
                                // constructor, with -1 as the second argument. The remaining
                                // fields are set only when non-empty; for empty values their
                                // setters are not called.
                                if(email.length() != 0)
                                    tmpContact.setEmailAddress(email);
                                if(work.length() != 0)
                                    tmpContact.setBusinessPhoneNumber(work);
                                if(home.length() != 0)
                                    tmpContact.setHomePhoneNumber(home);
                                if(softphone.length() != 0)
                                	tmpContact.setSoftphone(softphone);
                                if(department.length() != 0)
                                	tmpContact.setDepartment(department);
                                if(jabber.length() != 0)
                                    tmpContact.setJabber(jabber);

                            //add our contact to the array
                            newDirectorySearchData.add(tmpContact);

                            //get the next entry
                            validEntry = LdapJni_swig.LdapSearchNextEntry();
                        }
                    }

                    // Closes the connection after a successful search, whether or not any entries
                    // matched.
                    LdapJni_swig.LdapDisconnect();
                }
            }
        }
        else
        {
            //no ldap_server
            Log.e("LdapManager", "Bad ldap server setting");
        }
        // Contacts are in the order the native entry walk returned them.
        return newDirectorySearchData;
    }

}
