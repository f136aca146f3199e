/*
 * Selects which store implementation the billing controller creates.
 */
package com.lanvino.common.controller.billing;

public enum EBillingType {

	None,
	Google,
	Amazon,
	
}
