// Plain stand-in for the analytics service's churn measurement base class (not served). It only
// keeps the tracker it is given.
package com.dorrivan;

public class ChurnMeasurementBase {
	protected AppMeasurement appMeasurement;

	protected ChurnMeasurementBase(AppMeasurement am) {
		appMeasurement = am;
	}
}
