/*
 * Collects a client license's values in mutable fields filled one by one through void setters.
 * Only the duration, expiry and refresh settings can be read back through getters.
 * MachineInformation, Message, Refresh and Signature are built separately and attached by
 * reference, so later changes to those objects show through here. Every field is null or zero
 * until its setter runs.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class ClientLicense implements Serializable {
    /**
     * The serial version is fixed, so changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 4517167207287056025L;
    
    /**
     * This stays null until setRefresh runs, and getRefresh returns that same reference, so
     * callers must check for null before reading its intervals.
     */
    private Refresh _refresh;

    private String _brand;
    private int _certificateId;
    private String _clientVersion;
    private long _clientTime;
    /**
     * Duration and expiry are stored as given with no range check, so zero can mean either unset
     * or an explicit zero.
     */
    private int _duration;
    private int _expires;
    private String _instanceKey;
    private String _key;
    private String _language;
    private String _machineHash;
    private MachineInformation _machineInformation;
    private String _machineName;
    private Message _message;
    private Signature _signature;
    private String _userPortionAor;
    private int _version;
    private String _state;

    public int getDuration(){
    	return _duration;
    	
    }
    
    public int getExpires(){
    	return _expires;
    	
    }
    
    public Refresh getRefresh(){
    	return _refresh;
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

    public void setDuration(int vDuration) {
        _duration = vDuration;
    }

    public void setExpires(int vExpires) {
        _expires = vExpires;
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

    public void setMachineHash(String vMachineHash) {
        _machineHash = vMachineHash;
    }

    public void setMachineInformation(MachineInformation vMachineInformation) {
        _machineInformation = vMachineInformation;
    }

    public void setMachineName(String vMachineName) {
        _machineName = vMachineName;
    }

    public void setMessage(Message vMessage) {
        _message = vMessage;
    }

    public void setRefresh(Refresh vRefresh) {
        _refresh = vRefresh;
    }

    public void setSignature(Signature vSignature) {
        _signature = vSignature;
    }

    public void setState(String vState) {
        _state = vState;
    }

    public void setUserPortionAor(String vUserPortionAor) {
        _userPortionAor = vUserPortionAor;
    }

    public void setVersion(int vVersion) {
        _version = vVersion;
    }

}
