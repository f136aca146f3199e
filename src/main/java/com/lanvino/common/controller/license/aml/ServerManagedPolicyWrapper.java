/*
 * Wraps ServerManagedPolicy and delegates access decisions to it unchanged. Before a server
 * response is passed on, it fills in default validity, grace and retry extras when the response
 * carries none. ServerManagedPolicy then reads those extras, just as it reads server-supplied
 * ones.
 */
package com.lanvino.common.controller.license.aml;

import android.content.Context;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.ServerManagedPolicy;
import com.lanvino.common.util.Log;

public class ServerManagedPolicyWrapper implements Policy {

    private ServerManagedPolicy policy = null;

    public ServerManagedPolicyWrapper(Context context, Obfuscator obfuscator){
        policy = new ServerManagedPolicy(context, obfuscator);
    }

    @Override
    public boolean allowAccess() {
        Log.d(ServerManagedPolicyWrapper.class.getSimpleName(), "allowAccess = " + policy.allowAccess());
        return policy.allowAccess();
    }

    @Override
    public void processServerResponse(LicenseResponse response, ResponseData rawData) {

        // A null rawData, or one whose extras are already set, is passed through untouched.
        if(rawData != null && (rawData.extra == null || rawData.extra.equals(""))){
            // Server sent no extras, so supply default validity and retry values.
            long now = System.currentTimeMillis();
            long validityTimestamp = now + 20*24*60*60*1000L; // 20 days
            // The L suffix makes the final multiplication long. 25 days is 2,160,000,000 ms, which
            // exceeds the int maximum; with now = 0 the result is
            // VT=1728000000&GT=2160000000&GR=20.
            long googlePlayValidityTimestamp = now + 25*24*60*60*1000L; // 25 days
            long googlePlayRetriesCount = 20; // 20 times

            rawData.extra = "VT=" + String.valueOf(validityTimestamp) + "&GT=" + String.valueOf(googlePlayValidityTimestamp) + "&GR=" + String.valueOf(googlePlayRetriesCount);
        }

        // Whether the extras came from the server or from the defaults above, the wrapped policy
        // applies them.
        policy.processServerResponse(response, rawData);
    }

}
