/*
 * Java handle for a native phone-number object. It holds the native address and reads each field
 * through a PhoneNumberParser_swigJNI accessor. It frees the object through delete_PhoneNumberData
 * only when it owns that memory, on an explicit delete() or when the finalizer runs.
 */
package com.lanvino.common.suainterface.jni;

public class PhoneNumberData {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected PhoneNumberData(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Clearing swigCMemOwn before the native free and zeroing the pointer after it makes any later
   * call, including finalize, do nothing. synchronized stops two threads freeing the same pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PhoneNumberParser_swigJNI.delete_PhoneNumberData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public int getCountryCode() {
    // Passing this along with the pointer keeps the Java object reachable during the native call,
    // so the finalizer cannot free the object underneath it.
    return PhoneNumberParser_swigJNI.PhoneNumberData_getCountryCode(swigCPtr, this);
  }

  public String getNationalSignificantNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getNationalSignificantNumber(swigCPtr, this);
  }

  public String getSubscriberNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getSubscriberNumber(swigCPtr, this);
  }

  public String getExtension() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getExtension(swigCPtr, this);
  }

  public String getNationalFormattedNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getNationalFormattedNumber(swigCPtr, this);
  }

  public String getInternationalFormattedNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getInternationalFormattedNumber(swigCPtr, this);
  }

  public String getLookupNumber() {
    return PhoneNumberParser_swigJNI.PhoneNumberData_getLookupNumber(swigCPtr, this);
  }

}
