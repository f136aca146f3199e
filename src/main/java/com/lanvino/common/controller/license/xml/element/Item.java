/*
 * Pairs a type string with a content string, both set through chainable setters, and can produce
 * an independent copy.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Item implements Serializable {
    private static final long serialVersionUID = -2998441918684323320L;
    
    private String _content;
    private String _type;

    public Item() {
        super();
        // Content starts as an empty string rather than null, while type stays null until set.
        setContent("");
    }

    public String getContent() {
        return _content;
    }

    public String getType() {
        return _type;
    }

    public Item setContent(String vContent) {
        _content = vContent;
        return this;
    }

    public Item setType(String vType) {
        _type = vType;
        return this;
    }
    
    public Item copy() {
    	// The copy shares the same immutable String values, but later setters on either object
    	// leave the other unchanged.
    	Item newItem = new Item();
    	newItem.setType(_type);
    	newItem.setContent(_content);
    	
    	return newItem;
    }
    
}
