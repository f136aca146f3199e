/*
 * Replacement for ksoap2's SoapSerializationEnvelope (ksoap2 is not served). Writes the outgoing
 * SoapObject as the SOAP body: each property becomes a child element, a KvmSerializable value an
 * element with one child per indexed property and an i:type naming its mapped type, a null value
 * an i:nil element, any other value its text. Reads the received body into SoapObjects: an
 * element with child elements is a SoapObject, one without is its text (null when i:nil), and an
 * href="#id" reference is replaced by the element of that id. getResponse() gives the list of the
 * values that the response element holds.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private Map<Class, String[]> classToQName = new HashMap<Class, String[]>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void addMapping(String namespace, String name, Class clazz) {
		classToQName.put(clazz, new String[] { namespace, name });
	}

	/** The values held by the received response element, in order; null when nothing was received. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject response = (SoapObject) bodyIn;
		// A list even for one or no value; ksoap2 gives null for none and the value itself for
		// one.
		List<Object> values = new Vector<Object>();
		for (int i = 0; i < response.getPropertyCount(); i++) {
			values.add(response.getProperty(i));
		}
		return values;
	}

	@Override
	protected void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof SoapObject) {
			SoapObject body = (SoapObject) bodyOut;
			writer.startTag(body.getNamespace(), body.getName());
			writeProperties(writer, body);
			writer.endTag(body.getNamespace(), body.getName());
		}
	}

	private void writeProperties(XmlSerializer writer, SoapObject object) throws IOException {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = object.getPropertyInfo(i);
			writeProperty(writer, info.name, info.value);
		}
	}

	private void writeProperty(XmlSerializer writer, String name, Object value) throws IOException {
		writer.startTag("", name);
		if (value == null) {
			writer.attribute(XSI, "nil", "true");
		} else if (value instanceof SoapObject) {
			writeProperties(writer, (SoapObject) value);
		} else if (value instanceof KvmSerializable) {
			KvmSerializable kvm = (KvmSerializable) value;
			String[] qName = classToQName.get(value.getClass());
			if (qName != null) {
				String prefix = writer.getPrefix(qName[0], true);
				writer.attribute(XSI, "type", prefix + ":" + qName[1]);
			}
			Hashtable properties = new Hashtable();
			for (int i = 0; i < kvm.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				kvm.getPropertyInfo(i, properties, info);
				writeProperty(writer, info.name, kvm.getProperty(i));
			}
		} else {
			// Simple values get no i:type here; ksoap2 by default writes one, such as d:string.
			writer.text(value.toString());
		}
		writer.endTag("", name);
	}

	@Override
	protected void parseBody(Element body) throws IOException {
		Map<String, Element> byId = new HashMap<String, Element>();
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getType(i) == Node.ELEMENT) {
				Element element = body.getElement(i);
				elements.add(element);
				String id = element.getAttributeValue(null, "id");
				if (id != null) {
					byId.put(id, element);
				}
			}
		}
		bodyIn = elements.isEmpty() ? null : read(elements.get(0), byId);
	}

	private Object read(Element element, Map<String, Element> byId) {
		String href = element.getAttributeValue(null, "href");
		if (href != null && href.startsWith("#") && byId.containsKey(href.substring(1))) {
			element = byId.get(href.substring(1));
		}
		if ("true".equals(element.getAttributeValue(XSI, "nil"))) {
			return null;
		}
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.getType(i) == Node.ELEMENT) {
				if (object == null) {
					object = new SoapObject(element.getNamespace(), element.getName());
				}
				Element child = element.getElement(i);
				object.addProperty(child.getName(), read(child, byId));
			} else if (element.isText(i)) {
				text.append(element.getText(i));
			}
		}
		return object != null ? object : text.toString();
	}
}
