/*
 * Each PhoneNumberData accessor ignores its self argument and reads only the number stored under
 * ptr. A null or unparsable number gives handle 0.
 */
package com.lanvino.common.suainterface.stub;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.lanvino.common.suainterface.jni.PhoneNumberData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replacement for the native phone-number parser behind PhoneNumberParser_swigJNI (the native
 * library can't be had): hands on to libphonenumber. A parsed number lives in NativeHeap; the
 * lookup form is E.164.
 */
@Implements(className = "com.lanvino.common.suainterface.jni.PhoneNumberParser_swigJNI", isInAndroidSdk = false)
public class ShadowPhoneNumberParser_swigJNI
{
	private static final PhoneNumberUtil sUtil = PhoneNumberUtil.getInstance();

	@Implementation
	protected static long parsePhoneNumber(String number, String region)
	{
		if (number == null)
			return 0;
		try
		{
			return NativeHeap.alloc(sUtil.parse(number, region));
		}
		catch (NumberParseException e)
		{
			return 0;
		}
	}

	@Implementation
	protected static int getCountryCodeForRegion(String region)
	{
		return sUtil.getCountryCodeForRegion(region);
	}

	@Implementation
	protected static int PhoneNumberData_getCountryCode(long ptr, PhoneNumberData self)
	{
		return NativeHeap.<PhoneNumber>get(ptr).getCountryCode();
	}

	@Implementation
	protected static String PhoneNumberData_getNationalSignificantNumber(long ptr, PhoneNumberData self)
	{
		return sUtil.getNationalSignificantNumber(NativeHeap.<PhoneNumber>get(ptr));
	}

	/** The national significant number without its national destination (area) code. */
	@Implementation
	protected static String PhoneNumberData_getSubscriberNumber(long ptr, PhoneNumberData self)
	{
		PhoneNumber number = NativeHeap.get(ptr);
		String nsn = sUtil.getNationalSignificantNumber(number);
		return nsn.substring(sUtil.getLengthOfNationalDestinationCode(number));
	}

	@Implementation
	protected static String PhoneNumberData_getExtension(long ptr, PhoneNumberData self)
	{
		return NativeHeap.<PhoneNumber>get(ptr).getExtension();
	}

	@Implementation
	protected static String PhoneNumberData_getNationalFormattedNumber(long ptr, PhoneNumberData self)
	{
		return sUtil.format(NativeHeap.<PhoneNumber>get(ptr), PhoneNumberFormat.NATIONAL);
	}

	@Implementation
	protected static String PhoneNumberData_getInternationalFormattedNumber(long ptr, PhoneNumberData self)
	{
		return sUtil.format(NativeHeap.<PhoneNumber>get(ptr), PhoneNumberFormat.INTERNATIONAL);
	}

	@Implementation
	protected static String PhoneNumberData_getLookupNumber(long ptr, PhoneNumberData self)
	{
		return sUtil.format(NativeHeap.<PhoneNumber>get(ptr), PhoneNumberFormat.E164);
	}

	@Implementation
	protected static void delete_PhoneNumberData(long ptr)
	{
		NativeHeap.free(ptr);
	}
}
