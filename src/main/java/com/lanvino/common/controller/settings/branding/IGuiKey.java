/*
 * One node of a GUI settings tree: id, parent group, names, type and tag.
 */
package com.lanvino.common.controller.settings.branding;

public interface IGuiKey {
    int getId();
    IGuiGroupKey getGroup();
    String getName();
    String getPrefName();
    EGuiKeyType getType();
    Object getTag();
}
