package com.lanvino.common.controller.license;

/**
 * Why a licence check did not pass, as reported to observers: eNone on success, then local
 * failures, then the licence server's own error codes (see LicenseController).
 */
public enum ELicenseVerificationError {
	/**
	 * ordinal() follows this declaration order; anything that stores or compares the ordinals
	 * changes if the values are reordered or one is inserted.
	 */
	eNone,
	eTimedout,
	eEmptyResponse,
	eInvalidSigner,
	eCannotLoadUrl,
	eBadServerCertificate,
	eInternalError,
	eResponseException,
	eResponseLicenseException,
	eResponseLicenseRequestException,
	eResponseLicenseBrandNotFoundException,
	eResponseLicenseNotFountException,
	eResponseLicenseNoneForBrandException,
	eResponseLicenseNoneAvailableException,
	eResponseLicenseRevokedException,
	eResponseLicenseCertificateException,
	eResponseLicenseConstraintException,
	eResponseLicenseIpBlacklistException,
	eResponseLicenseExpiredException,
	eResponseLicenseTemporaryBlacklistException,
	eResponseLicensePermanentBlacklistException,
	eUnknownError
}
