/*
 * A GUI key that also holds child keys and nested subgroups, forming a tree.
 */
package com.lanvino.common.controller.settings.branding;

public interface IGuiGroupKey extends IGuiKey {
    IGuiKey[] getKeys();
    IGuiGroupKey[] getSubgroups();
}
