/*
 * Builds an XML analytics report by loading a raw XML template resource, parsing it with SAX into
 * an AnalyticsTreeNode tree, filling it with live values, and serializing it back to a string.
 * populateAccounts and populateCalls first repeat or remove the template sections for accounts and
 * calls. gatherReportData then walks the tree and replaces each "#type:path" placeholder through
 * getData, which dispatches to a reflection, setting, account-setting, database, record or custom
 * getter. The SIP, XMPP, nick and call queues filled during expansion are drained in document
 * order by getCustomValue. getCustomValue also sets mCurrAccount and mCurrDO, which the later type
 * 3 and type 5 placeholders read, so expansion must run before filling and sections must come
 * before their children.
 */
package com.lanvino.common.controller.analytics.generic;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsAttributeData;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * There is one process-wide instance, and each parseTemplate run uses the list and cursor fields
 * below as its working state, so runs must not overlap.
 */
public class AnalyticsTemplateManager {

	// template value getter types (#type:value_path)
	private static int GET_METHOD_REFLECTION = 1;
	private static int GET_METHOD_APP_SETTINGS = 2;
	private static int GET_METHOD_ACC_SETTINGS = 3;
	private static int GET_METHOD_DB_VALUE = 4;
	private static int GET_METHOD_HM_VALUE = 5;
	private static int GET_METHOD_CUSTOM = 6;
	
	/**
	 * Only assigned here, so parseTemplate always takes the indented-output branch.
	 */
	private boolean mPrettyXmlPrint = true;
	private IController mCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccSettingsCtrl; 
	
	private AnalyticsDatabaseHelper mDbHelper;
	
	/**
	 * The account that "#3:" placeholders read from. It is set by the SIP and XMPP section
	 * placeholders and kept until the next one, so it must be resolved before the settings under
	 * it.
	 */
	private Account mCurrAccount;
	/**
	 * The record that "#5:" placeholders read from. It is replaced by each account-activity or
	 * call-activity section placeholder.
	 */
	private AnalyticsDO mCurrDO;
	
	private String mUserName;
	
	/**
	 * Queues rebuilt in populateAccounts and drained from the front by getCustomValue, one entry
	 * for each section placeholder resolved.
	 */
	private List<Account> mSipAccountsList;
	private List<Account> mXmppAccountsList;
	private List<String> mAllAccountsNicksList;
	
	/**
	 * Basic call rows, first paired by position with the call nodes in populateCalls, then drained
	 * one by one in getCustomValue.
	 */
	private ArrayList<AnalyticsDO> mCallsBasicDOList;
	
	private static AnalyticsTemplateManager mInstance = null;
	
	private AnalyticsTemplateManager (IController ctrl, AnalyticsDatabaseHelper dbHelper) {
		mCtrl = ctrl;
		mSettingsCtrl = ctrl.getSettingsCtrl().getEvents();
		mAccSettingsCtrl = ctrl.getAccountsCtrl().getEvents();
		mDbHelper = dbHelper;
	}

	/**
	 * The arguments are used only on the first call; later calls return the existing instance and
	 * ignore what they pass.
	 */
	public static AnalyticsTemplateManager getInstance (IController ctrl, AnalyticsDatabaseHelper dbHelper) {
		if (mInstance == null) {
			mInstance = new AnalyticsTemplateManager(ctrl, dbHelper);
		}
		return mInstance;
	}
	
	public void setUserName (String data) {
		mUserName = data;
	}
	
