/*
 * Looks up GUI keys by id, name, preference name or type, and supplies the global and account root
 * keys.
 */
package com.lanvino.common.controller.settings.branding;

public interface IGuiKeyMap {
    IGuiKey getGuiKey(int id);
    IGuiKey getGuiKeyByName(String guiKeyName);
    IGuiKey getGuiKeyByPrefName(String guiKeyPrefName);
    IGuiKey[] getGuiKeysByType(EGuiKeyType... guiKeysTypes);
    IGuiKey[] getGlobalRoots();
    IGuiKey[] getAccountRoots();
}
