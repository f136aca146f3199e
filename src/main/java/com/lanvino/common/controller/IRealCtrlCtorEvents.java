package com.lanvino.common.controller;

/**
 * Events of the real controllers' lifetime observable (RealCtrlCtor); it fires none.
 */
public interface IRealCtrlCtorEvents {

}
