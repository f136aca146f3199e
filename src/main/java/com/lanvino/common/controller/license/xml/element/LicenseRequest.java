/*
 * Gathers the fields of a license request, read and written through plain getters and setters,
 * plus a list of per-account entries. Most fields start null or zero. The key source URL starts
 * empty, the maximum subscriber count starts as the string "7" and the account list starts empty,
 * so those getters return a usable value before any setter runs. Nested MachineInformation and
 * AccountInfo objects are held by reference, not copied.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LicenseRequest implements Serializable {
    private static final long serialVersionUID = 8383039133122439848L;
    
    private String _licenseMode;
    
    private String _brand;
    private int _certificateId;
    private String _clientVersion;
    private long _clientTime;
    private String _instanceKey;
    private String _key;
    private String _language;
    /**
     * The empty default lets getKeySourceUrl return non-null unless setKeySourceUrl is passed
     * null.
     */
    private String _keySourceUrl = "";
    private String _machineHash;
    private MachineInformation _machineInformation;
    private String _machineName;
    /**
     * This is kept as a string rather than a number, so the setter stores any text without parsing
     * it.
     */
    private String _maximumSubscribers = "7";
    private String _userPortionAor;
    private int _version;
    
    /**
     * getAccounts returns this list itself, so callers add entries to it directly. setAccounts
     * swaps the whole reference, and passing null makes getAccounts return null.
     */
    private List<AccountInfo> _accounts = new ArrayList<AccountInfo>();
    
    /**
     * A plain record of one account's type, state and user. It has no setters, so outside this
     * package its values stay as given to the constructor.
     */
    public static class AccountInfo {
    	String _type;
    	String _state;
    	String _user;
    	
    	public AccountInfo(String type, String state, String user){
    		_type = type;
    		_state = state;
    		_user = user;
    	}
    	
    	public String getType(){
    		return _type;
    	}
    	
    	public String getState(){
    		return _state;
    	}
    	
    	public String getUser(){
    		return _user;
    	}
    }
    
    
    public LicenseRequest() {
        super();
    }

    public String getBrand() {
        return _brand;
    }

    public int getCertificateId() {
        return _certificateId;
    }

    public String getClientVersion() {
        return _clientVersion;
    }

    public long getClientTime() {
        return _clientTime;
    }

    public String getInstanceKey() {
        return _instanceKey;
    }

    public String getKey() {
        return _key;
    }

    public String getLanguage() {
        return _language;
    }
    
    public String getLicenseMode() {
    	return _licenseMode;
    }

    public String getMachineHash() {
        return _machineHash;
    }

    public MachineInformation getMachineInformation() {
        return _machineInformation;
    }

    public String getMachineName() {
        return _machineName;
    }

    public String getUserPortionAor() {
        return _userPortionAor;
    }

    public String getKeySourceUrl() {
        return _keySourceUrl;
    }
    
    public int getVersion() {
        return _version;
    }
    
    public String getMaximumSubscribers() {
        return _maximumSubscribers;
    }
    
    public List<AccountInfo> getAccounts() {
    	return _accounts;
    }

    public void setBrand(String vBrand) {
        _brand = vBrand;
    }

    public void setCertificateId(int vCertificateId) {
        _certificateId = vCertificateId;
    }

    public void setClientVersion(String vClientVersion) {
        _clientVersion = vClientVersion;
    }

    public void setClientTime(long vClientTime) {
        _clientTime = vClientTime;
    }

    public void setInstanceKey(String vInstanceKey) {
        _instanceKey = vInstanceKey;
    }

    public void setKey(String vKey) {
        _key = vKey;
    }

    public void setLanguage(String vLanguage) {
        _language = vLanguage;
    }
    
    /**
     * License mode has no default and is null until this runs.
     */
    public void setLicenseMode(String licenseMode) {
    	_licenseMode = licenseMode;
    }

    public void setMachineHash(String vMachineHash) {
        _machineHash = vMachineHash;
    }

    public void setMachineInformation(MachineInformation vMachineInformation) {
        _machineInformation = vMachineInformation;
    }

    public void setMachineName(String vMachineName) {
        _machineName = vMachineName;
    }

    public void setUserPortionAor(String vUserPortionAor) {
        _userPortionAor = vUserPortionAor;
    }

    public void setKeySourceUrl(String vKeySourceUrl) {
        _keySourceUrl = vKeySourceUrl;
    }
    
    public void setVersion(int vVersion) {
        _version = vVersion;
    }
    
    public void setMaximumSubscribers(String maximumSubscribers) {
        _maximumSubscribers = maximumSubscribers;
    }
    
    public void setAccounts(List<AccountInfo> accounts) {
    	_accounts = accounts;
    }
    
}
