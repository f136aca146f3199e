/*
 * Stores an error code, text and URL through void setters, with getters for the code and text.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

/**
 * Within this package the simple name Error means this class, not java.lang.Error, and importing
 * it elsewhere hides the standard class.
 */
public class Error implements Serializable {
	private static final long serialVersionUID = 5071106885409221806L;

	private int _errorCode;
    private String _text;
    private String _url;

    public int getErrorCode(){
    	return _errorCode;
    }
    
    public String getText(){
    	return _text;
    }
    
    public void setErrorCode(int vErrorCode) {
        _errorCode = vErrorCode;
    }

    public void setText(String vText) {
        _text = vText;
    }

    public void setUrl(String vUrl) {
        _url = vUrl;
    }
}
