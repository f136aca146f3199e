/*
 * Converts between license XML and element objects. parseResponse maps a clientLicense document,
 * including its XML-signature block, onto a ClientLicense tree, and parseResponseError maps an
 * error document onto an Error. serializeRequest writes a LicenseRequest as a licenseRequest
 * document. Both parsers first build an android.sax element tree whose listeners fill objects
 * created up front, then run a single Xml.parse over the string, so every listener has to be
 * registered before parsing starts. The string fields supply the element and attribute names in
 * both directions, so changing one changes both what is read and what is written.
 */
package com.lanvino.common.controller.license.xml;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.lanvino.common.controller.license.xml.element.CanonicalizationMethod;
import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.DigestMethod;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.Item;
import com.lanvino.common.controller.license.xml.element.KeyInfo;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.license.xml.element.Message;
import com.lanvino.common.controller.license.xml.element.Reference;
import com.lanvino.common.controller.license.xml.element.Refresh;
import com.lanvino.common.controller.license.xml.element.Signature;
import com.lanvino.common.controller.license.xml.element.SignatureMethod;
import com.lanvino.common.controller.license.xml.element.SignedInfo;
import com.lanvino.common.controller.license.xml.element.Transform;
import com.lanvino.common.controller.license.xml.element.Transforms;
import com.lanvino.common.controller.license.xml.element.X509Data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class LicenseParser {

	/**
	 * Element and attribute names of the request document; several of them, such as version,
	 * language and machineHash, are also looked up by the response parser.
	 */
	public static String LICENSEREQUEST = "licenseRequest";
	public static String VERSION = "version";
	public static String LICENSEMODE = "licenseMode";
	public static String LANGUAGE = "language";
	public static String MACHINEHASH = "machineHash";
	public static String MACHINENAME = "machineName";
	public static String INSTANCEKEY = "instanceKey";
	public static String USERPORTIONAOR = "userPortionAor";
	public static String KEY = "key";
	public static String BRAND = "brand";
	public static String CLIENTVERSION = "clientVersion";
	public static String CLIENTTIME = "clientTime";
	public static String MACHINEINFORMATION = "machineInformation";
	public static String HARDDISKSN = "harddiskSn";
	public static String HARDDISKPNPID = "harddiskPnpId";
	public static String MOTHERBOARD = "motherboard";
	public static String MACADDRESS = "macAddress";
	public static String HARDWARE = "hardware";
	public static String ITEM = "item";
	public static String TYPE = "type";
	public static String CERTIFICATEID = "certificateId";
	public static String MAXIMUMSUBSCRIBERS = "maximumSubscribers";
	public static String ACCOUNTS = "accounts";
	public static String ACCOUNT = "account";
	public static String KEYSOURCEURL = "keySourceUrl";

	/**
	 * Names used in the clientLicense response. The capitalised ones from Signature to
	 * X509Certificate are XML-signature elements and are always looked up together with
	 * XML_SIGNATURE_NAMESPACE.
	 */
	public static String CLIENTLICENSE = "clientLicense";
	public static String STATE = "state";
	public static String EXPIRES = "expires";
	public static String DURATION = "duration";
	public static String REFRESH = "refresh";
	public static String INITIALCHECKDELAYSECONDS = "initialCheckDelaySeconds";
	public static String MINIMUMCHECKINTERVALSECONDS = "minimumCheckIntervalSeconds";
	public static String CHECKINTERVALRANGEPERCENT = "checkIntervalRangePercent";
	public static String MESSAGE = "message";
	public static String TEXT = "text";
	public static String URLDESCRIPTION = "urlDescription";
	public static String ERRORCODE = "errorCode";
	public static String SIGNATURE = "Signature";
	public static String SIGNEDINFO = "SignedInfo";
	public static String CANONICALIZATIONMETHOD = "CanonicalizationMethod";
	public static String ALGORITHM = "Algorithm";
	public static String SIGNATUREMETHOD = "SignatureMethod";
	public static String REFERENCE = "Reference";
	public static String URI = "URI";
	public static String TRANSFORMS = "Transforms";
	public static String TRANSFORM = "Transform";
	public static String DIGESTMETHOD = "DigestMethod";
	public static String DIGESTVALUE = "DigestValue";
	public static String SIGNATUREVALUE = "SignatureValue";
	public static String KEYINFO = "KeyInfo";
	public static String X509DATA = "X509Data";
	public static String X509CERTIFICATE = "X509Certificate";
	/**
	 * Root element name of the error document read by parseResponseError.
	 */
	public static String ERROR = "error";
	public static String URL = "URL";
	public static String CONSTRAINTS = "constraints";
	
	public static String XML_NAMESPACE_NAME = "xmlns";
	/**
	 * Namespace URI the Signature subtree must carry; an element with the right local name but
	 * another namespace matches no listener and is ignored.
	 */
	public static String XML_SIGNATURE_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
	public static String XML_SCHEMA_NAMESPACE_NAME = "xmlns:xsd";
	public static String XML_SCHEMA_NAMESPACE_VALUE = "http://www.w3.org/2001/XMLSchema";
	public static String XML_SCHEMA_INSTANCE_NAMESPACE_NAME = "xmlns:xsi";
	public static String XML_SCHEMA_INSTANCE_NAMESPACE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";

	
	/**
	 * Builds a ClientLicense from the response text. Refresh, Message, MachineInformation,
	 * Hardware, Signature and the nested signature objects are created and attached before
	 * parsing, so they exist on the result even when the document lacks their elements, with only
	 * the fields whose elements were seen filled in. Elements not registered below are skipped.
	 */
	public static ClientLicense parseResponse(final String clientLicenseString) throws Exception {

		final ClientLicense clientLicense = new ClientLicense();

		//XML structure lookup
		RootElement clientLicenseEl = new RootElement(CLIENTLICENSE);
		// Reads the root attributes. version is required: a missing attribute gives null and new
		// Integer(null) throws NumberFormatException, which aborts the parse, while a missing
		// state or language is just stored as null.
		clientLicenseEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				clientLicense.setState(attributes.getValue(STATE));
				clientLicense.setVersion(new Integer(attributes.getValue(VERSION)));
				clientLicense.setLanguage(attributes.getValue(LANGUAGE));
			}
		});
		// Each text listener fires at the element's end tag with its text and matches only a
		// direct child of clientLicense in no namespace; if the element repeats, the later value
		// overwrites the earlier one.
		clientLicenseEl.getChild(MACHINEHASH).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setMachineHash(body);
			}
		});
		clientLicenseEl.getChild(MACHINENAME).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setMachineName(body);
			}
		});
		clientLicenseEl.getChild(INSTANCEKEY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setInstanceKey(body);
			}
		});
		clientLicenseEl.getChild(USERPORTIONAOR).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setUserPortionAor(body);
			}
		});
		clientLicenseEl.getChild(BRAND).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setBrand(body);
			}
		});
		clientLicenseEl.getChild(KEY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setKey(body);
			}
		});
		// expires, duration and certificateId must hold decimal int text, for example "3600"
		// becomes 3600; empty or non-numeric text throws NumberFormatException and the whole call
		// fails.
		clientLicenseEl.getChild(EXPIRES).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setExpires(new Integer(body));
			}
		});
		clientLicenseEl.getChild(DURATION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setDuration(new Integer(body));
			}
		});
		clientLicenseEl.getChild(CLIENTVERSION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setClientVersion(body);
			}
		});
		// clientTime is read as a Long, so a value such as 4000000000 is accepted here although it
		// is above the int maximum of 2147483647 and new Integer would reject it.
		clientLicenseEl.getChild(CLIENTTIME).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setClientTime(new Long(body));
			}
		});
		clientLicenseEl.getChild(CERTIFICATEID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				clientLicense.setCertificateId(new Integer(body));
			}
		});
		// All three refresh attributes are converted with new Integer, so a refresh element
		// lacking any one of them makes the parse throw; without a refresh element the attached
		// Refresh keeps its initial values.
		final Refresh refresh = new Refresh();
		clientLicense.setRefresh(refresh);
		Element refreshEl = clientLicenseEl.getChild(REFRESH);
		refreshEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				refresh.setInitialCheckDelaySeconds(new Integer(attributes.getValue(INITIALCHECKDELAYSECONDS)));
				refresh.setMinimumCheckIntervalSeconds(new Integer(attributes.getValue(MINIMUMCHECKINTERVALSECONDS)));
				refresh.setCheckIntervalRangePercent(new Integer(attributes.getValue(CHECKINTERVALRANGEPERCENT)));
			}
		});
		// message children are nested one level down, so text, urlDescription and errorCode
		// directly under clientLicense do not reach this Message.
		final Message message = new Message();
		clientLicense.setMessage(message);
		Element messageEl = clientLicenseEl.getChild(MESSAGE);
		messageEl.getChild(TEXT).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				message.setText(body);
			}
		});
		messageEl.getChild(URLDESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				message.setUrlDescription(body);
			}
		});
		messageEl.getChild(ERRORCODE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				message.setErrorCode(new Integer(body));
			}
		});
		// Machine details are collected under machineInformation; the four identifier elements are
		// stored as raw strings with no conversion.
		final MachineInformation machineInformation = new MachineInformation();
		clientLicense.setMachineInformation(machineInformation);
		Element machineInformationEl = clientLicenseEl.getChild(MACHINEINFORMATION);
		machineInformationEl.getChild(HARDDISKSN).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				machineInformation.setHarddiskSn(body);
			}
		});
		machineInformationEl.getChild(HARDDISKPNPID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				machineInformation.setHarddiskPnpId(body);
			}
		});
		machineInformationEl.getChild(MOTHERBOARD).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				machineInformation.setMotherboard(body);
			}
		});
		machineInformationEl.getChild(MACADDRESS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				machineInformation.setMacAddress(body);
			}
		});
		final Hardware hardware = new Hardware();
		machineInformation.setHardware(hardware);
		Element hardwareEl = machineInformationEl.getChild(HARDWARE);
		// One Item instance is reused for every item element: the start listener sets its type,
		// the end listener sets its content and then adds a copy to Hardware. Because the same
		// object is refilled, adding it directly would leave every entry sharing one object. For
		// example, item type cpu with text A followed by item type disk with text B yields two
		// entries, (cpu, A) and (disk, B).
		final Item item = new Item();
		Element itemEl = hardwareEl.getChild(ITEM);
		itemEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				item.setType(attributes.getValue(TYPE));
			}
		});
		itemEl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				item.setContent(body);
				hardware.addItem(item.copy());
			}
		});

		final Signature signature = new Signature();
		clientLicense.setSignature(signature);
		// Signature and all of its descendants are matched by namespace URI plus local name,
		// unlike the unqualified license elements above.
		Element signatureEl = clientLicenseEl.getChild(XML_SIGNATURE_NAMESPACE, SIGNATURE);
		signatureEl.getChild(XML_SIGNATURE_NAMESPACE, SIGNATUREVALUE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				signature.setSignatureValue(body);
			}
		});
		final SignedInfo signedInfo = new SignedInfo();
		signature.setSignedInfo(signedInfo);
		Element signedInfoEl = signatureEl.getChild(XML_SIGNATURE_NAMESPACE, SIGNEDINFO);
		final CanonicalizationMethod canonicalizationMethod = new CanonicalizationMethod();
		signedInfo.setCanonicalizationMethod(canonicalizationMethod);
		// The canonicalization and signature methods keep only their Algorithm attribute; the
		// elements' content is not read.
		Element canonicalizationMethodEl = signedInfoEl.getChild(XML_SIGNATURE_NAMESPACE, CANONICALIZATIONMETHOD);
		canonicalizationMethodEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				canonicalizationMethod.setAlgorithm(attributes.getValue(ALGORITHM));
			}
		});
		final SignatureMethod signatureMethod = new SignatureMethod();
		signedInfo.setSignatureMethod(signatureMethod);
		Element signatureMethodEl = signedInfoEl.getChild(XML_SIGNATURE_NAMESPACE, SIGNATUREMETHOD);
		signatureMethodEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				signatureMethod.setAlgorithm(attributes.getValue(ALGORITHM));
			}
		});
		// SignedInfo holds a single Reference; if several Reference elements appear, each start
		// call overwrites the URI and later digest text overwrites the value, so the last one
		// wins.
		final Reference reference = new Reference();
		signedInfo.setReference(reference);
		Element referenceEl = signedInfoEl.getChild(XML_SIGNATURE_NAMESPACE, REFERENCE);
		referenceEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				reference.setURI(attributes.getValue(URI));
			}
		});
		// Transforms likewise holds one Transform, so with several transform elements only the
		// last Algorithm remains.
		final Transforms transforms = new Transforms();
		reference.setTransforms(transforms);
		Element transformsEl = referenceEl.getChild(XML_SIGNATURE_NAMESPACE, TRANSFORMS);
		final Transform transform = new Transform();
		transforms.setTransform(transform);
		Element transformEl = transformsEl.getChild(XML_SIGNATURE_NAMESPACE, TRANSFORM);
		transformEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				transform.setAlgorithm(attributes.getValue(ALGORITHM));
			}
		});
		final DigestMethod digestMethod = new DigestMethod();
		reference.setDigestMethod(digestMethod);
		Element digestMethodEl = referenceEl.getChild(XML_SIGNATURE_NAMESPACE, DIGESTMETHOD);
		digestMethodEl.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				digestMethod.setAlgorithm(attributes.getValue(ALGORITHM));
			}
		});
		referenceEl.getChild(XML_SIGNATURE_NAMESPACE, DIGESTVALUE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				reference.setDigestValue(body);
			}
		});
		// Only the certificate text inside X509Data is kept, as the raw string found between the
		// tags.
		final KeyInfo keyInfo = new KeyInfo();
		signature.setKeyInfo(keyInfo);
		Element keyInfoEl = signatureEl.getChild(XML_SIGNATURE_NAMESPACE, KEYINFO);
		final X509Data x509Data = new X509Data();
		keyInfo.setX509Data(x509Data);
		Element x509DataEl = keyInfoEl.getChild(XML_SIGNATURE_NAMESPACE, X509DATA);
		x509DataEl.getChild(XML_SIGNATURE_NAMESPACE, X509CERTIFICATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				x509Data.setX509Certificate(body);
			}
		});

		//Real parsing
		InputStream is = new ByteArrayInputStream(clientLicenseString.getBytes());
		// The listeners run synchronously while Xml.parse reads the stream, so clientLicense is
		// fully filled when this returns; malformed XML throws and no license is returned.
		Xml.parse(is, Xml.Encoding.UTF_8, clientLicenseEl.getContentHandler());



		return clientLicense;
	}

	/**
	 * Writes the request as XML with elements in a fixed order. getMachineInformation, its
	 * getHardware and getMaximumSubscribers are dereferenced without checks, so they must be
	 * non-null before calling. Optional parts (maximumSubscribers, accounts, keySourceUrl) are
	 * left out entirely rather than written empty.
	 */
	public static String serializeRequest(LicenseRequest licenseRequest) throws Exception {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		// Declares UTF-8 and standalone in the XML header; the output goes to a StringWriter, so
		// the encoding is only declared here and applied by whoever turns the returned string into
		// bytes.
		serializer.startDocument("UTF-8", true);

		// The empty namespace string writes every element without a namespace, which is how the
		// parsers look up the same unqualified names.
		serializer.startTag("", LICENSEREQUEST);
			// Attributes have to be written right after startTag and before any child or text,
			// which is why version, licenseMode and language come first.
			serializer.attribute("", VERSION, String.valueOf(licenseRequest.getVersion()));
			serializer.attribute("", LICENSEMODE, licenseRequest.getLicenseMode());
			serializer.attribute("", LANGUAGE, licenseRequest.getLanguage());
			serializer.startTag("", MACHINEHASH);
				serializer.text(licenseRequest.getMachineHash());
			serializer.endTag("", MACHINEHASH);
			serializer.startTag("", MACHINENAME);
				serializer.text(licenseRequest.getMachineName());
			serializer.endTag("", MACHINENAME);
			serializer.startTag("", INSTANCEKEY);
				serializer.text(licenseRequest.getInstanceKey());
			serializer.endTag("", INSTANCEKEY);
			serializer.startTag("", USERPORTIONAOR);
				serializer.text(licenseRequest.getUserPortionAor());
			serializer.endTag("", USERPORTIONAOR);
			serializer.startTag("", KEY);
				serializer.text(licenseRequest.getKey());
			serializer.endTag("", KEY);
			serializer.startTag("", BRAND);
				serializer.text(licenseRequest.getBrand());
			serializer.endTag("", BRAND);
			serializer.startTag("", CLIENTVERSION);
				serializer.text(licenseRequest.getClientVersion());
			serializer.endTag("", CLIENTVERSION);
			serializer.startTag("", CLIENTTIME);
				// Numeric fields are turned into text with String.valueOf, the form the parser
				// reads back with new Long or new Integer.
				serializer.text(String.valueOf(licenseRequest.getClientTime()));
			serializer.endTag("", CLIENTTIME);
			serializer.startTag("", MACHINEINFORMATION);
				serializer.startTag("", HARDDISKSN);
					serializer.text(licenseRequest.getMachineInformation().getHarddiskSn());
				serializer.endTag("", HARDDISKSN);
				serializer.startTag("", HARDDISKPNPID);
					serializer.text(licenseRequest.getMachineInformation().getHarddiskPnpId());
				serializer.endTag("", HARDDISKPNPID);
				serializer.startTag("", MOTHERBOARD);
					serializer.text(licenseRequest.getMachineInformation().getMotherboard());
				serializer.endTag("", MOTHERBOARD);
				serializer.startTag("", MACADDRESS);
					serializer.text(licenseRequest.getMachineInformation().getMacAddress());
				serializer.endTag("", MACADDRESS);
				serializer.startTag("", HARDWARE);
				// One item element per hardware entry, with its type as attribute and its content
				// as text; with zero items an empty hardware element is still written.
				for (int i = 0; i < licenseRequest.getMachineInformation().getHardware().getItemCount(); i++) {
					serializer.startTag("", ITEM);
					serializer.attribute("", TYPE, licenseRequest.getMachineInformation().getHardware().getItem(i).getType());
					serializer.text(licenseRequest.getMachineInformation().getHardware().getItem(i).getContent());
					serializer.endTag("", ITEM);
				}
				serializer.endTag("", HARDWARE);
			serializer.endTag("", MACHINEINFORMATION);
			// certificateId is always written, unlike the optional elements that follow.
			serializer.startTag("", CERTIFICATEID);
				serializer.text(String.valueOf(licenseRequest.getCertificateId()));
			serializer.endTag("", CERTIFICATEID);
			// maximumSubscribers is omitted when the value equals "-1"; for example "-1" writes
			// nothing, while "25" writes a maximumSubscribers element with text 25.
			if (!licenseRequest.getMaximumSubscribers().equals("-1")) {
				serializer.startTag("", MAXIMUMSUBSCRIBERS);
					serializer.text(String.valueOf(licenseRequest.getMaximumSubscribers()));
				serializer.endTag("", MAXIMUMSUBSCRIBERS);
			}
			// The accounts wrapper is written only when the list is non-null and has entries, so
			// no empty accounts element is produced.
			if (licenseRequest.getAccounts() != null && licenseRequest.getAccounts().size() > 0) {
				serializer.startTag("", ACCOUNTS);
				// Each account gets its type and state attributes before its user name text, since
				// the serializer accepts attributes only before content.
				for(LicenseRequest.AccountInfo acc : licenseRequest.getAccounts()) {
					serializer.startTag("", ACCOUNT);
						serializer.attribute("", TYPE, acc.getType());
						serializer.attribute("", STATE, acc.getState());
						serializer.text(acc.getUser());
					serializer.endTag("", ACCOUNT);
				}
				serializer.endTag("", ACCOUNTS);
			}
			// TextUtils.isEmpty is true for both null and "", so keySourceUrl is written only when
			// it has at least one character.
			if (!TextUtils.isEmpty(licenseRequest.getKeySourceUrl())) {
				serializer.startTag("", KEYSOURCEURL);
				serializer.text(licenseRequest.getKeySourceUrl());
				serializer.endTag("", KEYSOURCEURL);
			}
		serializer.endTag("", LICENSEREQUEST);
		// endDocument closes any open tags and flushes the serializer; reading the writer before
		// this could return incomplete XML.
		serializer.endDocument();

		return writer.toString();
	}


	/**
	 * Parses an error document with root element error into an Error object. The type is written
	 * with its full package name to keep it distinct from java.lang.Error. text and URL stay null
	 * when absent; errorCode, if present, must be a decimal int or the call throws
	 * NumberFormatException.
	 */
	public static com.lanvino.common.controller.license.xml.element.Error parseResponseError(final String errorString) throws Exception {

		final com.lanvino.common.controller.license.xml.element.Error error = new com.lanvino.common.controller.license.xml.element.Error();

		//XML structure lookup
		RootElement errorEl = new RootElement(ERROR);
		errorEl.getChild(TEXT).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				error.setText(body);
			}
		});
		// The child is named URL in upper case, while the matching Error field is set through
		// setUrl.
		errorEl.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				error.setUrl(body);
			}
		});
		errorEl.getChild(ERRORCODE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				error.setErrorCode(new Integer(body));
			}
		});

		//Real parsing
		InputStream is = new ByteArrayInputStream(errorString.getBytes());
		// As in parseResponse, the listeners fill error during this call, so it is complete once
		// Xml.parse returns.
		Xml.parse(is, Xml.Encoding.UTF_8, errorEl.getContentHandler());

		return error;
	}

}
