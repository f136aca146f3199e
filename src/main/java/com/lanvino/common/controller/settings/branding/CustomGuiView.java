/*
 * Holds a custom GUI view description (name, icon, url, expandable flag and named segments of
 * items) and converts it to and from a small XML form. parseXml runs a SAX parser whose handler,
 * an inner class, writes straight into this object's fields as elements arrive. composeXml builds
 * the same shape back, with escaped attribute values. Both use the same element and attribute
 * names: a gui_custom_view root, segment children and item grandchildren.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingXml;
import com.lanvino.common.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CustomGuiView implements SettingXml.ISettingXmlData {

	public String              name;
	public String              icon;
	public String              url;
	public boolean             expandable;
	/**
	 * Filled in document order by the handler and cleared when a root element is parsed, so
	 * parsing again replaces the segments rather than appending to them.
	 */
	public ArrayList<CustomGuiViewSegment> segments = new ArrayList<CustomGuiViewSegment>();

    public class CustomGuiViewSegment {
        public String                       name; 
        public ArrayList<CustomGuiViewItem> items = new ArrayList<CustomGuiViewItem>();
    }
    
    public class CustomGuiViewItem {
        public String name; 
        public String icon;
        public String url;
    }

	@Override
	public void parseXml(String xmlStr) {
        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser        saxParser = saxParserFactory.newSAXParser();
            XMLReader        xmlReader = saxParser.getXMLReader();
            
            // external entities are never resolved
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            CustomGuiViewXmlHandler customGuiViewXmlHandler = new CustomGuiViewXmlHandler();

            xmlReader.setContentHandler(customGuiViewXmlHandler);
            // Any failure lands in the catch below, including a NullPointerException from a
            // missing required attribute in the handler. Fields the handler already set stay set.
            xmlReader.parse(new InputSource(new ByteArrayInputStream(xmlStr.getBytes())));
        }
        catch(Exception e) {
            Log.e("CustomGuiView", "parseBranding() - exception while parsing XML", e);
            throw new RuntimeException("parseBranding() - exception while parsing XML");              
        }		
	}

    @Override
    public String composeXml() {
        // A null field passes through escapeXml as null, and String.format writes it as the text
        // null; expandable is written as 1 or 0.
        StringBuilder sb = new StringBuilder();
        // Attribute values are XML-escaped so that parseXml can read them back.
        sb.append(String.format("<gui_custom_view name=\"%s\" icon=\"%s\" url=\"%s\" expandable=\"%s\">", 
        		escapeXml(name), escapeXml(icon), escapeXml(url), expandable ? "1" : "0"));
        for(CustomGuiViewSegment segment : segments) {
            // String concatenation likewise turns a null segment name into the text null.
            sb.append("<segment name=\"" + escapeXml(segment.name) + "\">");
            for(CustomGuiViewItem item : segment.items) {
                sb.append(String.format("<item name=\"%s\" icon=\"%s\" url=\"%s\"/>",
                        escapeXml(item.name), escapeXml(item.icon), escapeXml(item.url)));
            }
            sb.append("</segment>");
        }        
        sb.append("</gui_custom_view>");
        return sb.toString();
    }

    /**
     * Replaces & first: if < became &lt; before that, the & pass would turn it into &amp;lt;.
     * Example: a<b&c becomes a&lt;b&amp;c. A null input returns null.
     */
    private static String escapeXml(String s) {
        if(s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public class CustomGuiViewXmlHandler extends DefaultHandler {
        
        /**
         * Segment that receives item elements. It is null before the first segment and after each
         * segment ends, so items outside a segment are dropped.
         */
        private CustomGuiViewSegment               mCurrentSegment = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            
            if(localName.equalsIgnoreCase("gui_custom_view"))  {
            	// getValue returns null for a missing attribute, so trim throws and parseXml
            	// reports the whole parse as failed; name, icon and url are required here, as on
            	// item.
            	name = attributes.getValue("name").trim();
            	icon = attributes.getValue("icon").trim();
            	url  = attributes.getValue("url").trim();
            	String expandableStr = attributes.getValue("expandable");
            	// A missing expandable attribute means false; otherwise Variant converts the text
            	// as a boolean.
            	expandable = (expandableStr == null) ? false : (new Variant(Variant.EVariantType.eBoolean, expandableStr)).getBoolean();
            	segments.clear();
            }
            else if(localName.equalsIgnoreCase("segment"))  {
                mCurrentSegment = new CustomGuiViewSegment();
                segments.add(mCurrentSegment);
                mCurrentSegment.name = attributes.getValue("name").trim();                
            }
            else if(localName.equalsIgnoreCase("item") && mCurrentSegment != null) {
            	CustomGuiViewItem item = new CustomGuiViewItem();
            	item.name = attributes.getValue("name").trim();
            	item.icon = attributes.getValue("icon").trim();
            	item.url  = attributes.getValue("url").trim();                
                mCurrentSegment.items.add(item);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if(localName.equalsIgnoreCase("segment"))  {
                mCurrentSegment = null;
            }
        }
    }
}
