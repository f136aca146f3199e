/*
 * Holds the voicemail state of one account: its id, nickname, waiting-message text, and new and
 * saved message counts, filled by setters and read back by getters.
 */
package com.lanvino.common.controller.accounts;

public class VoiceMail {
	
    /**
     * The fields are package-private; _accountId and _isNumericValue have setters but no getters,
     * so only code in this package can read them.
     */
    int _accountId;
    boolean _isNumericValue;
    String _nickname;
    String _mwiWaitingMsg;
    int _newMessageCount;
    int _savedMessageCount;
    
    public void setAccountID(int aAccountId) {
	    this._accountId = aAccountId;
    }

    public void setAccountNickname(String aNickname) {
	    this._nickname = aNickname;
    }

    public String getAccountNickname() {
    	
	    return _nickname;
	       
    }
    
    public void setIsNumericValue(boolean aIsNumericValue) {
	    this._isNumericValue = aIsNumericValue;
    }

    public void setMwiWaitingMsg(String aMwiWaitingMsg) {
	    this._mwiWaitingMsg = aMwiWaitingMsg;
    }

    public String getMwiWaitingMsg() { 
    	return _mwiWaitingMsg; 
   } 

    public void setNewMessageCount(int aNewMessageCount) {
	    this._newMessageCount = aNewMessageCount;
	    
    }

    public int getNewMessageCount() {
    	return _newMessageCount;
   } 
    
    public void setSavedMessageCount(int aSavedMessageCount) {
	    this._savedMessageCount = aSavedMessageCount;
    }

    public int getSavedMessageCount() {
    	return _savedMessageCount;
    } 
    
}
