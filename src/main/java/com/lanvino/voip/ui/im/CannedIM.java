/*
 * Holds the text of one canned message; it starts as an empty string and setMessage replaces it.
 */
package com.lanvino.voip.ui.im;

class CannedIM {
    
    private String mMessage;
    
    public CannedIM(){
        
        mMessage = new String();
    }
    
    public void setMessage(String message){
        
        mMessage = message;
    }
    
    public String getMessage(){
        
        return mMessage;
    }

}
