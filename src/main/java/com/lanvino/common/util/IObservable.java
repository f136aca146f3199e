/*
 * Generic contract for attaching and detaching observers of type T.
 */
package com.lanvino.common.util;

public interface IObservable <T> {	
	public void attachObserver(T observer);
	public void detachObserver(T observer);
}
