/*
 * Carries the caller and callee values of a click-to-call request and exposes them to ksoap2 as an
 * indexed object with two properties. Index 0 is ctcFromParty and index 1 is ctcToParty in
 * getProperty, getPropertyInfo and setProperty, so these must stay aligned with the count that
 * getPropertyCount returns. Equality and hashing compare both fields and treat two nulls as equal.
 */
package com.lanvino.common.util.genband.click2call;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ClickToCallInputDO implements KvmSerializable
{

    private String ctcFromParty;
    private String ctcToParty;

    public void setCtcFromParty(String ctcFromParty) {
        this.ctcFromParty = ctcFromParty;
    }  
    
    public void setCtcToParty(String ctcToParty) {
        this.ctcToParty = ctcToParty;
    }      

    @Override
    public int hashCode() {
        // This uses the usual 31-multiplier fold, so equal objects hash alike. For example, with
        // both fields null the result is 31*(31*1+0)+0 = 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ctcFromParty == null) ? 0 : ctcFromParty.hashCode());
        result = prime * result + ((ctcToParty == null) ? 0 : ctcToParty.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ClickToCallInputDO other = (ClickToCallInputDO) obj;
        if (ctcFromParty == null)
        {
            if (other.ctcFromParty != null)
            {
                return false;
            }
        }
        else if (!ctcFromParty.equals(other.ctcFromParty))
        {
            return false;
        }
        if (ctcToParty == null)
        {
            if (other.ctcToParty != null)
            {
                return false;
            }
        }
        else if (!ctcToParty.equals(other.ctcToParty))
        {
            return false;
        }
        return true;
    }

    @Override
    public Object getProperty(int index) {
        // Any index other than 0 or 1 yields null.
        switch (index) {
        case 0:
            return ctcFromParty;
        case 1:
            return ctcToParty;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // This count must match the number of indices handled by the switch statements below.
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        // Fills the name and type of the caller's PropertyInfo. An out-of-range index leaves it
        // untouched, and the Hashtable argument is not read.
        switch (index) {
        case 0:
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ctcFromParty";
            break;
        case 1:
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ctcToParty";
            break;            
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
        case 0:
            // The value is stored as value.toString(), so a null value throws
            // NullPointerException. Indices other than 0 and 1 are ignored.
            ctcFromParty = value.toString();
            break;
        case 1:
            ctcToParty = value.toString();
            break;
        }
    }
}
