/*
 * Per-device queries: whether an id is a discovery contact, and its number.
 */
package com.lanvino.common.controller.contact.discovery;

public interface IContactDiscoveryCtrlActions {
    boolean isDiscoveryContact(int aDeviceId);
    ContactDiscoverySyncThread.Number getDiscoveryNumber(int aDeviceId);
}
