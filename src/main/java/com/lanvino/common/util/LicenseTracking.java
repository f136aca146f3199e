/*
 * Reports this client's license usage to a tracking server. trackLicense takes the first account's
 * user@domain as the main AOR, collects type, state and AOR for every account, and runs
 * performLicenseTracking on a new thread. That method skips an AOR whose refresh time hasn't
 * arrived, posts XML built by prepareRequest, follows up to five redirects and parses the reply's
 * duration. It then records the next refresh time in mTrackedAors, a list shared by all calls.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.LicenseRequest.AccountInfo;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LicenseTracking
{    
    public static void trackLicense(ISettings<ESetting> settings, IAccountsCtrlActions accountCtrlActions) {
        // A null key leaves the choice to performLicenseTracking, which then picks the production
        // or demo key from settings.
        trackLicense(null, settings, accountCtrlActions);
    }    
    
    public static void trackLicense(final String ltsKey, final ISettings<ESetting> settings, IAccountsCtrlActions accountCtrlActions) {
        Account mainAccount = null;
        // Checking the size first avoids calling get(0) on an empty account list.
        if (accountCtrlActions.getAccountsSize() > 0) {
            mainAccount = accountCtrlActions.getAccounts().get(0);
        }  
        if (mainAccount == null) {
            Log.d("LicTracking", "Skipping LTS: no account information");
            return;
        }
        // Both parts are required because the resulting AOR is the key used to throttle repeat
        // requests.
        if (TextUtils.isEmpty(mainAccount.getUserName()) || TextUtils.isEmpty(mainAccount.getDomain())) {
            Log.d("LicTracking", "Skipping LTS: no username or domain information");
            return;
        }
        
        // Values are computed on the calling thread and captured as finals for the worker thread.
        final String aor = mainAccount.getUserName() + "@" + mainAccount.getDomain();
        
        final List<Account> allAccounts = accountCtrlActions.getAccounts();
        final List<AccountInfo> accountInfos = new ArrayList<AccountInfo>();
        if (allAccounts != null) {
            for (Account acc : allAccounts) {
                // Any type other than Sip is reported as "XMPP".
                AccountInfo accountInfo = new AccountInfo(acc.getType() == EAccountType.Sip ? "SIP" : "XMPP",
                        acc.isEnabled() ? "Enabled" : "Disabled",
                        acc.getUserName() + "@" + acc.getDomain());
                accountInfos.add(accountInfo);
            }
        }
        
        // the request is blocking, so run it on a separate thread
        new Thread(new Runnable(){
            @Override
            public void run (){
                performLicenseTracking(ltsKey, settings, aor, accountInfos);
            }
        }).start();
    }

    /**
     * Fills the fixed request fields. The hashed, Base64-encoded device id is reused as machine
     * hash, disk serial and MAC address, and the raw device id becomes the machine name. If
     * serialization throws, the error is logged and an empty string is returned.
     */
    private static String prepareRequest(String aor, String key, String brand, List<AccountInfo> accountInfos) {
        LicenseRequest licRequest = new LicenseRequest();

        licRequest.setCertificateId(2);
        licRequest.setInstanceKey("");
        licRequest.setLanguage("en-US");
        licRequest.setLicenseMode("StandAlone");

        String deviceId = Utils.getDeviceId();
        String machineHashBase64 = LicenseUtil.digestMessageAndEncode(deviceId);
        licRequest.setMachineHash(machineHashBase64);
        MachineInformation mi = new MachineInformation()
                .setHarddiskPnpId("")
                .setHarddiskSn(machineHashBase64)
                .setHardware(new Hardware())
                .setMacAddress(machineHashBase64)
                .setMotherboard("");
        licRequest.setMachineInformation(mi);
        licRequest.setMachineName(deviceId);
        licRequest.setUserPortionAor(aor);
        licRequest.setVersion(4);
        licRequest.setBrand(brand);
        licRequest.setClientVersion(Utils.getFullVersion());
        // Client time is sent in whole seconds since the epoch.
        long nowInSec = System.currentTimeMillis() / 1000;
        licRequest.setClientTime(nowInSec);
        licRequest.setKey(key);
        
        licRequest.setAccounts(accountInfos);

        String lic = new String("");
        try {
            lic = LicenseParser.serializeRequest(licRequest);

        } catch (Exception e) {
            Log.e("LicTracking", "Unable to build license tracking request", e);
        }

        return lic;
    }
    
    /**
     * Shared by all tracking threads. Iterating a synchronized list still needs an explicit lock
     * on it, which is why each loop over it sits in a synchronized block.
     */
    static List<TrackedAor> mTrackedAors = Collections.synchronizedList(new ArrayList<TrackedAor>());
    
    /**
     * Sends a LTS request BLOCKING for a given AOR.
     * 
     * Method sends a LTS (License tracking server) request to the server configured in settings.
     * While request is sent method is blocking, hence it should not be called from GUI thread.
     * If configured server replies with a redirection (HTTP 3xx) we handle it automatically.
     * 
     * Upon successful return from this method, the http connection will be disconnected.
     * 
     * Besides sending the network request if success is returned, method will remember that it already sent notification for the AOR
     * to avoid LTS server floods.
     * 
     * @param ltsKey LTS key; if empty, the production or demo key from settings is used
     * @param settings settings providing server URL, keys and brand
     * @param aor user@domain of the main account
     * @param accountInfos information about all accounts
     * @return boolean true if request was sent successfully, otherwise false
     * 
     */
    public static boolean performLicenseTracking(String ltsKey, 
            ISettings<ESetting> settings,
            String aor,
            List<AccountInfo> accountInfos) {
        
        String url = settings.getStr(ESetting.CpLicenseServerUrl);
        
        long nowInSec = System.currentTimeMillis() / 1000;
        Log.d("LicTracking", "performLicenseTracking() url = " + url + ", now = " + nowInSec);

        StringBuffer licenseServerResponse = new StringBuffer();
        int num_attempts = 0;
        String newUrl = null;
        synchronized(mTrackedAors) {
            try {

                for (TrackedAor tAor : mTrackedAors) {
                    // Example: with nextRefresh 1000, a call at second 999 returns true without a
                    // request; a call at second 1000 proceeds.
                    if (tAor.aor.equals(aor) && nowInSec < tAor.nextRefresh) {
                        Log.d("LicTracking", "Skipping LTS for aor " + tAor.aor);
                        return true;
                    }
                }
                
            } catch (Exception e) {
                Log.e("LicTracking", "Tracked aor error " + e);
            }
        }
        
        int responseCode;
        newUrl = url;
        // Each pass makes one attempt. A 3xx reply clears done and moves newUrl to the Location
        // header, and the loop ends when done is set or after five attempts.
        while (true) {
            HttpURLConnection urlConnection;

            boolean done = true;
            responseCode = 0;
            try {
                num_attempts += 1;
                Log.d("LicTracking", "License tracking request to " + newUrl);
                
                URL w = new URL(newUrl);
                urlConnection = (HttpURLConnection) w.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "text/xml");
                
                // This is a static setting, so it applies to every HttpURLConnection in the
                // process, not just this one.
                HttpURLConnection.setFollowRedirects(true);

                // The key is chosen only on the first pass; once ltsKey is non-empty, redirected
                // attempts reuse it. A URL containing the literal checked here selects the demo
                // key, and any other URL selects the production key.
                if (TextUtils.isEmpty(ltsKey)) {
                    boolean isProduction = !newUrl.contains("alphacels");
                    if(isProduction)
                        ltsKey = settings.getStr(ESetting.LtsProductionKey);
                    else
                        ltsKey = settings.getStr(ESetting.LtsDemoKey);
                }
                String ltsBrandId = settings.getStr(ESetting.BaseLicenseBrand);
                String request = prepareRequest(aor, ltsKey, ltsBrandId, accountInfos);
                Log.d("LicTracking", "Request prepared for " + aor);
                // The body is encoded with getBytes() both here and at the write, so the declared
                // fixed length matches the bytes sent.
                int len = request.getBytes().length;
                urlConnection.setFixedLengthStreamingMode(len);
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream(), 4096);
                out.write(request.getBytes());
    
                out.flush();
                out.close();
    
                // A 200 reply's body is read for parsing. Any status other than 200 or 3xx leaves
                // done true, and the check below turns it into failure.
                responseCode = urlConnection.getResponseCode();
                if (responseCode == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 4096);
                    String line;
                    while ((line = in.readLine()) != null) {
                        licenseServerResponse.append(line);
                    }
                    in.close();
                    
                } else if (responseCode >= 300 && responseCode < 400) {

                    done = false;
                    String newLocation = urlConnection.getHeaderField("Location");
                    Log.d("LicTracking", "Got redirection to " + newLocation);
                    newUrl = newLocation;
                }

            } catch (Exception e) {
                Log.e("LicTracking", "Error performing LTS request " + e);
                // Don't retry, treat it as failure.
                return false;
            }
            urlConnection.disconnect();
            // Example: five redirects in a row bring num_attempts to 5 with a 3xx code still set,
            // so the method returns false.
            if (done || num_attempts >= 5) {
                if (responseCode != 200) {
                    Log.e("LicTracking", "Bad LTS response " + responseCode);
                    return false;
                }
                break;
            }
        }
        
        try {
            // The duration is clamped to between 600 seconds and 3 days (259200 seconds): 30
            // becomes 600, 400000 becomes 259200, and 3600 stays as it is.
            int duration = LicenseParser.parseResponse(licenseServerResponse.toString()).getDuration();
            Log.d("LicTracking", "duration " + duration);
            if (duration < (10 * 60))
                duration = 10 * 60;
            // 3 days
            else if (duration > (3 * 24 * 60 * 60))
                duration = 3 * 24 * 60 * 60;

            synchronized (mTrackedAors) {
                // Remove any existing ones
                try {
                    // Removing through the iterator while holding the lock keeps at most one entry
                    // per AOR.
                    Iterator<TrackedAor> it = mTrackedAors.iterator();
                    while (it.hasNext()) {
                        if (it.next().aor.equals(aor)) {
                            it.remove();
                            Log.i("LicTracking", "Removed trackedAor, size = " + mTrackedAors.size());
                        }
                    }
                    
                    // Taking a new timestamp makes the refresh interval count from when the reply
                    // was handled, not from when the request started.
                    long now = System.currentTimeMillis() / 1000;
                    
                    TrackedAor tAor = new TrackedAor();
                    tAor.aor = aor;
                    tAor.nextRefresh = now + duration;
                    mTrackedAors.add(tAor);
                    Log.i("LicTracking", tAor.aor + " LTS refresh " + tAor.nextRefresh);
                
                } catch (Exception e) {
                    Log.e("LicTracking", "trackedAor error " + e);   
                }
            }
            // Reached even if the bookkeeping above threw, since that block catches its own
            // exceptions. Only a parse failure returns false.
            return true;
            
        }
        catch(Exception e) {
            Log.e("LicTracking", "Error parsing LTS response " + e);
            return false;
        }
    }
    
    /**
     * One throttling entry: nextRefresh is the epoch second before which requests for this aor are
     * skipped.
     */
    static class TrackedAor {
        String aor;
        long nextRefresh;
    }
    
}
