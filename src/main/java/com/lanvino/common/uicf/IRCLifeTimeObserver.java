package com.lanvino.common.uicf;

/**
 * Observer of the real controllers' lifetime (the observable that Controller.getLifeTimeObservable
 * hands out); the UI controller attaches itself to it.
 */
public interface IRCLifeTimeObserver {

}
