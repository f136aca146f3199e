package com.lanvino.common.util.ldap;

public class LdapException extends Exception{

    private static final long serialVersionUID = -6170767292338686648L;

    public LdapException(String aMessage){
        super(getCorrectErrorMessage(aMessage));
    }
    
    private static String getCorrectErrorMessage(String aMessage){
        int liStartPosition = aMessage.indexOf(":");
        String lsCorrectMessage = aMessage.substring(liStartPosition+1);
        
        return lsCorrectMessage.trim();
    }
}
