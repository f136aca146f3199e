package com.lanvino.common.util.genband;

import android.util.Base64;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SopiClient {

	/**
	 * Sends a SOAP 1.1 request whose body is an empty element named methodName in nameSpace. Use
	 * the other overload when the body needs properties.
	 */
	public static Object call(String nameSpace, String methodName, String userName, String password, String wsdlUrl, String soapAction, String httpUserAgent, boolean ignoreSopiCertVerify) throws Exception {
		// we do not set the outbound SOAP body
		SoapObject lSoapOutboundBody = new SoapObject(nameSpace, methodName);

		// this is the outer envelope around the body
		SoapSerializationEnvelope lSoapOutboundEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		lSoapOutboundEnvelope.setOutputSoapObject(lSoapOutboundBody);

		return call(lSoapOutboundEnvelope, nameSpace, methodName, userName, password, wsdlUrl, soapAction, httpUserAgent, ignoreSopiCertVerify);
	}

	/**
	 * The caller fills the envelope body. Any headerOut already on it is replaced by exactly the
	 * version and locale headers. Transport and SOAP fault exceptions reach the caller unchanged.
	 * The result is whatever the envelope's getResponse gives back.
	 */
	public static Object call(SoapSerializationEnvelope lSoapOutboundEnvelope, String nameSpace, String methodName, String userName, String password, String wsdlUrl, String soapAction, String httpUserAgent, boolean ignoreSopiCertVerify) throws Exception {

		// the most interesting parts we would like to set is the
		// - BASIC Auth header
		// - other parts of the header
		List<HeaderProperty> lHeaderList = new ArrayList<HeaderProperty>();

		// add the authentication header
		String lsAuthorizationString = getEncodedAuthorizationString(userName, password);
		// HTTP Basic authentication: "Basic " followed by base64 of "userName:password". The
		// password itself is never logged, only its length.
		lHeaderList.add(new HeaderProperty("Authorization", "Basic " + lsAuthorizationString));

		// set user agent
		lHeaderList.add(new HeaderProperty("User-Agent", httpUserAgent));

		// set connection: keep-alive
		lHeaderList.add(new HeaderProperty("Connection", "keep-alive"));

		// add other header tags
		lSoapOutboundEnvelope.headerOut = new Element[2];
		lSoapOutboundEnvelope.headerOut[0] = buildSopiVersionHeader(nameSpace);
		lSoapOutboundEnvelope.headerOut[1] = buildSopiLocaleHeader(nameSpace);

		String lsNewLine = "\n";
		Log.d("SopiClient", " nameSpace=" + nameSpace
				+ lsNewLine + " methodName=" + methodName
				+ lsNewLine + " userName=" + userName
				+ lsNewLine + " password=" + ((password==null)?"blank":password.length() + " characters")
				+ lsNewLine + " authorizationString=" + lsAuthorizationString.length() + " characters"
				+ lsNewLine + " wsdlUrl=" + wsdlUrl
				+ lsNewLine + " soapAction=" + soapAction
				+ lsNewLine + " httpUserAgent=" + httpUserAgent
				+ lsNewLine + " ignoreSopiCertVerify=" + ignoreSopiCertVerify);

		// Set before the transport is created and called, so the flag is in place for this
		// request.
		BriaSslCertValidationManager.setIgnoreSopiCertVerify(ignoreSopiCertVerify);

		HttpTransportSE lHttpTransport = null;

		lHttpTransport = new HttpTransportSE(wsdlUrl);

		// make the call
		lHttpTransport.call(soapAction, lSoapOutboundEnvelope, lHeaderList);

		// get the result of the response envelope
		return lSoapOutboundEnvelope.getResponse();
	}

	// builds the base64 encoded "userName:password" string for basic authentication
	private static String getEncodedAuthorizationString(String userName, String password) {
		// NO_WRAP keeps the value on one line, as an HTTP header needs. A null userName or
		// password is encoded as the text "null". The bytes use the platform default charset.
		return Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	/*
	 * builds out the SOPI version header: a "version" element in the given name space
	 * that contains a "SOPI" element with the text "1.0"
	 */
	private static Element buildSopiVersionHeader(String nameSpace) {
		// Produces a "version" element holding a "SOPI" element with the text "1.0", both in the
		// given name space.
		Element leVersionHeader = new Element().createElement(nameSpace, "version");

		Element leSopiNode = new Element().createElement(nameSpace, "SOPI");
		leSopiNode.addChild(Element.TEXT, "1.0");

		leVersionHeader.addChild(Element.ELEMENT, leSopiNode);

		return leVersionHeader;
	}

	/*
	 * builds out the SOPI locale header, e.g. <SOPI:locale>en_US</SOPI:locale>, here
	 * en - language [ISO 639-1] US - country [ISO 3166-1]
	 */
	private static Element buildSopiLocaleHeader(String nameSpace) {
		// Needs Utils.getContext() to be available. The locale is read again on every call, so a
		// change to the device language shows up in the next request. A locale with only a
		// language gives e.g. "en".
		Element leSopiLocaleHeader = new Element().createElement("SOPI", "locale");

		// the locale is taken from the current configuration
		String lsLocale = Utils.getContext().getResources().getConfiguration().locale.toString();

		leSopiLocaleHeader.addChild(Element.TEXT, lsLocale);

		return leSopiLocaleHeader;
	}

	/**
	 * The purpose of this method is to handle the NO SUCH FIELD error if the field is not found in the response from the
	 * Sopi web services.
	 */
	public static String getProperty(SoapObject soapObject, String property){

		// A null property value becomes "" rather than null, so converters can pass the result on
		// directly.
		return (soapObject.getProperty(property)==null ? "" : soapObject.getProperty(property).toString()) ;
	}

}
