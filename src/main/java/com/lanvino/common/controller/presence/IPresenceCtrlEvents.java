package com.lanvino.common.controller.presence;

/**
 * Interface for Presence controller actions.
 */
public interface IPresenceCtrlEvents {

}
