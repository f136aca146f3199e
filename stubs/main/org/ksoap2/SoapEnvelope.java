/*
 * Replacement for ksoap2's SoapEnvelope (ksoap2 is not served): a SOAP 1.1 envelope, with the
 * header elements to send (headerOut), the body to send (bodyOut) and the body received (bodyIn).
 * write() builds the envelope's XML; parse() reads one, turning a SOAP fault into an IOException
 * that carries the fault string. SoapSerializationEnvelope writes and reads the bodies.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Element[] headerOut;
	public Object bodyOut;
	public Object bodyIn;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		if (headerOut != null) {
			for (Element header : headerOut) {
				header.write(writer);
			}
		}
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
	}

	/** Reads the envelope at the parser's start; the parser is left after its end. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		Element envelope = new Element();
		envelope.setNamespace(ENV);
		envelope.setName("Envelope");
		envelope.parse(parser);
		Element body = envelope.getElement(ENV, "Body");
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getType(i) == Node.ELEMENT && "Fault".equals(body.getElement(i).getName())) {
				Element fault = body.getElement(i);
				int index = fault.indexOf(null, "faultstring", 0);
				// A plain IOException here; ksoap2 throws SoapFault, an IOException that also
				// keeps the fault's code and detail.
				throw new IOException(index >= 0 ? fault.getElement(index).getText(0) : "SOAP fault");
			}
		}
		parseBody(body);
	}

	protected void parseBody(Element body) throws IOException {
	}
}
