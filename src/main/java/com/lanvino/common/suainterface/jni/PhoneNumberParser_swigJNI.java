/*
 * Declares the native phone-number functions used by PhoneNumberParser_swig and PhoneNumberData.
 * The object accessors take the raw address plus the Java object that holds it, and results cross
 * JNI as primitives or Java strings.
 */
package com.lanvino.common.suainterface.jni;

public class PhoneNumberParser_swigJNI {
  public final static native long parsePhoneNumber(String string, String region);
  public final static native int getCountryCodeForRegion(String region);
  public final static native int PhoneNumberData_getCountryCode(long cPtr, PhoneNumberData phoneNumberData);
  public final static native String PhoneNumberData_getNationalSignificantNumber(long cPtr, PhoneNumberData phoneNumberData);
  public final static native String PhoneNumberData_getSubscriberNumber(long cPtr, PhoneNumberData phoneNumberData);
  public final static native String PhoneNumberData_getExtension(long cPtr, PhoneNumberData phoneNumberData);
  public final static native String PhoneNumberData_getNationalFormattedNumber(long cPtr, PhoneNumberData phoneNumberData);
  public final static native String PhoneNumberData_getInternationalFormattedNumber(long cPtr, PhoneNumberData phoneNumberData);
  public final static native String PhoneNumberData_getLookupNumber(long cPtr, PhoneNumberData phoneNumberData);
  /**
   * Frees the native object at cPtr. PhoneNumberData.delete() calls it at most once per owning
   * instance and never with 0.
   */
  public final static native void delete_PhoneNumberData(long cPtr);
}
