/*
 * Exposes the observable through which observers of type K are managed.
 */
package com.lanvino.common.controller;

import com.lanvino.common.util.IObservable;

public interface IRCFireBase<T, K>
{
  IObservable<K> getObservable();
}
