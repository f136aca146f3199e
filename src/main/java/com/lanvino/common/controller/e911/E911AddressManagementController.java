/*
 * Fetches the user's emergency address over HTTP, parses the XML reply into an E911AddressItem,
 * and notifies observers when the reply's hash differs from the last notified one.
 * requestE911Address() builds the URL from two settings and sends a request only when the user is
 * logged in, a token setting is non-empty, and either more than 30 seconds have passed or a
 * web-view page reported a new hash. Success and error responses both go through
 * parseE911AddressResponse, with an error turned into an empty body that fails to parse. A parse
 * failure restores the current address from the last snapshot and retries once.
 */
package com.lanvino.common.controller.e911;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.rogers.WebViewStateChangeMoniter;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class E911AddressManagementController extends RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents>
    implements IE911AddressManagementCtrlEvents
{
    ISettingsCtrlActions mSettingsCtrl = null;
    private IController mController;
    /**
     * Written field by field by the SAX handler during a parse; a field missing from a reply keeps
     * its earlier value.
     */
    private E911AddressItem mCurrentE911Address = new E911AddressItem();
    /**
     * Snapshot observers were last notified about; its hash is the reference for change detection.
     */
    private E911AddressItem mLastE911Address = new E911AddressItem();
    /**
     * shutDown() removes the refresh task from this handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Allows one retry after a parse failure, and is set back to true after any parse that does
     * not retry.
     */
    private boolean shouldRetryRequest = true;
    /**
     * Milliseconds of the last sent request; starting at 0 lets the first request pass the
     * 30-second limiter.
     */
    private long mLastRequestTimestamp = 0;
    private WebViewStateChangeMoniter mWebViewStateChangeMonitor;
    /**
     * Set when a web-view page reports a new hash, and cleared by the next request that passes the
     * login check.
     */
    private boolean mSkipLimiter = false;

    private Runnable mE911AddressRefreshTask = new Runnable() {
        @Override
        public void run() {
            requestE911Address();
        }
    };

    public E911AddressManagementController(IController aController) {
        mController = aController;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mWebViewStateChangeMonitor = new WebViewStateChangeMoniter();
    }

    @Override
    public void shutDown() throws Throwable {
        Log.d("E911AddressManagementController", "shutdown()");
        // Drops any pending refresh so the task does not run after shutdown.
        mHandler.removeCallbacks(mE911AddressRefreshTask);
    }

    @Override
    public IE911AddressManagementCtrlEvents getEvents() {
        return this;
    }

    private void fireOnE911AddressUpdated() {
        notifyObserver(new INotificationAction<IE911AddressManagementCtrlObserver>() {
            @Override
            public void execute(IE911AddressManagementCtrlObserver aObserver) {
                aObserver.onE911AddressUpdated();
            }
        });
    }

    /**
     * Nothing is sent when either URL setting is empty, and a postponed request is not retried
     * from here.
     */
    @Override
    public void requestE911Address() {
        String serverUrl = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
        String serverSubUrl = mSettingsCtrl.getStr(ESetting.RogersPortalApi911);

        if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(serverSubUrl)) {
            boolean issueRequest = false;
            // The two settings are joined without adding a separator.
            serverUrl = serverUrl + serverSubUrl;
            EProvisioningLoginState loginState = mController.getProvisioningCtrl().getEvents().getLoginState();
            long currentTimeStamp = Calendar.getInstance().getTimeInMillis();

            // Example: last request at 10 000 ms and now 35 000 ms gives 25 000, which is not over
            // 30 000, so the request is postponed unless mSkipLimiter is set.
            if ((loginState == EProvisioningLoginState.LoggedIn) && ((currentTimeStamp - mLastRequestTimestamp) > 30000 || mSkipLimiter)) {
                Log.d("E911AddressManagementController", "Requesting emergency address from URL: " + serverUrl);
                issueRequest = true;

                if (mSkipLimiter) {
                    mSkipLimiter = false;
                }

                // The timestamp is updated before the token check, so an empty token still starts
                // a new 30-second wait.
                mLastRequestTimestamp = currentTimeStamp;

                // The token check reads the same setting that is later sent as the password.
                String mTokenheader = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
                if (!TextUtils.isEmpty(mTokenheader)) {
                    issueRequest = true;
                } else {
                    issueRequest = false;
                }
            } else {
                Log.d("E911AddressManagementController", "Postponing e911 address request, loginState: " + loginState.toString());
            }

            if (issueRequest == true) {
                String strUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
                String strPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
                HttpRequestParams requestParams = HttpAuthUtil.getRogersHTTPAuthParams(serverUrl, strUsername, strPassword);
                requestParams.setRequestPriority(ERequestPriority.UIForeground);

                HttpRequestManager.getInstance(mController).newRequest(requestParams, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseE911AddressResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String emptyResponse = "";
                        parseE911AddressResponse(emptyResponse);
                    }
                }, null);
            }
        }
    }

    private void parseE911AddressResponse(String response) {
        System.out.println(response);

        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is required so the handler receives a non-empty localName, which
            // it matches element names against.
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Do not resolve external entities where the parser allows turning them off
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            xmlReader.setContentHandler(new E911AddressXMLHandler());
            // The response text is encoded with the platform default charset before parsing.
            InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes()));
            xmlReader.parse(inputSource);
        }
        catch (Exception exception)
        {
            String errMsg = "parseE911AddressResponse - exception while parsing XML";
            Log.e("E911AddressManagementController", errMsg, exception);
            // Discards any fields a failed parse had already written, so the hash comparison below
            // sees no change.
            mCurrentE911Address = new E911AddressItem(mLastE911Address);

            // Retry the request once
            if (shouldRetryRequest) {
                Log.w("E911AddressManagementController", "Retrying E911 address request");
                Log.w("E911AddressManagementController", errMsg, exception);
                shouldRetryRequest = false;
                // The return skips both the flag reset and the change check for this failed
                // response.
                requestE911Address();
                return;
            } else {
                Log.e("E911AddressManagementController", errMsg, exception);
            }
        }

        shouldRetryRequest = true;

        // A notification fires only on a hash change; for example, last "" and current "abc"
        // copies the current snapshot into the last one and notifies observers.
        if (!TextUtils.equals(mCurrentE911Address.getHash(), mLastE911Address.getHash())) {
            Log.d("E911AddressManagementController", "Current emergency address change, updating UI.");
            mLastE911Address = new E911AddressItem(mCurrentE911Address);
            fireOnE911AddressUpdated();
        }
    }

    @Override
    public void webViewFinishedLoading(String aUrl, String aTitle) {
        // parseTitle sets mIsE911Page and mPageHash, which are read right after it.
        mWebViewStateChangeMonitor.parseTitle(aUrl, aTitle);

        if (mWebViewStateChangeMonitor.mIsE911Page) {
            updateCurrentE911AddressForNewHash();
        }
    }

    private void updateCurrentE911AddressForNewHash() {
        // A page hash of "0", an empty page hash, or one equal to the last notified hash ignoring
        // case triggers nothing; any other value bypasses the 30-second limiter for one request.
        if (!mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("0")
                && !mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("")
                && !mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase(mLastE911Address.getHash()))
        {
            Log.d("E911AddressManagementController", "Current e911 address has changed, updating UI.");
            mSkipLimiter = true;
            requestE911Address();
        }
    }

    @Override
    public String getFormattedE911Address() {
        // Reads the current snapshot, so it can show parsed data before observers have been
        // notified.
        return mCurrentE911Address.getFormattedE911Address();
    }

    /**
     * Tracks which address element is open through one flag per field, and collects its text in a
     * shared buffer.
     */
    private class E911AddressXMLHandler extends DefaultHandler {
        private boolean mParsingStreetNumber = false;
        private boolean mParsingStreetName = false;
        private boolean mParsingSuiteApartment = false;
        private boolean mParsingCity = false;
        private boolean mParsingProvince = false;
        private boolean mParsingPostalCode = false;
        private boolean mParsingHash = false;
        private final StringBuilder mText = new StringBuilder();

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
            // Clearing the buffer at every start tag keeps text from an earlier element out of the
            // next value.
            mText.setLength(0);
            // Names are matched case-insensitively, and unknown elements set no flag.
            if (localName.equalsIgnoreCase("streetNumber")) {
                mParsingStreetNumber = true;
            } else if (localName.equalsIgnoreCase("streetName")) {
                mParsingStreetName = true;
            } else if (localName.equalsIgnoreCase("suiteApartment")) {
                mParsingSuiteApartment = true;
            } else if (localName.equalsIgnoreCase("city")) {
                mParsingCity = true;
            } else if (localName.equalsIgnoreCase("province")) {
                mParsingProvince = true;
            } else if (localName.equalsIgnoreCase("postalCode")) {
                mParsingPostalCode = true;
            } else if (localName.equalsIgnoreCase("hashCode")) {
                mParsingHash = true;
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Clearing the flag keeps text that follows the closing tag, such as whitespace, from
            // overwriting the field.
            if (localName.equalsIgnoreCase("streetNumber")) {
                mParsingStreetNumber = false;
            } else if (localName.equalsIgnoreCase("streetName")) {
                mParsingStreetName = false;
            } else if (localName.equalsIgnoreCase("suiteApartment")) {
                mParsingSuiteApartment = false;
            } else if (localName.equalsIgnoreCase("city")) {
                mParsingCity = false;
            } else if (localName.equalsIgnoreCase("province")) {
                mParsingProvince = false;
            } else if (localName.equalsIgnoreCase("postalCode")) {
                mParsingPostalCode = false;
            } else if (localName.equalsIgnoreCase("hashCode")) {
                mParsingHash = false;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // characters() may arrive in several chunks for one element; the chunks are joined
            // before each setter call.
            mText.append(ch, start, length);
            // The setter runs after each chunk with the text gathered so far; for example, "Main"
            // then " St" calls setStreetName("Main") and then setStreetName("Main St").
            String value = mText.toString();

            // The else-if chain writes at most one field per chunk, checked in this order.
            if (mParsingStreetNumber) {
                mCurrentE911Address.setStreetNumber(value);
            } else if (mParsingStreetName) {
                mCurrentE911Address.setStreetName(value);
            } else if (mParsingSuiteApartment) {
                mCurrentE911Address.setSuiteApartment(value);
            } else if (mParsingCity) {
                mCurrentE911Address.setCity(value);
            } else if (mParsingProvince) {
                mCurrentE911Address.setProvince(value);
            } else if (mParsingPostalCode) {
                mCurrentE911Address.setPostalCode(value);
            } else if (mParsingHash) {
                mCurrentE911Address.setHash(value);
            }
        }
    }
}
