/*
 * Wraps an AppMeasurement, passing it to the base class and also keeping its own reference to it.
 */
package com.dorrivan;

public class ChurnMeasurement extends ChurnMeasurementBase {
	private static String currentContextString = null;
	private AppMeasurement measurement = null;

	protected ChurnMeasurement(AppMeasurement am){
		super(am);
		this.measurement = am;
	}
}
