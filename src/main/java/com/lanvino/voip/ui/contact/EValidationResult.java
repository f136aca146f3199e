/*
 * Validation outcomes: OK, a specific missing field, or an unknown error.
 */
package com.lanvino.voip.ui.contact;

enum EValidationResult{
	OK,
	NoName,
	NoExtension,
	UnknownError,
	NoPhoneNumber,
	NoNickname;
	
	
}
