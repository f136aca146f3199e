package com.lanvino.common.uicf;

/**
 * Implemented by each UI controller's state enum, nested in its events (actions) interface.
 */
public interface IUIStateEnum {

}
