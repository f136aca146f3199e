/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.lanvino.common.observers;

public interface IVideoStateObserver 
{
}
