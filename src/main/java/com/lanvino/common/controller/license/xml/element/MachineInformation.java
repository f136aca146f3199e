/*
 * Describes a machine by hard disk identifiers, MAC address, motherboard and an attached Hardware
 * item list, with getters and chainable setters.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class MachineInformation implements Serializable {
    private static final long serialVersionUID = 2555242804482418189L;
    
    private String _harddiskPnpId;

    private String _harddiskSn;

    /**
     * This is null until setHardware runs, so getHardware can return null even though a
     * constructed Hardware always has its own list.
     */
    private Hardware _hardware;

    private String _macAddress;

    private String _motherboard;

    public String getHarddiskPnpId(){
    	return _harddiskPnpId;
    }
    
    public String getHarddiskSn(){
    	return _harddiskSn;
    }
    
    public Hardware getHardware(){
    	return _hardware;
    }
    
    public String getMacAddress(){
    	return _macAddress;
    }
    
    public String getMotherboard(){
    	return _motherboard;
    }
    
    /**
     * Each setter returns this so the whole description can be built in one expression, and values
     * are stored without validation.
     */
    public MachineInformation setHarddiskPnpId(String vHarddiskPnpId) {
        _harddiskPnpId = vHarddiskPnpId;
        return this;
    }

    public MachineInformation setHarddiskSn(String vHarddiskSn) {
        _harddiskSn = vHarddiskSn;
        return this;
    }

    public MachineInformation setHardware(Hardware vHardware) {
        _hardware = vHardware;
        return this;
    }

    public MachineInformation setMacAddress(String vMacAddress) {
        _macAddress = vMacAddress;
        return this;
    }

    public MachineInformation setMotherboard(String vMotherboard) {
        _motherboard = vMotherboard;
        return this;
    }

}
