/*
 * Downloads provider account settings from a configured server with an HTTP POST, parses the XML
 * reply into SIP account templates, and swaps them into the branding manager's ITSP template list.
 * refresh() starts at most one AsyncTask at a time. The task fetches, parses and replaces
 * templates off the main thread, then onPostExecute records the outcome, clears the scheduled flag
 * and notifies the observer. The first successful refresh simply replaces the templates; later
 * ones carry over the icons of old templates whose names match. The fetch and parse steps report
 * failure through small holder objects rather than by throwing.
 */
package com.lanvino.common.controller.settings.itsp;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItspManager {
	private BrandingManager mBrandingManager;
	private IGuiKeyMap mGuiKeyMap;
	private IItspObserver mItspObserver;
	
	private String mItspServerUrl;
	private String mItspServerUsername;
	private String mItspServerPassword;
	
	/**
	 * Starts true so the first refresh() always contacts the server. scheduleRefresh() sets it
	 * again, and refreshAsyncDone clears it whatever the outcome.
	 */
	private boolean mRefreshScheduled = true; 
	/**
	 * Selects the plain replacement path until one refresh succeeds; after that the
	 * icon-preserving path runs.
	 */
	private boolean mFirstRefresh = true;
	/**
	 * Non-null while a task is running; it is only read and written inside the synchronized
	 * methods, so at most one task exists at a time.
	 */
	private RefreshAccTemplatesAsyncTask mRefreshTask = null;
	/**
	 * Starts as Failure so that refresh() goes to the server while no successful result is known.
	 */
	private EItspResult mLastItspResult = EItspResult.Failure;
	
	/**
	 * The server URL and credentials are read once here, so later changes to those settings do not
	 * reach this instance.
	 */
	public ItspManager(IItspObserver itspObserver, IGuiKeyMap guiKeyMap, ISettings<ESetting> 
				prefStorage, BrandingManager brandingManager) {
		mItspObserver = itspObserver;
		mGuiKeyMap = guiKeyMap;
		mBrandingManager = brandingManager;
		mItspServerUrl = prefStorage.getStr(ESetting.ItspServerUrl);
		mItspServerUsername = prefStorage.getStr(ESetting.ItspServerUsername);
		mItspServerPassword = prefStorage.getStr(ESetting.ItspServerPassword);
	}
	
	/**
	 * Returns false until a refresh finishes, and again after scheduleRefresh(). Any finished
	 * refresh counts, including a failed one.
	 */
	public boolean isRefreshed() {
		return !mRefreshScheduled;
	}
	
	/**
	 * Only marks the cache stale; nothing is fetched until the next refresh() call.
	 */
	public void scheduleRefresh() {
		mRefreshScheduled = true;
	}
	
	/**
	 * Fetches again when a refresh is scheduled or the last outcome was not Success. Otherwise it
	 * reports Success at once on the caller's thread without any network access. For example,
	 * after a successful refresh with no scheduleRefresh() since, the observer is notified
	 * immediately. If a task is already running, refreshAsync does nothing, and the caller hears
	 * the result when that task ends.
	 */
	public void refresh() {
		if (mRefreshScheduled || mLastItspResult != EItspResult.Success) {
			refreshAsync();
		}
		else {
			fireOnItspResult(EItspResult.Success);			
		}
	}
	
	/**
	 * Synchronized with refreshAsyncDone so that checking and creating mRefreshTask happen as one
	 * step. A second request while a task runs is dropped, not queued. AsyncTask.execute must be
	 * called on the UI thread.
	 */
	private synchronized void refreshAsync() {
		if (mRefreshTask == null) {
			mRefreshTask = new RefreshAccTemplatesAsyncTask();
			mRefreshTask.execute();
		}
	}
	
	/**
	 * Runs on the main thread from onPostExecute. The task reference is cleared before the
	 * observer is notified, so an observer that calls refresh() from its callback can start a new
	 * task; the monitor is reentrant, so that nested call does not block.
	 */
	private synchronized void refreshAsyncDone(EItspResult result) {
		mRefreshTask = null;
		mLastItspResult = result;
		mRefreshScheduled = false;
		fireOnItspResult(result);
	}
	
	/**
	 * Iterates a clone so that removals made through the branding manager cannot disturb the loop
	 * if the returned list is the live one.
	 */
	private void clearItspAccountTemplates() {
		List<AccTemplate> itspTemplates = 
				(List<AccTemplate>) mBrandingManager.getAccountTemplates(EAccTemplateType.Itsp).clone();
		for (AccTemplate template : itspTemplates) {
			mBrandingManager.removeAccountTemplates(template);
		}
	}
	
	/**
	 * First-refresh path: fetch, parse, then replace every ITSP template. Old templates are
	 * cleared only after both fetch and parse succeed, so a failure leaves the previous list
	 * untouched. A reply with no account elements still yields Success and leaves the ITSP list
	 * empty.
	 */
	private EItspResult refreshAccountTemplates() {
		Log.d("ItspManager", "refreshAccountTemplates called.");
		EItspResult result = null;
		
		FetchItspServerResponseResult fetchResult = fetchItspServerResponse(mItspServerUrl, mItspServerUsername, mItspServerPassword);
		// Passes on the Failure constant with the details the fetch attached.
		if (fetchResult.result != EItspResult.Success) {
			result = fetchResult.result;
		}
		else {
			String xmlStr = fetchResult.response;
			
			ParseItspResponseXmlResult parseResult = parseItspResponseXml(xmlStr);
			if (parseResult.result != EItspResult.Success) {
				result = parseResult.result;
			}
			else {
				List<AccTemplate> itspAccountTemplates = parseResult.templates;
				
				clearItspAccountTemplates();
				
				// A template that addAccountTemplate rejects with a RuntimeException is dropped on
				// its own, and the refresh still reports Success.
				for (int i = 0; i < itspAccountTemplates.size(); i++) {
					try {
						mBrandingManager.addAccountTemplate(itspAccountTemplates.get(i));
					}
					catch (RuntimeException e) {
						// Skip templates that cannot be added
					}
				}
				
				// Flipped only on success, so a failed first attempt takes this same path again
				// next time.
				mFirstRefresh = false;
				result = EItspResult.Success;
			}
		}
		
		return result;
	}
	
	/**
	 * Same flow as refreshAccountTemplates, but each old template's icon is saved by name before
	 * the template is removed and is then handed to a new template of the same name. Example: an
	 * old template "ProviderA" with an icon and a newly parsed "ProviderA" without one, and the
	 * new template gets the old icon. Like the first path, it changes nothing when the fetch or
	 * parse fails.
	 */
	private EItspResult refreshAccountTemplatesSmart() {
		Log.d("ItspManager", "refreshAccountTemplatesSmart called.");
		EItspResult result = null;
		
		FetchItspServerResponseResult fetchResult = fetchItspServerResponse(mItspServerUrl, mItspServerUsername, mItspServerPassword);
		if (fetchResult.result != EItspResult.Success) {
			result = fetchResult.result;
		}
		else {
			String xmlStr = fetchResult.response;
			
			ParseItspResponseXmlResult parseResult = parseItspResponseXml(xmlStr);
			if (parseResult.result != EItspResult.Success) {
				result = parseResult.result;
			}
			else {
				List<AccTemplate> newItspTemplates = parseResult.templates;
				
				// Keep icons of the old templates so they can be reused by name
				HashMap<String, BitmapDrawable> bitmaps = new HashMap<String, BitmapDrawable>();
				
				List<AccTemplate> oldItspTemplates = 
						(List<AccTemplate>) mBrandingManager.getAccountTemplates(EAccTemplateType.Itsp).clone();
				for (AccTemplate template : oldItspTemplates) {
					if (template.getIcon() != null) {
						// Templates without an icon are not recorded; if two old templates share a
						// name, the later one's icon wins.
						bitmaps.put(template.getName(), template.getIcon());
					}
					mBrandingManager.removeAccountTemplates(template);
				}
				
				for (int i = 0; i < newItspTemplates.size(); i++) {
					AccTemplate template = newItspTemplates.get(i);
					BitmapDrawable bitmap = bitmaps.get(template.getName());
					// A new template with no matching old name keeps whatever icon it got when it
					// was parsed.
					if (bitmap != null)
						template.setIcon(bitmap);
						
					try {
						mBrandingManager.addAccountTemplate(template);
					}
					catch (RuntimeException e) {
						// Skip templates that cannot be added
					}
				}
				
				// Cleared here on the worker thread as well as in refreshAsyncDone on the main
				// thread.
				mRefreshScheduled = false;
				mFirstRefresh = false;
				result = EItspResult.Success;
			}
		}
		
		return result;
	}
	
	/**
	 * Sends a POST to the URL and returns the body as text, or Failure with a message. Any
	 * exception from building or executing the request (a null or malformed URL, a network error,
	 * a timeout) becomes Failure. On a non-200 status the response stays null.
	 */
	private FetchItspServerResponseResult fetchItspServerResponse(String itspServerUrl, String username, String password) {
		Log.d("ItspManager", "fetchItspServerResponse() called, itspServerUrl = " + itspServerUrl);
    	FetchItspServerResponseResult result = new FetchItspServerResponseResult(); 
    	
    	HttpParams httpParameters = new BasicHttpParams();
    	// Both timeouts are in milliseconds: 3 s to connect, 5 s between reads.
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 5000);
    	HttpClient httpClient = new DefaultHttpClient(httpParameters);
    	
    	InputStream is;
    	int statusCode;
    	try {
    		HttpPost httpPost = new HttpPost(itspServerUrl);
    		
    		// Credentials go out as the form fields Username and Password only when a non-empty
    		// username is configured; otherwise the POST has no body.
    		if (username != null && !username.equals("")) {
    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    			nameValuePairs.add(new BasicNameValuePair("Username", username));
    			nameValuePairs.add(new BasicNameValuePair("Password", password));
    			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		}
    		
    		HttpResponse response = httpClient.execute(httpPost);
    		
    		HttpEntity entity = response.getEntity();
    		is = entity.getContent();
    		statusCode = response.getStatusLine().getStatusCode();
		}
		catch(Exception e) {
			String errMsg = "Error performing HTTP post request";
			Log.e("ItspManager", errMsg, e);
	    	result.result = EItspResult.Failure;
	    	result.result.setMoreDetails(errMsg);
	    	return result;
		}
		
		// Only exactly 200 is accepted; any other code, including other 2xx codes, is a failure.
		if (statusCode != 200) {
			String errMsg = "Unable to retrieve ITSP data, server status code = " + statusCode;
			Log.e("ItspManager", errMsg);
	    	result.result = EItspResult.Failure;
	    	result.result.setMoreDetails(errMsg);
		}
		else {
		   	// Read the XML data returned by the server
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        StringBuffer sbResult = new StringBuffer("");
	        
	        String line;
	        try {
				// The InputStreamReader is built without a charset, so bytes are decoded with the
				// platform default. Every line gets a trailing "\n", so CRLF endings become LF and
				// the text always ends with a newline.
				while ((line = reader.readLine()) != null) {
					sbResult.append(line + "\n");
				}
			} catch (IOException e) {
				String errMsg = "Error reading ITSP data form server";
	        	Log.e("ItspManager", errMsg, e);
		    	result.result = EItspResult.Failure;
		    	result.result.setMoreDetails(errMsg);
		    	return result;
			}
	        
	        result.response = sbResult.toString();
		}
		
		return result;
	}
	
	/**
	 * Parses the text into a DOM and turns each account element into a template. The string is
	 * re-encoded as UTF-8 bytes for the parser. An account whose own parsing fails returns null
	 * and is skipped without failing the whole response. An exception while parsing the document
	 * itself sets Failure; callers ignore the templates in that case.
	 */
	private ParseItspResponseXmlResult parseItspResponseXml(String xmlStr) {
		Log.d("ItspManager", "parseItspResponseXml() called.");
    	ParseItspResponseXmlResult result = new ParseItspResponseXmlResult();
    	
		try {
			String charset = "UTF-8";
			byte[] bytes = xmlStr.getBytes(charset);
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		    try {
		    	// Turns off external general and parameter entities. If the parser rejects the
		    	// first feature, the second is never attempted, and parsing continues with the
		    	// parser's defaults.
		    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    }
		    catch (ParserConfigurationException e) {
		    	// Parser does not support these features
		    }
		    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    Document doc = dBuilder.parse(bais);
		     
		    //optional, but recommended
		    doc.getDocumentElement().normalize();
		     
		    // getElementsByTagName matches account elements at any depth, in document order, not
		    // only direct children of the root.
		    NodeList accountNodes = doc.getElementsByTagName("account");
		     
		    for (int i = 0; i < accountNodes.getLength(); i++) {
		    	Node accountNode = accountNodes.item(i);
		        if (accountNode.getNodeType() == Node.ELEMENT_NODE) {
		            Element accountElement = (Element) accountNode;
		            
		            AccTemplate accTemplate = parseAccountXmlElement(accountElement);
		            if (accTemplate != null) {
		            	result.templates.add(accTemplate);
		            }
		        }
		    }
		}
		catch (Exception e) {
			String errMsg = "Error while parsing ITSP response XML";
			Log.d("ItspManager", errMsg, e);
	    	result.result = EItspResult.Failure;
	    	result.result.setMoreDetails(errMsg);
		}
	    
	    return result;
	}
	
	/**
	 * Starts from the generic SIP template, marks the result as an ITSP SIP template, applies each
	 * data name/value pair, then the cellular and Wi-Fi codec lists. Any exception is logged and
	 * turns the whole account into null, which the caller skips.
	 */
	private AccTemplate parseAccountXmlElement(Element accountElement) {
		AccTemplate template = null;
		try {
			template = new AccTemplate(mBrandingManager.getGenericTemplate(EAccountType.Sip));
			template.setTemplateType(EAccTemplateType.Itsp);
			template.setAccountType(EAccountType.Sip);
			
	        // Searches all descendants of the account. An absent name or value attribute reads as
	        // an empty string under DOM rules, so a nameless data element ends in the unknown-name
	        // branch.
	        NodeList dataNodes = accountElement.getElementsByTagName("data");
	        
	        for (int i = 0; i < dataNodes.getLength(); i++) {
	        	Node dataNode = dataNodes.item(i);
	        	if (dataNode.getNodeType() == Node.ELEMENT_NODE) {
	        		Element dataElement = (Element)dataNode;
	        		String name = dataElement.getAttribute("name");
	        		String value = dataElement.getAttribute("value");
	        		processData(template, name, value);
	        	}
	        }
	        
	        NodeList codecListCellNodes = accountElement.getElementsByTagName("codec_list_cell");
	        // A codec list is applied only when exactly one such element exists; with none or
	        // several, the codec settings are left as they are.
	        if (codecListCellNodes.getLength() == 1) {
	        	Element codecListCellElement = (Element)codecListCellNodes.item(0);
	        	NodeList codecNodes = codecListCellElement.getElementsByTagName("codec");
	        	for (int i = 0; i < codecNodes.getLength(); i++) {
	        		Element codecElement = (Element)codecNodes.item(i);
	        		String name = codecElement.getAttribute("name");
	        		String enabled = codecElement.getAttribute("enabled");
	        		processCellCodec(template, name, enabled);
	        	}
	        }
	        
	        NodeList codecListWifiNodes = accountElement.getElementsByTagName("codec_list_wifi");
	        if (codecListWifiNodes.getLength() == 1) {
	        	Element codecListWifiElement = (Element)codecListWifiNodes.item(0);
	        	NodeList codecNodes = codecListWifiElement.getElementsByTagName("codec");
	        	for (int i = 0; i < codecNodes.getLength(); i++) {
	        		Element codecElement = (Element)codecNodes.item(i);
	        		String name = codecElement.getAttribute("name");
	        		String enabled = codecElement.getAttribute("enabled");
	        		processWifiCodec(template, name, enabled);
	        	}
	        }
		}
		catch (Exception e) {
			Log.e("ItspManager", "parseAccountXmlElement() - error:" + e);
			template = null;
		}
        
        return template;
	}
	
	/**
	 * Dispatches on an exact, case-sensitive name; each known name sets one template field or
	 * setting. Unknown names are logged and ignored. Booleans or integers that fail to parse are
	 * logged and skipped, leaving the value inherited from the generic template. Several names
	 * write global settings through setGlobal rather than per-account settings.
	 */
	private void processData(AccTemplate account, String name, String value) {
		if (name.equals("enabled")) {
    		Boolean b = parseBoolean(value, "processData", "enabled");
    		if (b != null) {
    			account.setAutoEnable(b);
    		}
    	}
		else if (name.equals("providerName")) {
    		// The provider name becomes both the template name and the nickname; the name is also
    		// the key used for icon reuse in the smart refresh.
    		account.setName(value);
    		account.set(EAccSetting.Nickname, value);
    	}
		else if (name.equals("iconUrl")) {
    		account.setIconUrl(value);
    	}
		else if (name.equals("domain")) {
    		account.set(EAccSetting.Domain, value);
    	}
		else if (name.equals("domainAskUser")) {
    		Boolean b = parseBoolean(value, "processData", "domainAskUser");
    		if (b != null) {
    			// true shows the Domain field as enabled when an account is added; false hides it.
    			account.setVisibilityForAdd(mGuiKeyMap.getGuiKeyByName("Domain"), b ? EGuiVisibility.Enabled : EGuiVisibility.Hidden);
    		}
    	}
		else if (name.equals("outboundProxy")) {
    		account.set(EAccSetting.OutProxy, value);
    	}
		else if (name.equals("authNameAskUser")) {
    		Boolean b = parseBoolean(value, "processData", "authNameAskUser");
    		if (b != null) {
    			account.setVisibilityForAdd(mGuiKeyMap.getGuiKeyByName("AuthName"), b ? EGuiVisibility.Enabled : EGuiVisibility.Hidden);
    		}
    	}
		else if (name.equals("vmNumber")) {
    		account.set(EAccSetting.VMNumber, value);
    	}
		else if (name.equals("dtmfMethod")) {
    		// The value is an ordinal index into EDtmfType.values(), and the constant's name is
    		// stored, not the number. Example: "0" stores the name of the first constant, while a
    		// negative or too-large index throws, is caught and logged, and leaves the setting
    		// unchanged.
    		Variant v = new Variant(Variant.EVariantType.eInt, value);
    		if (v.isValid()) {
    			int numVal = v.getInt();
    			EDtmfType dtmfType = null;
    			try {
    				dtmfType = EDtmfType.values()[numVal];
    			}
    			catch(Exception e) {
    				// Unknown DTMF type
    				Log.e("ItspManager", "Unknown SIP transport type: " + value);
    			}
    			
    			if (dtmfType != null) {
    				account.set(EAccSetting.DtmfType, dtmfType.name());
    			}
    		}
    	}
		else if (name.equals("useDns")) {
    		Boolean b = parseBoolean(value, "processData", "useDns");
    		if (b != null) {
    			// The DNS SRV flag is written as a global setting, not an account setting.
    			account.setGlobal(ESetting.DnsSrv, b);
    		}
    	}
		else if (name.equals("globalIp")) {
    		Boolean b = parseBoolean(value, "processData", "globalIp");
    		if (b != null) {
    			account.set(EAccSetting.GlobalIP, b);
    		}
    	}
		else if (name.equals("globalIp3G")) {
    		Boolean b = parseBoolean(value, "processData", "globalIp3G");
    		if (b != null) {
    			account.set(EAccSetting.GlobalIP3G, b);
    		}
    	}
		else if (name.equals("useICE")) {
    		Boolean b = parseBoolean(value, "processData", "useICE");
    		if (b != null) {
    			account.set(EAccSetting.MediaIce, b);
    		}
    	}
		else if (name.equals("useICE3G")) {
    		Boolean b = parseBoolean(value, "processData", "useICE3G");
    		if (b != null) {
    			account.set(EAccSetting.MediaIce3G, b);
    		}
    	}
		else if (name.equals("useStun")) {
    		Boolean b = parseBoolean(value, "processData", "useStun");
    		if (b != null) {
    			account.setGlobal(ESetting.UseStun, b);
    		}
    	}
		else if (name.equals("useStun3G")) {
    		Boolean b = parseBoolean(value, "processData", "useStun3G");
    		if (b != null) {
    			account.setGlobal(ESetting.UseStun3G, b);
    		}
    	}
		else if (name.equals("stunServer")) {
    		account.setGlobal(ESetting.StunSrv, value);
    	}
		else if (name.equals("singleRegister")) {
    		Boolean b = parseBoolean(value, "processData", "singleRegister");
    		if (b != null) {
    			account.set(EAccSetting.SingleReg, b); 
    		}
    	}
		else if (name.equals("connectionReuse")) {
    		Boolean b = parseBoolean(value, "processData", "connectionReuse");
    		if (b != null) {
    			account.set(EAccSetting.ConnReuse, b); 
    		}
    	}
		else if (name.equals("regRefresh")) {
			// The registration interval is stored as an int only when the value parses as an
			// integer.
			Variant v = new Variant(Variant.EVariantType.eInt, value);
    		if (v.isValid()) { 
    			account.set(EAccSetting.RegInterval, v.getInt());
    		}
    		else {
    			Log.e("ItspManager", "processData - invalid boolean value for name \"regRefresh\"");
    		}
    	}
		else if (name.equals("enablePrack")) {
    		Boolean b = parseBoolean(value, "processData", "enablePrack");
    		if (b != null) {
    			account.setGlobal(ESetting.UsePrack, b);
    		}
    	}
		else if (name.equals("enableRPort")) {
    		Boolean b = parseBoolean(value, "processData", "enableRPort");
    		if (b != null) {
    			account.setGlobal(ESetting.UseRport, b);
    		}
    	}
		else if (name.equals("sipTransport")) {
    		// Same ordinal scheme as dtmfMethod, applied to ESipTransportType and stored by
    		// constant name.
    		Variant v = new Variant(Variant.EVariantType.eInt, value);
    		if (v.isValid()) {
    			int numVal = v.getInt();
    			ESipTransportType sipTransType = null;
    			try {
    				sipTransType = ESipTransportType.values()[numVal];
    			}
    			catch(Exception e) {
    				// Unknown transport type
    				Log.e("ItspManager", "Unknown SIP transport type: " + value);
    			}
    			
    			if (sipTransType != null) {
    				account.set(EAccSetting.SipTransport, sipTransType.name());
    			}
    		}
    	}
		else if (name.equals("registerUrl")) {
    		account.setRegisterUrl(value);
    	}
		else if (name.equals("moreInfo")) {
    		account.setMoreInfo(value);
    	}
		else if (name.equals("shortNote")) {
    		account.setShortNote(value);
    	}
		else {
    		Log.e("ItspManager", "processData - unknown name attribute: " + name);
    	}
	}
	
	/**
	 * Maps codec names from the cellular list onto the matching Cell global settings; codec names
	 * must match exactly, and unknown ones are logged.
	 */
	private void processCellCodec(AccTemplate account, String name, String enabled) {
		if(name.equals("G722")) {
    		Boolean b = parseBoolean(enabled, "processCellCodec", "G722");
    		if (b != null) {
    			account.setGlobal(ESetting.G722Cell, b);
    		}
		}
		else if (name.equals("G729")) {
    		Boolean b = parseBoolean(enabled, "processCellCodec", "G729");
    		if (b != null) {
    			account.setGlobal(ESetting.G729Cell, b);
    		}
		}
		else if (name.equals("G711a")) {
    		Boolean b = parseBoolean(enabled, "processCellCodec", "G711a");
    		if (b != null) {
    			account.setGlobal(ESetting.G711aCell, b);
    		}
		}
		else if (name.equals("G711u")) {
    		Boolean b = parseBoolean(enabled, "processCellCodec", "G711u");
    		if (b != null) {
    			account.setGlobal(ESetting.G711uCell, b);
    		}
		}
		else if (name.equals("GSM")) {
    		Boolean b = parseBoolean(enabled, "processCellCodec", "GSM");
    		if (b != null) {
    			account.setGlobal(ESetting.GSMCell, b);
    		}
		}
		else if (name.equals("iLBC")) {
    		Boolean b = parseBoolean(enabled, "processCellCodec", "iLBC");
    		if (b != null) {
    			account.setGlobal(ESetting.ILBCCell, b);
    		}
		}
		else {
    		Log.e("ItspManager", "processCellCodec - unknown name attribute: " + name);
    	}
	}
	
	/**
	 * Same mapping as processCellCodec, applied to the Wi-Fi list and the Wifi global settings.
	 */
	private void processWifiCodec(AccTemplate account, String name, String enabled) {
		if(name.equals("G722")) {
    		Boolean b = parseBoolean(enabled, "processWifiCodec", "G722");
    		if (b != null) {
    			account.setGlobal(ESetting.G722Wifi, b);
    		}
		}
		else if (name.equals("G729")) {
    		Boolean b = parseBoolean(enabled, "processWifiCodec", "G729");
    		if (b != null) {
    			account.setGlobal(ESetting.G729Wifi, b);
    		}
		}
		else if (name.equals("G711a")) {
    		Boolean b = parseBoolean(enabled, "processWifiCodec", "G711a");
    		if (b != null) {
    			account.setGlobal(ESetting.G711aWifi, b);
    		}
		}
		else if (name.equals("G711u")) {
    		Boolean b = parseBoolean(enabled, "processWifiCodec", "G711u");
    		if (b != null) {
    			account.setGlobal(ESetting.G711uWifi, b);
    		}
		}
		else if (name.equals("GSM")) {
    		Boolean b = parseBoolean(enabled, "processWifiCodec", "GSM");
    		if (b != null) {
    			account.setGlobal(ESetting.GSMWifi, b);
    		}
		}
		else if (name.equals("iLBC")) {
    		Boolean b = parseBoolean(enabled, "processWifiCodec", "iLBC");
    		if (b != null) {
    			account.setGlobal(ESetting.ILBCWifi, b);
    		}
		}
		else {
    		Log.e("ItspManager", "processWifiCodec - unknown name attribute: " + name);
    	}
	}
	
	/**
	 * Returns null instead of throwing when Variant cannot read the text as a boolean, so callers
	 * can skip the setting. What counts as a valid boolean is decided by Variant. The two name
	 * arguments are used only for the log message.
	 */
	private Boolean parseBoolean(String value, String logSectionName, String logElementName) {
		Variant v = new Variant(Variant.EVariantType.eBoolean, value);
		Boolean b;
		if (v.isValid()) {
			b = v.getBoolean();
		}
		else {
			b = null;
			Log.e("ItspManager", logSectionName + " - invalid boolean value for name \"" + logElementName + "\"");
		}
		
		return b;
	}
	
	/**
	 * Holds the fetch outcome: Success with a null response until a failure overwrites result.
	 */
	private class FetchItspServerResponseResult {
		/**
		 * EItspResult constants are single shared instances, so setMoreDetails on Failure changes
		 * the details every holder of Failure sees.
		 */
		public EItspResult result = EItspResult.Success;
		public String response = null;
	}
	
	private class ParseItspResponseXmlResult {
		public EItspResult result = EItspResult.Success;
		/**
		 * Starts empty, so a reply with no accounts still yields a valid empty list, and applying
		 * it removes all ITSP templates.
		 */
		public List<AccTemplate> templates = new ArrayList<AccTemplate>();
	}
	
	public class RefreshAccTemplatesAsyncTask extends AsyncTask<Void, Void, EItspResult> {
		/**
		 * Runs on a worker thread and picks the plain or icon-preserving path from mFirstRefresh.
		 */
		@Override
		protected EItspResult doInBackground(Void... params) {
			return mFirstRefresh ? refreshAccountTemplates() : refreshAccountTemplatesSmart();
		}
		
		/**
		 * Runs on the main thread after doInBackground returns, handing the outcome back to the
		 * manager.
		 */
		@Override
		protected void onPostExecute(EItspResult result) {
			refreshAsyncDone(result);
	    }
	}

	/**
	 * Does nothing when no observer was given. It is called on refresh()'s caller thread for a
	 * cached Success and on the main thread after a task ends.
	 */
	private void fireOnItspResult(EItspResult itspResult) {
		if (mItspObserver != null) {
			mItspObserver.onItspResult(itspResult);
		}
	}
}
