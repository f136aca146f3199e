/*
 * Appends XML text to one StringBuilder and pushes each opened tag name onto a stack, so the
 * no-argument closeTag() writes the end tag of the most recently opened tag and nesting unwinds
 * last-in-first-out. Every public method is synchronized on the instance, so calls from several
 * threads append whole pieces in turn.
 */
package com.lanvino.common.controller.contact.discovery;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Builds an XML document tag by tag, keeping track of the open tags. */
public class XmlCreator {
    
    private StringBuilder sb;
    /**
     * Holds the trimmed names of tags still open; push and pop both work on the head of the deque.
     */
    private LinkedBlockingDeque<String> tagStack = new LinkedBlockingDeque<String>();
    
    /**
     * A null builder gets a fresh one; otherwise output goes straight into the caller's builder.
     */
    public XmlCreator(StringBuilder aStringBuilder) {
        if (aStringBuilder == null)
            sb = new StringBuilder();
        else
            this.sb = aStringBuilder;
    }
  
    public synchronized void clear() {
        sb.setLength(0);
        tagStack.clear();
    }

    public synchronized String toString() {
        return sb.toString();
    }

    public synchronized void addHeader() {        
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }
    
    public synchronized void openTagWithAttributes( String aTag, List<String[]> aAttributes) {
        if(aTag == null) return;
        // A null attribute list writes nothing and pushes nothing, so the caller must not close a
        // tag for this call.
        if(aAttributes == null) return;
        
        StringBuilder sb2 = new StringBuilder();
        for(int i = 0; i < aAttributes.size(); i++) {
            // Skips null entries, entries whose length is not 2, and entries with a null name or
            // value; for example {"id","7"} becomes id="7" followed by a space.
            if(aAttributes.get(i) == null || aAttributes.get(i).length != 2 || aAttributes.get(i)[0] == null || aAttributes.get(i)[1] == null) continue;
            sb2.append(aAttributes.get(i)[0].trim() + "=\"" + aAttributes.get(i)[1].trim() + "\" ");
        }
        // The trailing space is trimmed, and a leading space is added only when some attribute
        // survived, so an empty list yields a plain tag like <item>.
        String s = sb2.toString().trim();
        if(s.length() > 0) s = " " + s;
        sb.append("<" + aTag.trim() + s + ">");
        tagStack.push(aTag.trim());
    }
    
    public synchronized void openTag( String aTag) {
        if(aTag == null) return;
        sb.append("<" + aTag.trim() + ">");
        tagStack.push(aTag.trim());
    }

    private synchronized void closeTag( String aTag) {
        if(aTag == null) return;
        sb.append("</" + aTag.trim() + ">");
    }
    
    public synchronized void closeTag() {
        // Throws NoSuchElementException when no tag is open, because LinkedBlockingDeque.pop
        // removes from an empty deque.
        String tag = tagStack.pop();
        closeTag(tag);
   }
    
    public synchronized void addData( String aCData) {
        if(aCData == null) return;
        sb.append(aCData.trim());
    }    
}
