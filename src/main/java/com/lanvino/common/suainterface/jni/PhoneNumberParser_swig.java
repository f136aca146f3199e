/*
 * Parses a phone number natively. A 0 address becomes null, and any other address becomes an
 * owning PhoneNumberData that frees it on delete() or finalization.
 */
package com.lanvino.common.suainterface.jni;

public class PhoneNumberParser_swig {
  public static PhoneNumberData parsePhoneNumber(String string, String region) {
    long cPtr = PhoneNumberParser_swigJNI.parsePhoneNumber(string, region);
    return (cPtr == 0) ? null : new PhoneNumberData(cPtr, true);
  }

  public static int getCountryCodeForRegion(String region) {
    return PhoneNumberParser_swigJNI.getCountryCodeForRegion(region);
  }

}
