package com.lanvino.common.util.phone;

import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser_swig;

import java.util.Locale;

public class PhoneNumberUtils {
    private static PhoneNumberUtils mInstance = null;

    public static PhoneNumberUtils getInstance() {
        if(mInstance == null) {
            mInstance = new PhoneNumberUtils();
        }
        return mInstance;
    }

    public PhoneNumberData getPhoneNumber(String aNumber) {
        return PhoneNumberParser_swig.parsePhoneNumber(aNumber, getLocalRegion());
    }

    public String getFormattedNumber(String aString) {

        PhoneNumberData tPhoneNumber = getPhoneNumber(aString);
        int countryCode = tPhoneNumber != null ? tPhoneNumber.getCountryCode() : 0;
        if (tPhoneNumber != null && countryCode >= 1) {
            if (countryCode == PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion())) {
                aString = tPhoneNumber.getNationalFormattedNumber();
            } else {
                aString = tPhoneNumber.getInternationalFormattedNumber();
            }
        }

        return aString;
    }

    public static String convertKeypadLettersToDigits(String aPhoneNumber) {
        return android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(aPhoneNumber );
    }

    public static String stripNonDigits(CharSequence aPhoneNumber) {
        StringBuilder sb = new StringBuilder(aPhoneNumber.length());
        for (int i=0; i< aPhoneNumber.length(); i++) {
            char c = aPhoneNumber.charAt(i);
            if (c > '/' &&  c < ':') {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public static String stripNonAlphaDigits(CharSequence aPhoneNumber) {
        StringBuilder sb = new StringBuilder(aPhoneNumber.length());
        for (int i=0; i< aPhoneNumber.length(); i++) {
            char c = aPhoneNumber.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    private static String getLocalRegion() {
        return Locale.getDefault().getCountry();
    }

    public static String getFormattedNumber(PhoneNumberData aPhoneNumber) {
        return (aPhoneNumber != null && aPhoneNumber.getCountryCode() >= 1)
                ?  aPhoneNumber.getCountryCode() == PhoneNumberParser_swig.getCountryCodeForRegion(getLocalRegion())
                    ? aPhoneNumber.getNationalFormattedNumber()
                    : aPhoneNumber.getInternationalFormattedNumber()
                : null;
    }
}
