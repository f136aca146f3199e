/*
 * Host stand-in: the SAX parser factory of the Android host. Android's parser reports element local names and
 * namespaces by default; the JVM's does so only when asked. This factory hands on to the JVM's parser with
 * namespace processing on by default, as on a phone. pom.xml names it in javax.xml.parsers.SAXParserFactory.
 */
package com.lanvino.stubs.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class HostSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory mJvmFactory = SAXParserFactory.newDefaultInstance();

	public HostSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		mJvmFactory.setNamespaceAware(isNamespaceAware());
		mJvmFactory.setValidating(isValidating());
		return mJvmFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mJvmFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mJvmFactory.getFeature(name);
	}
}
