package com.lanvino.common.util;

import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Validator {

    private static final Pattern patternNumeric = Pattern.compile("^[+-]?\\d+$");
    private static final Pattern patternIpAddr = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
    private static final Pattern patternHostName = Pattern.compile("(?i)^(?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]$");
    /**
     * The port alternatives cover exactly 1 to 65535, the same range as the host and port pattern.
     */
    private static final Pattern patternIPAddressPort = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?):(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
    /**
     * The ports accepted run from 1 to 65535 with no leading zeros; port 0 and "05060" are
     * rejected. The host group is optional, so ":5060" on its own also matches.
     */
    private static final Pattern patternHostPort = Pattern.compile("^(?i)^(((?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]+)?)(\\:)(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$");
    private static final Pattern patternLK = Pattern.compile("^[a-zA-Z0-9]*$");
    /**
     * This pattern has no anchors and is not used by any method in this class.
     */
    private static final Pattern patternUSAPhoneNumber =  Pattern.compile("((\\(\\d{3}\\) ?)(\\d{3}-))?\\d{3}-\\d{4}");
    
    public static boolean isNumeric(String aPhoneNumber) {
        return patternNumeric.matcher(aPhoneNumber).matches();
    }

    /**
     * Validate if anInteger is an integer value (i.e., no floats, just integers) and falls within the range [aMin, aMax].
     * @param anInteger
     * @param aMin The minimum allowed value (inclusive)
     * @param aMax The maximum allowed value (inclusive)
     * @return True if anInteger is a valid integer and in range, false if anInteger is not an integer or is out of range.
     */
    public static boolean isValidInteger(String anInteger, int aMin, int aMax) {
        boolean rc = false;
        // The numeric pattern allows a sign, so "+5" and "-5" parse here. A value too large for an
        // int makes parseInt throw, which is caught and treated as invalid.
        if(isNumeric(anInteger)) {
            try {
                int i = Integer.parseInt(anInteger);
                if(i >= aMin && i <= aMax) {
                    rc = true;
                }
            } catch(java.lang.Exception anException) {
            }
        }
        return rc;
    }

    /**
     * Checks if anRtpPort is a valid RTP port, i.e., an even integer between 1024 and 65535
     * @param anRtpPort
     * @return True if anRtpPort is a valid RTP port, false otherwise.
     */
    public static boolean isValidRtpPort(String anRtpPort) {
        boolean rc = false;
        if(isValidInteger(anRtpPort, 1024, 65535)) { //within range
            // Parsing again is safe because isValidInteger has already accepted the same string.
            int i = Integer.parseInt(anRtpPort);
            if(i % 2 == 0) { //and even number
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Validates the given IP address using regEx
     * @param anIpAddr The IP address to check 
     * @return True if it is a valid IP address format.
     *         False if it is not a valid IP address. 
     *         Also returns false for valid entries like 192.168.0.* which is valid in the netmask context, 
     *         but not in the IP address context.
     */
    public static boolean isValidIpAddress(String anIpAddr) {
        return patternIpAddr.matcher(anIpAddr).matches();
    }
    
    /**
     * Validates the given host name using regEx
     * @param anHostName The host name to check 
     * @return True if it is a valid host name.
     *         False if it is not a valid host name. 
     *         Also returns false for for an IP Address
     */
    public static boolean isValidHostName(String anHostName) {
        return patternHostName.matcher(anHostName).matches();
    }
    
    /**
     * Validates the given IP adress and port combination using regEx
     * @param anIPAddressPort The IP address and port to check (Ex 1.1.1.1:5060) 
     * @return True if it is a valid IP address and port combination format.
     *         False if It is missing if IP address or port or it exceeds their range. 
     */
    public static boolean isValidIPAddressPortCombination(String anIPAddressPort) {
        return patternIPAddressPort.matcher(anIPAddressPort).matches();
    }
    
    /**
     * Validates the given host and port combination using regEx
     * @param anHostPort The host and port to check (Ex HOST:5060) 
     * @return True if it is a valid HOST and port combination format.
     *         False if It is missing if HOST name of port or it exceeds port range. 
     */
    public static boolean isValidHostPortCombination(String anHostPort) {
        return patternHostPort.matcher(anHostPort).matches();
    }
    
    /**
     * Validates the given nickname. The purpose of this function is to check whether the nickname is not zero characters 
     * long. Any character combination is valid nickname.
     * @param aNickname
     * @return True if the nickname is not empty.
     */
    public static boolean isValidNickname(String aNickname) {
        int liLen = aNickname.length();
        Log.d("Validator", "isValidNickname: "+aNickname);
        return liLen > 0;
    }

    /**
     * Validates the given display name. The purpose of this function is to check whether the display name 
     * does not contain any other character except allowed characters. An empty display name is valid.
     * @param aDisplayName
     * @return True if every character is allowed.
     */
    public static boolean isValidDisplayName(String aDisplayName)
    {
        final String qsAllowedChars = "_-. ";
        boolean lbReturnValue = false;
        int     liLen = aDisplayName.length();

        for (int i = 0; i < liLen; i++)
        {
            char lChar = aDisplayName.charAt(i);

            // Allows letters and digits (any script in multi-tenant mode, otherwise A to Z, a to z, 0 to 9) or any allowed chars, any other character will return false.
            if(Utils.isMTT()) {
                
                // In multi-tenant mode Character.isLetterOrDigit admits letters and digits from
                // any script; otherwise only ASCII letters and digits pass.
                if(!Character.isLetterOrDigit(lChar) && qsAllowedChars.indexOf(lChar) == -1) {
                    return lbReturnValue;
                }
            }
            else if ((lChar < 'A' || lChar > 'Z') && (lChar < 'a' || lChar > 'z') && (lChar < '0' || lChar > '9') && qsAllowedChars.indexOf(lChar) == -1)
            {
                return lbReturnValue; 
            }
        }
        // Reached only when no character was rejected, so an empty display name is valid.
        lbReturnValue = true;

        return lbReturnValue;
    }


    /**
     * Validates the given user name.
     * @param aUserName
     * @return True if it is a valid user name format.
     *         False if it is empty or if it is not a user name. 
     */
    public static boolean isValidUserName(String aUserName) {
        return validateUserAndAuthName(aUserName, false);
    }

    /**
     * Validates the given auth name.
     * @param anAuthName
     * @return True if it is a valid auth name format.
     *         False if it is empty or if it is not a auth name. 
     */
    public static boolean isValidAuthName(String anAuthName) {
        return validateUserAndAuthName(anAuthName, true);
    }

    private static boolean validateUserAndAuthName(final String aDataItem, boolean aAuthNameFlag) {

        boolean lbReturnValue = false;

        // Leading and trailing whitespace is ignored, but whitespace inside the name is rejected
        // by the character check below.
        String qsDataItem = aDataItem.trim();
        if (qsDataItem.length() != 0) {
            String userUnreservedChars = "&=+$,;?/";    // user-unreserved char in RFC 3261
            if (aAuthNameFlag) {
                userUnreservedChars += "@"; // difference between AuthName and UserName, "@" is allowed in AuthName
            }
            String markChars = "-_.!~*'()"; // mark char in RFC 3261

            boolean lbValid = true;
            for (int i = 0; i < qsDataItem.length(); i++) {
                char lcChar = qsDataItem.charAt(i);
                // Allowed characters are ASCII letters and digits, the user-unreserved set and the
                // mark set. Everything else, including '%' and '@' in a user name, makes the value
                // invalid.
                if (('a' > lcChar || lcChar > 'z') &&
                        ('A' > lcChar || lcChar > 'Z') &&
                        ('0' > lcChar || lcChar > '9') &&
                        userUnreservedChars.indexOf(lcChar) <= -1 &&
                        markChars.indexOf(lcChar) <= -1) {
                    lbValid = false;
                    break;
                }
            }
            if (lbValid == true) {
                lbReturnValue = true;
            }
        }
        return lbReturnValue;
    }

    public static boolean isValidPhoneNumber(String aPhoneNumber) {
        boolean lbValidPhoneNumber = false;
		int     liDigits = 0;
		int     liAlphas = 0;
        
		// Lowercasing lets upper case letters count as letters too. Any character outside the
		// digits, the letters and the listed symbols makes the whole number invalid.
		String qsLowerCaseDest = aPhoneNumber.toLowerCase(Locale.getDefault());
		int liLen = qsLowerCaseDest.length();

 		for ( int i = 0 ; i < liLen ; i++ )
		{
	    	char lChar = qsLowerCaseDest.charAt( i );

	    	if ( ( lChar >= '0' ) && ( lChar <= '9' ) )
	    	{
				liDigits++;
	    	}
	    	else if ( ( lChar >= 'a' ) && ( lChar <= 'z' ) )
	    	{
				liAlphas++;
	    	}
	    	else if ( ( "_+-*#.,@()pw /$".indexOf( lChar ) != -1 ) )
	    	{
                // Spaces and '@' are allowed but not counted, so a string of only spaces or '@' is
                // invalid, and the empty string is invalid as well.
                if (lChar != ' ' && lChar != '@') {
                    liAlphas++;
                }
			}
			else
			{
			    return lbValidPhoneNumber;
			}
		}

        if (( liDigits > 0 ) || ( liAlphas > 0 ))
        {
             lbValidPhoneNumber = true;
        }

        return lbValidPhoneNumber;
    }

    public static boolean isEmergencyNumber(List<String> appEmergencyNumberList, String theNumber) {
      boolean rc = false;
      if (theNumber != null) {
         Log.d("Validator", "isEmergencyNumber: "  + theNumber);
         if (appEmergencyNumberList != null) {
             for(int liIdx = 0; liIdx < appEmergencyNumberList.size(); liIdx++) {
                 Log.d("Validator", "compare " + appEmergencyNumberList.get(liIdx).trim() + " with " + theNumber.trim());
                 // The app list is compared with the full input, including any "@domain", before
                 // the domain is stripped; the platform check below sees only the part before '@'.
                 if (appEmergencyNumberList.get(liIdx).trim().equalsIgnoreCase(theNumber.trim())) {
                     rc = true;
                     Log.d("Validator", "It is true");
                     return rc;
                 }
             }
         }
         // Only the part before the first '@' goes to the platform emergency check.
         int idx = theNumber.indexOf('@');
         String phone;
         if(idx > -1) {
            phone = theNumber.substring(0, idx).trim();
         } else {
            phone = theNumber;
         }

         // double check the number
         {
             boolean noDigit = true;
             // if there is no dialable digit, it is not treated as an emergency number
             for(int i=0; i < phone.length(); i++) {
                 // Numbers with no dialable character are rejected here before the platform check,
                 // so input such as "abc@host" is never treated as an emergency number.
                 if(PhoneNumberUtils.isReallyDialable(phone.charAt(i))) {
                     Log.d("Validator", "Found a dialable digit: " + phone.charAt(i));
                     noDigit = false;
                     break;
                 }
             }
             if(noDigit) {
                 Log.d("Validator", "No dialable digit. Regard it non-emergency number");
                 return rc;
             }
         }

         Log.d("Validator", "Check by OS: " + phone);
         rc = PhoneNumberUtils.isEmergencyNumber(phone);
         Log.d("Validator", "It is " + rc);
      } else {
         Log.e("Validator", "Invalid number!") ;     
      }
      return rc;
   }

    public static boolean isAnonymousAddress(String aValue) {
        boolean lbReturnValue = false;
        if(aValue==null) {
            Log.e("Validator", "isAnonymousAddress: Null address!");
        } else {
            String[] addr = aValue.split("@");
            // Only the part after the first '@' is compared, ignoring case; a second '@' makes any
            // later text irrelevant.
            if(addr!=null&&addr.length>=2&&addr[1].equalsIgnoreCase("anonymous.invalid")) lbReturnValue = true;
        }
        return lbReturnValue;
    }

    /**
     * @brief Clean SIP URI String by removing spaces and sanitizing a numeric user part
     * 
     * @param aValue
     * @return The cleaned SIP URI, empty string if input invalid
     */
    public static String cleanSipUri(String aValue) {
        String lsReturnValue = "";
        // validate input
        if(aValue!=null&&!aValue.trim().isEmpty()) {
            // first remove space
            lsReturnValue = aValue.replaceAll(" ", "");
            String username=null;
            String domain=null;
                
            // check if includes user name and domain name
            if(lsReturnValue.contains("@")) {
                // Splitting drops empty pieces, so "@host" yields the user part "host" and no
                // domain. With more than two '@' parts, only the last non-empty part after the
                // first is kept as the domain.
                String uri[] = lsReturnValue.split("@");
                for(int i=0;i<uri.length;i++) {
                    if(uri[i]!=null&&!uri[i].isEmpty()&&username==null) {
                        // first non-empty part is username
                        username = uri[i];
                    } else if(uri[i]!=null&&!uri[i].isEmpty()) {
                        // later non-empty part is domain
                        domain = uri[i];
                    }
                }
            }
            
            // without a user part, the whole string is used as username
            if(username==null||username.isEmpty()) username = lsReturnValue;
            
            // build domain string
            if(domain==null) domain=""; 

            // if the username consists only of digits and separators, strip the separators
            if(!Validator.getSanitizedPhoneNumber(username).isEmpty() && Validator.getSanitizedPhoneNumber(username).equalsIgnoreCase(Validator.getNumericPhoneNumber(username))) {
                username = Validator.getSanitizedPhoneNumber(username);
            }

            // re-build string
            lsReturnValue = "";
            if(!domain.isEmpty()) {
                lsReturnValue = username+"@"+domain;
            } else {
                lsReturnValue = username;
            }
        }
        return lsReturnValue;
    }

    public static String getSanitizedPhoneNumber( String aPhoneNumber )
    {
        final String qsStripChars = "-.,() /";
        String qsReturnValue;

        // First check if phone number is valid or not, if not, an empty string is returned
        if( isValidPhoneNumber( aPhoneNumber ) == false )
        {
            qsReturnValue = "";
        }
        else
        {
            int     liLen = aPhoneNumber.length();
            StringBuilder lsNumberBuilder = new StringBuilder(liLen);

            for ( int i = 0 ; i < liLen ; i++ )
            {
                char lChar = aPhoneNumber.charAt( i );
                if( qsStripChars.indexOf( lChar ) == -1 )
                {
                    lsNumberBuilder.append( lChar );
                }
            }
            qsReturnValue = lsNumberBuilder.toString();
        }
        return qsReturnValue;
    }

    public static String getNumericPhoneNumber(String aPhoneNumber) {

        StringBuilder numericPhoneNumberBuilder;
        String numericPhoneNumber;

        if (!isValidPhoneNumber(aPhoneNumber)) {
            numericPhoneNumber = "";
        } else {

            int phoneNumberLen = aPhoneNumber.length();
            numericPhoneNumberBuilder = new StringBuilder(phoneNumberLen);

            for (int i = 0; i < phoneNumberLen; i++) {
                char phoneNumberChar = aPhoneNumber.charAt(i);
                if (phoneNumberChar >= '0' && phoneNumberChar <= '9') {
                    numericPhoneNumberBuilder.append(phoneNumberChar);
                }
            }

            numericPhoneNumber = numericPhoneNumberBuilder.toString();
        }

        return numericPhoneNumber;
    }

    public static String getMetaswitchFormattedNumber(String aPhoneNumber) {

        StringBuilder origNumberBuilder;
        int origNumberLen;
        StringBuilder formatedNumberBuilder;

        //Process the phone number into a pure numeric form
        origNumberBuilder = new StringBuilder(Validator.getNumericPhoneNumber(aPhoneNumber));
        origNumberLen = origNumberBuilder.length();
        formatedNumberBuilder = new StringBuilder(origNumberLen + 4);

        // Only digit strings from a valid phone number are reformatted; input starting with '#' or
        // '*', a single character, or one with no digits is returned unchanged. Example: "+1 613
        // 555 6565" gives digits "16135556565", so 11 digits starting with 1 become "1(613)
        // 555-6565".
        if (origNumberLen > 0 && aPhoneNumber.length() > 1 &&
                !aPhoneNumber.substring(0, 1).equals("#") &&
                !aPhoneNumber.substring(0, 1).equals("*")) {

            // Strip off leading 011 from international numbers
            if (origNumberLen > 3) {
                // A 14 digit number starting with "0111" keeps a single "1" prefix and drops all
                // four leading digits, leaving 10 digits for the long distance format. Example:
                // "01161355565651"... only numbers of exactly 14 digits take this branch.
                if (origNumberLen == 14 && origNumberBuilder.substring(0, 3).equals("011")
                        && origNumberBuilder.substring(3, 4).equals("1")) {
                    origNumberBuilder.delete(0, 4);
                    formatedNumberBuilder.append("1");
                    origNumberLen = origNumberLen - 4;
                } else if (origNumberLen == 11 && origNumberBuilder.substring(0, 1).equals("1")) {
                    origNumberBuilder.delete(0, 1);
                    formatedNumberBuilder.append("1");
                    origNumberLen = origNumberLen - 1;
                }
            }

            // Strip off leading+1 from long distance numbers
            if (origNumberLen == 11 && origNumberBuilder.substring(0, 1).equals("1")) {
                origNumberBuilder.delete(0, 1);
                formatedNumberBuilder.append("1");
                origNumberLen = origNumberLen - 1;
            }

            // Add () + - to long distance numbers
            // example: 1(613) 555-6565
            if (origNumberLen == 10) {
                formatedNumberBuilder.append("(" + origNumberBuilder.substring(0, 3) + ") ");
                origNumberBuilder.delete(0, 3);
                origNumberLen = origNumberLen - 3;
                formatedNumberBuilder.append(origNumberBuilder.substring(0, 3) + "-");
                origNumberBuilder.delete(0, 3);
                origNumberLen = origNumberLen - 3;
                formatedNumberBuilder.append(origNumberBuilder.substring(0, 4));
                origNumberBuilder.delete(0, 4);
                origNumberLen = origNumberLen - 4;
            }
            // Add + - to local numbers
            // example: 555-6565

            else if (origNumberLen == 7) {
                formatedNumberBuilder.append(origNumberBuilder.substring(0, 3) + "-");
                origNumberBuilder.delete(0, 3);
                origNumberLen = origNumberLen - 3;
                formatedNumberBuilder.append(origNumberBuilder.substring(0, 4));
                origNumberBuilder.delete(0, 4);
                origNumberLen = origNumberLen - 4;
            }

            // Other lengths keep the remaining digits unformatted.
            // Return the newly formatted number

            else {
                // Lengths other than 10 or 7 keep their digits unformatted, with any "1" prefix
                // already added before them; separators from the input are dropped either way.
                formatedNumberBuilder.append(origNumberBuilder);
            }
            aPhoneNumber = formatedNumberBuilder.toString();
        }

        return aPhoneNumber;
    }

    public static boolean isValidRegistrationInterval(String aRegistrationInterval){
        return isValidInteger(aRegistrationInterval, 30,  3600);
    }
    
    public static boolean isValidEnteredLK(String anEnteredLK){
        return patternLK.matcher(anEnteredLK).matches();
    }
    
    /**
     * Validate the intent scheme against action 
     * @param theAction
     * @param theIntent
     * @return True if the action is a view or call action and the intent scheme is one of the accepted schemes.
    */
    public static boolean isValidCounterPathScheme(String theAction, Intent theIntent) {
        boolean result = false;
        
        // This check is needed because null actions or intents would otherwise throw below.
        if( theAction == null || theIntent == null ) return result;
        
        String customScheme1 = Utils.getResourceString("CallIntentScheme1");
        String customScheme2 = Utils.getResourceString("CallIntentScheme2");
        String customScheme3 = Utils.getResourceString("CallIntentScheme3");
        
        String[] validSchemeArray = {   "cpctel",
                                        "tel",
                                        "sip",
                                        customScheme1,
                                        customScheme2,
                                        customScheme3
        }; 
        
        if( theAction.equalsIgnoreCase( Intent.ACTION_VIEW ) ||
            theAction.equalsIgnoreCase( Intent.ACTION_CALL ) ||
            theAction.equalsIgnoreCase( "com.lanvino.voip.action.CALL_NATIVE_PROMPT" )
           ){
            // A scheme resource that resolves to null or an empty string simply never matches a
            // real scheme.
            if( theIntent.getScheme() != null ){
                for (String schemeStr :validSchemeArray  ) {
                    if( theIntent.getScheme().equalsIgnoreCase(schemeStr )){
                        result = true; 
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    /* 
  	 * Extracts the characters 0 to 9, '#' and '*' in reverse order. If the input is longer than 7 characters,
  	 * a '0' in the first position is dropped.
  	 */	
    static public String getNumberForPhoneLookup(final String aNumber)
    {
        String lsReturnValue;
        int     liLen = aNumber.length();

        StringBuilder asReturnValueBuilder = new StringBuilder(liLen);

        // Go from last to first, so the result is reversed.
        for (int i = liLen-1 ; i >= 0 ; i--)
        {
            char lChar = aNumber.charAt( i );

            if ((lChar >= '0' && lChar <= '9') || lChar == '#' || lChar == '*')
            {
                // The last input character is read first, so the leading character is handled in
                // the else branch. Example: "0123456789" has length 10 and becomes "987654321"
                // because its leading '0' is dropped.
                if(i>0)
                {
                        asReturnValueBuilder.append (lChar);
                }
                else
                {
                    // The length includes separators, not just digits, so "0-123-4567" counts as
                    // 10 characters.
                    if( liLen <= 7 )		// Check for length of incoming provider number.
                    {
                            asReturnValueBuilder.append (lChar);
                    }
                    else
                    {
                        if (lChar != '0')		// If length is greater than 7, exclude a leading zero.
                        {
                                asReturnValueBuilder.append (lChar);
                        }
                    }
                }
            }
        }
        lsReturnValue = asReturnValueBuilder.toString();

        return lsReturnValue;
    }

    public static boolean containsCharacters(String aNumber) {
        boolean rc = false;
        int     liCharCount = 0;
        int liLen = aNumber.length();

        for (int i = liLen-1 ; i >= 0 ; i--) {

            char lChar = aNumber.charAt( i );

            if ((lChar >= 'a' && lChar <= 'z') || (lChar >= 'A' && lChar <= 'Z')) {
                liCharCount++;
                // This is always true after the increment, so the first ASCII letter found returns
                // true.
                if (liCharCount>0) {
                    rc = true;
                    break;
                }
            }
        }
        return rc;
    }

    public static boolean isValidColorString(String aColorString) {
        boolean rc = true;
        int len = aColorString.length();
        // An empty string is valid because the loop never runs; length is not checked.
        for(int i=0;i<len;i++) {
            char c = aColorString.charAt(i);
            if((c<'0'||c>'9')&&
               (c<'a'||c>'f')&&
               (c<'A'||c>'F')) {
                rc = false;
                break;
            }
        }
        return rc;
    }

    /**
     * modifies a number by dropping out '+', spaces and '-'
     */
    public static String sanitizeNumber(String aNumber) {
        String res = "";

        // The fast path returns the input unchanged when none of '+', ' ' or '-' occurs in it.
        if ((aNumber.indexOf("+") < 0) && (aNumber.indexOf(" ") < 0) && (aNumber.indexOf("-") < 0)) {
            res = aNumber;
        } else {
            for (int i = 0; i < aNumber.length(); i++) {
                if ((aNumber.substring(i, i + 1).compareTo("+") != 0) &&
                    (aNumber.substring(i, i + 1).compareTo(" ") != 0) &&
                    (aNumber.substring(i, i + 1).compareTo("-") != 0)) {
                    res = res.concat(aNumber.substring(i, i + 1));
                }
            }
        }
        return res;
    }

}
