/*
 * Observable for controller lifetime observers. Attach and detach calls are forwarded to a
 * SyncObservableDelegate that holds the observer list. getObservable returns this object, so
 * callers always work through this class and never through the delegate directly.
 */
package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

class RealCtrlCtor implements
  IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver>,
  IObservable<IRCLifeTimeObserver>
{
  private SyncObservableDelegate<IRCLifeTimeObserver> m_observableAdapter = new SyncObservableDelegate<IRCLifeTimeObserver>();

  public void attachObserver( IRCLifeTimeObserver aObserver )
  {
    m_observableAdapter.attachObserver( aObserver );
  }
  public void detachObserver( IRCLifeTimeObserver aObserver )
  {
    m_observableAdapter.detachObserver( aObserver );
  }
  public IObservable<IRCLifeTimeObserver> getObservable()
  {
    return this;
  }
}
