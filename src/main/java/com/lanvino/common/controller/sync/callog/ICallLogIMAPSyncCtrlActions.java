/*
 * Empty action interface that the call-log sync controller returns from getEvents.
 */
package com.lanvino.common.controller.sync.callog;

public interface ICallLogIMAPSyncCtrlActions {
}
