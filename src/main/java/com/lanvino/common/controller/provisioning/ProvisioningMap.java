package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps provisioning element names to an ESetting, EAccSetting or IGuiKey.
 */
public abstract class ProvisioningMap {

    protected Map<String, Object> mProvMap = new HashMap<String, Object>();

    /**
     * This value is used as value for Provisioning elements that are not mapped to anything in the app.
     * It keeps their names in the provisioning map; get() returns null for them without a warning.
     * */
    protected static final Object NotImplemented = new Object();

    // constructor

    public ProvisioningMap(Map<String, IGuiKey> aProvGuiKeysMap){

        // initialize map with values

        initMap();

        // initialize inner map for gui elements

        for(Map.Entry<String, IGuiKey> one : aProvGuiKeysMap.entrySet()){
            // GUI keys are added after initMap, so a GUI key with the same name replaces the
            // initMap entry. A null key is stored as NotImplemented, which keeps the name known.
            mProvMap.put(one.getKey(), one.getValue() == null ? NotImplemented : one.getValue());               
        }
    }

    // methods

    /**
     * initializes the provisioning map. For each provisioning element and the ESetting, EAccSetting or IGuiKey it maps to
     */
    protected abstract void initMap();

    /**
     * 
     * @param aElemName Name of provisioning element
     * @return ESetting, EAccSetting or IGuiKey mapped to the provisioning element. null if nothing is mapped.
     */
    public Object get(String aElemName){
        // A missing name is logged as unknown. A name mapped to NotImplemented also returns null,
        // but with no warning.
        Object ret = mProvMap.get(aElemName);
        if(ret == null){
            Log.w("ProvisioningMap", "Unknown provisioning element: " + aElemName);
        } else if (ret == NotImplemented){
            ret = null;
        }
        return ret;
    }

    /**
     * Returns null for unknown, unimplemented or wrongly typed elements. Unknown ones also log a
     * warning in get, and the second get call here logs it again.
     */
    public ESetting getSetting(String aElemName) {
        ESetting ret = null;

        Object extracted = get(aElemName);
        if(extracted instanceof ESetting){
            ret = (ESetting)get(aElemName);
        } else {
            if(extracted != null) Log.d("ProvisioningMap", "Element can't be mapped to ESetting: " + aElemName);
        }

        return ret;
    }

    public EAccSetting getAccSetting(String aElemName) {
        EAccSetting ret = null;

        Object extracted = get(aElemName);
        if(extracted instanceof EAccSetting){
            ret = (EAccSetting)get(aElemName);
        } else {
            // A type mismatch logs at error level here and for IGuiKey, but only at debug level
            // for ESetting.
            if(extracted != null) Log.e("ProvisioningMap", "Element can't be mapped to EAccSetting: " + aElemName);
        }

        return ret;
    }

    public IGuiKey getGuiKey(String aElemName){
        IGuiKey ret = null;

        Object extracted = get(aElemName);
        if(extracted instanceof IGuiKey){
            ret = (IGuiKey)get(aElemName);
        } else {
            if(extracted != null) Log.e("ProvisioningMap", "Element can't be mapped to IGuiKey: " + aElemName);
        }

        return ret;
    }
}