	/**
	 * Returns null when one of the caught parser or transformer exceptions occurs. limitCallsNo is
	 * handed unchanged to getCallsBasic4User.
	 */
	public String parseTemplate (Integer limitCallsNo) {
		String report = null;
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			
			AnalyticsXmlHandler analyticsXmlHandler = new AnalyticsXmlHandler();
			xmlReader.setContentHandler(analyticsXmlHandler);
			
			// The raw template resource is read fully into memory before SAX parses it into the
			// node tree.
			InputStream is = decryptInputStream(Utils.getResourceRaw("analytics_report_template"));
			xmlReader.parse(new InputSource(is));
			
			AnalyticsTreeNode reportTree = analyticsXmlHandler.getReportTree();
			
			// Expansion has to precede gatherReportData, so that every copy of a section resolves
			// its own placeholder and takes its own entry from the queues.
			populateAccounts(reportTree);
			populateCalls(reportTree, limitCallsNo);
			gatherReportData(reportTree);
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// A TransformerHandler can only come from a SAXTransformerFactory; this
			// RuntimeException is not in the catch list and leaves the method.
			if ( !tFactory.getFeature( SAXTransformerFactory.FEATURE )) {
				throw new RuntimeException( "Did not find a SAX-compatible TransformerFactory." );
			}
			
			SAXTransformerFactory saxTFactory = (SAXTransformerFactory) tFactory;
			TransformerHandler tHandler = saxTFactory.newTransformerHandler();
			 
			StringWriter strWriter = new StringWriter();
			tHandler.setResult( new StreamResult(strWriter) );
			 
			// writeElement sends the filled tree as SAX events into strWriter, which yields
			// unindented XML.
			tHandler.startDocument();
			writeElement(tHandler, reportTree);
			tHandler.endDocument();
			
			strWriter.flush();
			strWriter.close();
			
			if (mPrettyXmlPrint) {
				// An identity transformer re-reads the raw XML string and writes it again with
				// indentation of 2 spaces per level.
				Transformer transformer = saxTFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		
				Source xmlInputRaw = new StreamSource( new StringReader(strWriter.toString()));
				StreamResult xmlOutputPretty = new StreamResult( new StringWriter() );
				transformer.transform(xmlInputRaw, xmlOutputPretty);
				report = (xmlOutputPretty.getWriter().toString()); 
			}
			else {
				report = strWriter.toString();
			}
		} catch (ParserConfigurationException e) {
			Log.e ("AnalyticsManager", "parseAnalyticsTemplate - ParserConfigurationException", e);
		} catch (SAXException e) {
			Log.e ("AnalyticsManager", "parseAnalyticsTemplate - SAXException", e);
		} catch (IOException e) {
			Log.e ("AnalyticsManager", "parseAnalyticsTemplate - IOException", e);
		} catch (TransformerConfigurationException e) {
			Log.e ("AnalyticsManager", "parseAnalyticsTemplate - TransformerConfigurationException", e);
		} catch (TransformerException e) {
			Log.e ("AnalyticsManager", "parseAnalyticsTemplate - TransformerException", e);
		}
		return report;
	}
	
	/**
	 * Copies the whole stream in 32 KB chunks into memory and returns the same bytes as a
	 * ByteArrayInputStream. If reading throws, it returns null.
	 */
	private InputStream decryptInputStream (InputStream is) {
		InputStream utfInputStream = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[32768];
			while ((nRead = is.read(data, 0, data.length)) != -1){
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			utfInputStream = new ByteArrayInputStream(buffer.toByteArray());
		}
		catch (IOException e) {
			Log.e ("AnalyticsManager", "decryptInputStream - IOException", e);
		}
		 
		return utfInputStream;
	}
	
	/**
	 * For each of the three sections, the template node is located by its custom placeholder text.
	 * With an empty list it is removed; otherwise duplicateInParent is called once fewer than the
	 * list size. For example, 3 SIP accounts lead to 2 calls beside the template node. A missing
	 * template only logs a warning.
	 */
	private void populateAccounts (AnalyticsTreeNode tree) {
		mSipAccountsList = mAccSettingsCtrl.getAccounts(EAccountType.Sip);
		mXmppAccountsList = mAccSettingsCtrl.getAccounts(EAccountType.Xmpp);
		// mUserName must already be set through setUserName, because it selects whose account
		// nicks are read.
		mAllAccountsNicksList = mDbHelper.getAllAccountsNicks4User(mUserName);
		
		AnalyticsTreeNode sipAccSettingsData = tree.findNodeByTemplateValue ("#" + GET_METHOD_CUSTOM+ ":SipAccountInfo_SettingsData");
		AnalyticsTreeNode xmppAccSettingsData = tree.findNodeByTemplateValue ("#" + GET_METHOD_CUSTOM+ ":XmppAccountInfo_SettingsData");
		AnalyticsTreeNode accActivityData = tree.findNodeByTemplateValue ("#" + GET_METHOD_CUSTOM + ":AccountInfo_ActivityData");
		
		// SIP
		if (sipAccSettingsData != null) {
			if (mSipAccountsList.isEmpty()) {
				sipAccSettingsData.removeFromParent();
			}
			else {
				for (int i=0; i<mSipAccountsList.size()-1; i++) {
					sipAccSettingsData.duplicateInParent();
				}
			}
		}
		else {
			Log.w ("AnalyticsManager", "populateAccounts - no template for SIP account in analytics template");
		}
		
		// XMPP
		if (xmppAccSettingsData != null) {
			if (mXmppAccountsList.isEmpty()) {
				xmppAccSettingsData.removeFromParent();
			}
			else {
				for (int i=0; i<mXmppAccountsList.size()-1; i++) {
					xmppAccSettingsData.duplicateInParent();
				}
			}
		}
		else {
			Log.w ("AnalyticsManager", "populateAccounts - no template for XMPP account in analytics template");
		}
		
		// account activity
		if (accActivityData != null) {
			if (mAllAccountsNicksList.isEmpty()) {
				accActivityData.removeFromParent();
			}
			else {
				for (int i=0; i<mAllAccountsNicksList.size()-1; i++) {
					accActivityData.duplicateInParent();
				}
			}
		}
		else {
			Log.w ("AnalyticsManager", "populateAccounts - no template for account activity data");
		}
	}
	
	/**
	 * Loads up to limitCallsNo basic call rows for mUserName, then expands the call section in the
	 * same way as populateAccounts. It also trims each call copy to the optional parts its row
	 * actually has.
	 */
	private void populateCalls (AnalyticsTreeNode tree, Integer limitCallsNo) {
		mCallsBasicDOList = mDbHelper.getCallsBasic4User(mUserName, limitCallsNo);
		
		AnalyticsTreeNode callActivityData = tree.findNodeByTemplateValue ("#" + GET_METHOD_CUSTOM + ":CallInfo_ActivityData");
		if (callActivityData != null) {
			// The vqm_report child is marked CDATA on the template node before duplication, so its
			// text is written raw instead of escaped.
			AnalyticsTreeNode vqmReportNode = callActivityData.getChildByName("vqm_report");
			if (vqmReportNode != null) {
				vqmReportNode.setIsCDATA(true);
			}
			
			if (mCallsBasicDOList.isEmpty()) {
				callActivityData.removeFromParent();
			}
			else {
				for (int i=0; i<mCallsBasicDOList.size()-1; i++) {
					callActivityData.duplicateInParent();
				}
				
				AnalyticsTreeNode callListNode = callActivityData.getParent();
				// Pairs the i-th child of the parent with the i-th row. This requires the parent
				// element to hold only the call nodes, so that child count equals list size.
				List<AnalyticsTreeNode> callNodeList = callListNode.getChildren();
				for (int i=0; i<callNodeList.size(); i++) {
					AnalyticsTreeNode callNode = callNodeList.get(i);
					AnalyticsDO callBasicDO = mCallsBasicDOList.get(i);
					
					// An optional child is dropped when the matching row field is empty. For
					// example, a call with no videoOutCodec loses its videoOut element, and one
					// with no vqmReport loses vqm_report.
					boolean videoOut = false;
					if ( !TextUtils.isEmpty(callBasicDO.getValue("videoOutCodec")) ) {
						videoOut = true;
					}
					
					boolean videoIn = false;
					if ( !TextUtils.isEmpty(callBasicDO.getValue("videoInCodec")) ) {
						videoIn = true;
					}
					
					boolean vqmon = false;
					if ( !TextUtils.isEmpty(callBasicDO.getValue("vqmReport")) ) {
						vqmon = true;
					}
					
					if ( !videoOut ) {
						AnalyticsTreeNode videoOutNode = callNode.getChildByName("videoOut");
						if (videoOutNode != null) {
							videoOutNode.removeFromParent();
						}
						else {
							Log.w ("AnalyticsManager", "populateCalls - no videoOut element for calls activity data in template");
						}
					}
					
					if ( !videoIn ) {
						AnalyticsTreeNode videoInNode = callNode.getChildByName("videoIn");
						if (videoInNode != null) {
							videoInNode.removeFromParent();
						}
						else {
							Log.w ("AnalyticsManager", "populateCalls - no videoIn element for calls activity data in template");
						}
					}
					
					if ( !vqmon ) {
						AnalyticsTreeNode vqmNode = callNode.getChildByName("vqm_report");
						if (vqmNode != null) {
							vqmNode.removeFromParent();
						}
						else {
							Log.w ("AnalyticsManager", "populateCalls - no vqm_report element for calls activity data in template");
						}
					}
				}
			}
		}
		else {
			Log.w ("AnalyticsManager", "populateAccounts - no template for call activity data");
		}
	}
	
	/**
	 * Depth-first pre-order: attributes first, then the node's own text, then the children. As a
	 * result, a placeholder on a section element sets mCurrAccount or mCurrDO before any child
	 * that reads it is filled.
	 */
	private void gatherReportData (AnalyticsTreeNode node) {
		for (AnalyticsAttributeData attr : node.getAtributesList()) {
			String value = getData(attr.getTemplateValue());
			attr.setRealValue(value);
		}

		if ( !TextUtils.isEmpty(node.getTemplateData()) ) {
			String value = getData(node.getTemplateData());
			node.setRealData(value);
		}
		
		for (AnalyticsTreeNode childNode : node.getChildren()) {
			gatherReportData(childNode);
		}
	}

	/**
	 * Only values starting with '#' are resolved; any other text is returned unchanged, and null
	 * or empty gives "". For example, "#2:SomeName" gives arr ["2","SomeName"], getMethod 2, and
	 * then getSettingValue.
	 */
	private String getData (String value) {
		String retVal = "";
		if (TextUtils.isEmpty(value)) {
			retVal = "";
		}
		else {
			retVal = value;
			if ( value.startsWith("#")) {
				//#type:value_path
				if (!value.contains(":")) {
					Log.e ("AnalyticsManager", "getData: value " + value + " is not formatted good");
					retVal = value + " (value_not_good_formatted:no \':\' in " + value + ")";
				}
				else {
					// The split happens at every ':' and only arr[0] and arr[1] are used, so text
					// after a second colon does not reach the getter.
					String[] arr = value.substring(1).split(":");
					
					int getMethod = 0;
					try {
						getMethod = Integer.parseInt(arr[0]);
					} catch (NumberFormatException e) {
						Log.e ("AnalyticsManager", "getData: error parsing integer: /'" + arr[0] + "/' from " + value);
						return value + " (value_not_good_formatted:error parsing integer " + arr[0] + ")";
					}
					
					// A type number outside 1 to 6 matches no branch, so the placeholder text
					// itself becomes the value.
					if (getMethod == GET_METHOD_REFLECTION) {
						retVal = getReflectionValue(value, arr[1]);
					}
					else if (getMethod == GET_METHOD_APP_SETTINGS) {
						retVal = getSettingValue(value, arr[1]);
					}
					else if (getMethod == GET_METHOD_ACC_SETTINGS) {
						retVal = getAccSettingValue(value, arr[1]);
					}
					else if (getMethod == GET_METHOD_DB_VALUE) {
						retVal = getDatabaseValue(value, arr[1]);
					}
					else if (getMethod == GET_METHOD_HM_VALUE) {
						retVal = getDBObjectValue(value, arr[1]);
					}
					else if (getMethod == GET_METHOD_CUSTOM) {
						retVal = getCustomValue (value, arr[1]);
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * methodPath is a fully qualified class name followed by a static method with no arguments.
	 * For "com.lanvino.common.util.Utils.getApiLevel", the class is "com.lanvino.common.util.Utils" and
	 * the method is "getApiLevel". A null result is written as "null".
	 */
	private String getReflectionValue (String value, String methodPath) {
		String retVal = "invalid_value";
		
		if (!methodPath.contains(".")) {
			Log.e ("AnalyticsManager", "getReflectionValue: Unexpected case, invalid method path " + methodPath);
			retVal = "error";
		}
		else {
			// For "a.b.C.m", methodName is "m", and removing ".m" leaves className "a.b.C".
			String[] arrRef = methodPath.split("\\.");
			String methodName = arrRef[arrRef.length - 1];
			String className = methodPath.replace("." + methodName, ""); 
			String exception = null;
			try {
				Class<?> cls = Class.forName(className);
				// getMethod finds only a public method with no parameters, and invoke(null)
				// succeeds only for a static method.
				Method method = cls.getMethod(methodName);
				retVal = method.invoke(null)+"";
			} catch (NoSuchMethodException e) {
				exception = "NoSuchMethodException";
			} catch (ClassNotFoundException e) {
				exception = "ClassNotFoundException";
			} catch (IllegalAccessException e) {
				exception = "IllegalAccessException";
			} catch (IllegalArgumentException e) {
				exception = "IllegalArgumentException";
			} catch (InvocationTargetException e) {
				exception = "InvocationTargetException";
			}
			// Any of the caught reflection failures falls back to direct calls; if that also gives
			// nothing, the value is the literal "error".
			if ( !TextUtils.isEmpty(exception) ) {
				Log.e ("AnalyticsManager", "getReflectionValue: " + exception + " for \'" + value + "\' className=" + className + " methodName=" + methodName);
				retVal = recoverFromReflectionError (className, methodName);
				if (TextUtils.isEmpty(retVal)) {
					retVal = "error";
				}
			}
		}
		return retVal;
	}

	/**
	 * Maps five known Utils method names to direct calls and turns their results into strings. Any
	 * other class or method gives null.
	 */
	private String recoverFromReflectionError (String className, String methodName) {
		Log.d ("AnalyticsManager", "recoverFromReflectionError className="+className+" methodName="+methodName);
		String retVal = null;
		if (TextUtils.equals(className, "com.lanvino.common.util.Utils")) {
			if (TextUtils.equals(methodName, "getDeviceManufacturerAndModel")) {
				retVal = Utils.getDeviceManufacturerAndModel();
			}
			else if (TextUtils.equals(methodName, "getDeviceId")) {
				retVal = Utils.getDeviceId();
			}
			else if (TextUtils.equals(methodName, "getFullVersion")) {
				retVal = Utils.getFullVersion();
			}
			else if (TextUtils.equals(methodName, "getApiLevel")) {
				retVal = String.valueOf(Utils.getApiLevel());
			}
			else if (TextUtils.equals(methodName, "isMobileNetworkEnabled")) {
				retVal = String.valueOf(Utils.isMobileNetworkEnabled());
			}
		}
		
		if (TextUtils.isEmpty(retVal)) {
			Log.d ("AnalyticsManager", "recoverFromReflectionError - unsuccessful");
		}
		else {
			Log.d ("AnalyticsManager", "recoverFromReflectionError - successful value="+retVal);
		}
		return retVal;
	}
	
	/**
	 * settingName must match an ESetting constant exactly, since valueOf is case-sensitive and
	 * throws on an unknown name. The stored value is written with toString.
	 */
	private String getSettingValue (String value, String settingName) {
		String retVal = "";
		ESetting setting = null;
		try {
			setting = ESetting.valueOf(settingName);
		} catch (IllegalArgumentException e) {
			setting = null;
		}
		if (setting == null) {
			Log.e ("AnalyticsManager", "getSettingsValue: Unexpected case, no setting for "+settingName);
			retVal = value + "(error: no setting '" + settingName + "')";
		}
		else {
			if (setting.getType() == null) {
				Log.e ("AnalyticsManager", "getSettingsValue: Unexpected case, no type for setting "+settingName);
				retVal = value + "(error: no type defined for setting '" + settingName + "')";
			}
			else {
				retVal = mSettingsCtrl.getSettingValue(setting).toString();
			}
		}
		
		return retVal;
	}
	
	@SuppressLint("DefaultLocale")
	private String getAccSettingValue (String value, String accSettingName) {
		String retVal = "";
		if (mCurrAccount == null) {
			Log.e ("AnalyticsManager", "getAccSettingValue: Unexpected case, no account to get "+accSettingName);
			retVal = value + "(error: no account to get \'" + accSettingName + "\')";
		}
		else {
			// "EncryptAudio" is read from the account's encryption type rather than from
			// EAccSetting.
			if (TextUtils.equals(accSettingName, "EncryptAudio")) {
				retVal = "None";
				EEncryptAudio encryptAudio = mCurrAccount.getEncryptAudioType();
				// Optionally maps to "Option", Always to "Always" and BestEffort to "BestEffort";
				// any other value, null included, stays "None".
				if (encryptAudio == EEncryptAudio.Optionally) {
					retVal = "Option";
				}
				else if (encryptAudio == EEncryptAudio.Always) {
					retVal = "Always";
				}
				else if (encryptAudio == EEncryptAudio.BestEffort) {
					retVal = "BestEffort";
				}
			}
			else {
				EAccSetting accSetting = null;
				try {
					// An unknown account-setting name returns the error text at once, before any
					// type check.
					accSetting = EAccSetting.valueOf (accSettingName);
				} catch (IllegalArgumentException e) {
					Log.e ("AnalyticsManager", "getAccSettingValue: Unexpected case, no account setting for "+accSettingName);
					retVal = value + "(error: no account setting \'" + accSettingName + "\')";
					return retVal;
				}
				if (accSetting.getType() == null) {
					Log.e ("AnalyticsManager", "getAccSettingValue: Unexpected case, no type for account setting "+accSettingName);
					retVal = value + "(error: no type defined for account setting \'" + accSettingName + "\')";
				}
				else {
					retVal = mCurrAccount.getAccountSettings().get(accSetting).toString();
				}
			}
		}
		return retVal;
	}
	
	/**
	 * For "calls.duration where id=5 and accountId=2", table is "calls" and column is "duration".
	 * The args become ["5","2"] and the selection becomes "id=? and accountId=?", which is passed
	 * to getValueFromDB.
	 */
	private String getDatabaseValue (String value, String expression) {
		String retVal = "";
		
		// expected: table_name.column_name where var_name=value_val and var_name2=value_val2 ...
		if ( expression.contains(" where ") ) {
			String[] arr = expression.split(" where ");
			String path = arr[0];
			String wherePart = arr[1];
			
			if ( path.contains(".") ) {
				String[] pathArr = path.split("\\.");
				String table = pathArr[0];
				String columnName = pathArr[1];
				
				// A case-insensitive split on the words "and" and "or" gives one chunk per
				// condition, and each chunk gets one selection argument.
				String delims = "(?i)and|or";
				String[] conditionsArr = wherePart.split(delims);
				String[] selectionArgs = new String[conditionsArr.length];
				int i=0;
				for (String condition : conditionsArr) {
					// The right-hand side of the first comparison operator found becomes the
					// argument; a chunk with no operator returns the error text.
					String[] conditionArr = condition.trim().split("=|<>|<|>|!=");
					if (conditionArr.length < 2) {
						Log.e ("AnalyticsManager", "getDatabaseValue: Unexpected case, where part not well formated "+value);
						retVal = value + " (error, where part not well formated)";
						return retVal;
					}
					selectionArgs[i++] = conditionArr[1];
					// The argument text is swapped for "?" in the selection, so the values travel
					// separately as selectionArgs in the same order.
					wherePart = wherePart.replaceFirst(conditionArr[1], "?");
				}
				
				retVal = mDbHelper.getValueFromDB(table, columnName, wherePart, selectionArgs);
			}
			else {
				Log.e ("AnalyticsManager", "getDatabaseValue: Unexpected case, path not well formated "+value);
				retVal = value + " (error, path not well formated)";
			}
		}
		else {
			Log.e ("AnalyticsManager", "getDatabaseValue: Unexpected case, expression has no where part: "+value);
			retVal = value + " (error, no where part)";
		}

		return retVal;
	}
	
	/**
	 * Reads a field from the record selected by the last section placeholder; a missing field
	 * gives "" instead of null.
	 */
	private String getDBObjectValue (String value, String selection) {
		String retVal = "";
		if (mCurrDO == null) {
			retVal = value + "(error: no DB object to get \'" + selection + "\')";
		}
		else {
			retVal = mCurrDO.getValue(selection);
			if (retVal == null) {
				retVal = "";
			}
		}
		
		return retVal;
	}
	
	private String getCustomValue (String value, String cValue) {
		String retVal = "";
		if ( TextUtils.equals(cValue, "endTime") ) {
			// endTime is the formatted time at which this placeholder is resolved during filling.
			retVal = GenericAnalyticsController.getDateString(new Date());
		}
		else if ( TextUtils.equals(cValue, "deviceLanguage") ) {
			retVal = Locale.getDefault().getLanguage();
		}
		else if ( TextUtils.equals(cValue, "timezone") ) {
			SimpleDateFormat sdfTimeZone = new SimpleDateFormat("Z", java.util.Locale.getDefault());
			String timeZone = sdfTimeZone.format(new Date());
			// "Z" formats an offset such as "+0530"; its first three characters give "UTC+05:00",
			// so the minutes are dropped.
			retVal = "UTC"+timeZone.substring(0,3)+":00";
		}
		else if ( TextUtils.equals(cValue, "runInBackground") ) {
			boolean inBatterySaver = mAccSettingsCtrl.getInBatterySaver();
			// The value is the inverse of the battery-saver flag: when battery saver is on, this
			// reports false.
			retVal = String.valueOf(!inBatterySaver);
		}
		else if ( TextUtils.equals(cValue, "clientPublicIpAddress") ) {
			retVal = getLocalIpAddress();
		}
		else if ( TextUtils.equals(cValue, "SipAccountInfo_SettingsData") ) {
			// Each occurrence takes the next queued account and makes it current for the "#3:"
			// placeholders under it. It returns the account's nickname.
			if (mSipAccountsList.size() > 0) {
				mCurrAccount = mSipAccountsList.get(0);
				mSipAccountsList.remove(0);
				retVal = mCurrAccount.getNickname();
			}
			else {
				mCurrAccount = null;
				retVal = value + " (error: no account)";
				Log.e ("AnalyticsManager", "getCustomValue: Unexpected case, no sip account for "+value);
			}
		}
		else if ( TextUtils.equals(cValue, "XmppAccountInfo_SettingsData") ) {
			if (mXmppAccountsList.size() > 0) {
				mCurrAccount = mXmppAccountsList.get(0);
				mXmppAccountsList.remove(0);
				retVal = mCurrAccount.getNickname();
			}
			else {
				mCurrAccount = null;
				retVal = value + " (error: no account)";
				Log.e ("AnalyticsManager", "getCustomValue: Unexpected case, no xmpp account for "+value);
			}
		}
		else if ( TextUtils.equals(cValue, "AccountInfo_ActivityData") ) {
			// Each occurrence takes the next nick and loads that account's activity record for the
			// "#5:" placeholders under it.
			if (mAllAccountsNicksList.size() > 0) {
				String accNick = mAllAccountsNicksList.get(0);
				retVal = accNick;
				mAllAccountsNicksList.remove(0);
				mCurrDO = mDbHelper.getAccountDO(accNick, mUserName);
			}
			else {
				mCurrDO = null;
				retVal = value + " (error: no account)";
				Log.e ("AnalyticsManager", "getCustomValue: Unexpected case, no account for "+value);
			}
		}
		else if ( TextUtils.equals(cValue, "CallInfo_ActivityData") ) {
			if (mCallsBasicDOList.size() > 0) {
				mCurrDO = mCallsBasicDOList.get(0);
				mCallsBasicDOList.remove(0);
				// The basic row is replaced by the full call record fetched by its "id", so later
				// "#5:" reads see every call field.
				mCurrDO = mDbHelper.getCallDO(mCurrDO.getValue("id"));
				// For example, an accountId of 7 yields "acc_7".
				retVal = "acc_" + mCurrDO.getValue("accountId");
			}
			else {
				mCurrDO = null;
				retVal = value + " (error: no call)";
				Log.e ("AnalyticsManager", "getCustomValue: Unexpected case, no call for "+value);
			}
		}
		else if ( TextUtils.equals(cValue, "numContacts") ) {
			int number = mCtrl.getContactsCtrl().getEvents().getNumberOfContacts();
			retVal = String.valueOf(number);
		}
		else if ( TextUtils.equals(cValue, "numContactsWithPresence") ) {
			int number = mCtrl.getBuddyCtrl().getEvents().getNumberOfContactsWithPresence();
			retVal = String.valueOf(number);
		}
		else {
			Log.w ("AnalyticsManager", "getCustomValue: custom value '"+cValue+"' not implemented");
			retVal = value + "(not implemented)";
		}
		return retVal;
	}
	
	/**
	 * Emits one element and its subtree as SAX events. Attributes use an empty namespace, their
	 * name as qName and an empty type, and null is passed when there are none.
	 */
	private void writeElement (TransformerHandler tHandler, AnalyticsTreeNode reportTree){
		try {
			AttributesImpl fieldAttrs = null;
			
			if ( !reportTree.getAtributesList().isEmpty() ) {
				fieldAttrs = new AttributesImpl();
				for (AnalyticsAttributeData attribute : reportTree.getAtributesList()) {
					fieldAttrs.addAttribute("", "", attribute.getName(), "", attribute.getRealValue());
				}
			}
			
			tHandler.startElement("", "", reportTree.getElementName(), fieldAttrs);
			
			if ( !TextUtils.isEmpty(reportTree.getRealData()) ) {
				// startCDATA and endCDATA are lexical events around the characters, so the
				// serializer writes this text inside a CDATA section.
				if ( reportTree.isCDATA() ) {
					tHandler.startCDATA();
				}
				char[] realDataChArr = reportTree.getRealData().toCharArray();
				tHandler.characters(realDataChArr, 0, realDataChArr.length);
				if ( reportTree.isCDATA() ) {
					tHandler.endCDATA();
				}
			}
			
			for (AnalyticsTreeNode child : reportTree.getChildren()) {
				writeElement(tHandler, child);
			}
			
			tHandler.endElement("", "", reportTree.getElementName());
		} 
		catch (SAXException e) {
			Log.e ("AnalyticsManager", "writeElement error: ", e);
		}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address of this device.
	 */
	private String getLocalIpAddress()
	{
		// Stays "no IP" when every address is loopback or there are no interfaces.
		String ipAddress = "no IP";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						// Overwritten for each non-loopback address, so if none is IPv4 the last
						// one seen, such as an uppercased IPv6 address, is returned.
						ipAddress = inetAddress.getHostAddress().toUpperCase(Locale.CANADA);
						if (InetAddressUtils.isIPv4Address(ipAddress)) { 
							return ipAddress;
						}
					}
				}
			}
		} 
		catch (SocketException ex) {
			Log.e ("AnalyticsManager", "getLocalIpAddress error - " + ex.getMessage());
			// A socket failure returns its message prefixed with "error: ", and that text goes
			// into the report.
			ipAddress = "error: " + ex.getMessage();
		}
		
		return ipAddress;
	}
}
