/*
 * Empty action interface that the contact sync controller returns from getEvents.
 */
package com.lanvino.common.controller.sync.contact;

public interface IContactIMAPSyncCtrlActions {
}
