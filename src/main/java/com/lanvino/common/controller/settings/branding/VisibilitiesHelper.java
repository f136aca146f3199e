/*
 * Builds, converts and adjusts per-key GUI visibility maps for settings screens. Maps keyed by
 * name, as held in settings, convert to and from maps keyed by IGuiKey through an IGuiKeyMap.
 * traverseGuiKeysTree walks a key tree depth-first, calling a GuiKeyAction's preProcess before a
 * group's children and postProcess after them. The hide and fix methods are such actions, and they
 * edit the caller's visibility map in place. forceVisibilitiesFromBrandingOnAllExistingAccounts
 * works on stored settings directly, overlaying template visibilities onto each stored account's
 * saved map.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VisibilitiesHelper {
    /**
     * Rekeys the map by getName(), so keys sharing a name collapse into one entry and the later
     * one iterated wins; a null map throws NullPointerException.
     */
    public static Map<String, EGuiVisibility> toStringMap(Map<IGuiKey, EGuiVisibility> visibilities) {
        Map<String, EGuiVisibility> result = new HashMap<String, EGuiVisibility>();
        for (Map.Entry<IGuiKey, EGuiVisibility> visibility : visibilities.entrySet()) {
            result.put(visibility.getKey().getName(), visibility.getValue());
        }
        return result;
    }

    public static Map<IGuiKey, EGuiVisibility> toKeyMap(IGuiKeyMap map, Map<String, EGuiVisibility> visibilities) {
        Map<IGuiKey, EGuiVisibility> result = new HashMap<IGuiKey, EGuiVisibility>();
        // A null or empty input yields an empty map rather than null, so callers can always add to
        // the result.
        if(visibilities != null && visibilities.size() != 0) {
            for (Map.Entry<String, EGuiVisibility> visibility : visibilities.entrySet()) {
                IGuiKey guiKey = map.getGuiKeyByName(visibility.getKey());
                if (guiKey != null) {
                    result.put(guiKey, visibility.getValue());
                } else {
                    // Unknown names are logged and dropped instead of failing the whole
                    // conversion.
                    Log.w("VisibilitiesHelper", "toKeyMap - Gui key not found for name: " + visibility.getKey());
                }
            }
        }
        return result;
    }

    /**
     * Hides each group that has no visible child. The check runs in postProcess, so a group's
     * subgroups have already been checked, and possibly hidden, before the group itself is. Empty
     * nested groups therefore hide bottom-up in one pass: if group A holds only group B and every
     * key in B is Hidden, B is hidden first, then A sees B as Hidden and is hidden too.
     */
    public static void hideEmptyGroups(IGuiKeyMap map, IGuiKey[] roots, final Map<IGuiKey, EGuiVisibility> visibilities) {
        for (IGuiKey root : roots) {
            traverseGuiKeysTree(root, new GuiKeyAction(map, null, visibilities) {
                @Override
                public void postProcess(IGuiKey key) {
                    if (key instanceof IGuiGroupKey) {
                        EGuiVisibility vis = _visibilities.get(key);
                        // Groups already Hidden are skipped. A group with no entry (null) is
                        // checked like a visible one.
                        if (vis != EGuiVisibility.Hidden) {
                            IGuiGroupKey group = (IGuiGroupKey) key;
                            boolean doHide = true;
                            for (IGuiKey subgroup : group.getSubgroups()) {
                                EGuiVisibility subVis = _visibilities.get(subgroup);
                                // A child with no entry does not count as visible, so a group
                                // whose children all lack entries, or that has no children at all,
                                // ends up Hidden.
                                if (subVis == null) {
                                    Log.w("VisibilitiesHelper", "hideEmptyGroups - Visibility not defined for gui key: " + subgroup.getName());
                                    continue;
                                }
                                if (subVis != EGuiVisibility.Hidden) {
                                    doHide = false;
                                    break;
                                }
                            }
                            // Keys are scanned only when no subgroup was visible.
                            if (doHide) {
                                for (IGuiKey subkey : group.getKeys()) {
                                    EGuiVisibility subVis = _visibilities.get(subkey);
                                    if (subVis == null) {
                                        Log.w("VisibilitiesHelper", "hideEmptyGroups - Visibility not defined for gui key: " + subkey.getName());
                                        continue;
                                    }
                                    if (subVis != EGuiVisibility.Hidden) {
                                        doHide = false;
                                        break;
                                    }
                                }
                            }
                            if (doHide) {
                                _visibilities.put(key, EGuiVisibility.Hidden);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills in visibilities only for account keys that have none, and leaves existing entries
     * untouched. The order of sources is the existing entry, then the first template matching the
     * account's type and template type, then the nearest ancestor's entry. Because preProcess
     * reaches a group before its children, a group filled in here is already in the map when its
     * children look up their ancestors, so they inherit it.
     */
    public static void fixMissingAccountVisibilities(IGuiKeyMap map, Account acc, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities) {
        IGuiKey[] roots = map.getAccountRoots();
        AccTemplate template = null;
        ArrayList<AccTemplate> templates = branding.getAccountTemplates(acc.getType(), acc.getTemplateType());
        if (templates != null && templates.size() > 0) {
            // Only the first matching template is used. With none, template stays null and only
            // inheritance from ancestors applies.
            template = templates.get(0);
        }
        for (IGuiKey root : roots) {
            traverseGuiKeysTree(root, new GuiKeyAction(map, branding, visibilities, template) {
                @Override
                public void preProcess(IGuiKey key) {
                    AccTemplate _template = (AccTemplate) _data1;
                    EGuiVisibility vis = _visibilities.get(key);
                    if (vis == null && _template != null) {
                        vis = _template.getVisibilityForEdit(key.getName());
                    }
                    // Example: key K has no entry and no template value, and its group G was just
                    // set to Hidden, so K becomes Hidden too.
                    if (vis == null) {
                        vis = findParentVisibility(key, _visibilities);
                    }
                    // A key that no source covers stays absent from the map, and hideEmptyGroups
                    // treats absent keys as not visible.
                    if (vis != null) {
                        _visibilities.put(key, vis);
                    }
                }
            });
        }
    }

    /**
     * Walks up the getGroup() links and returns the first ancestor that has an entry, or null once
     * the chain ends without one.
     */
    private static EGuiVisibility findParentVisibility(IGuiKey key, Map<IGuiKey, EGuiVisibility> visibilities) {
        IGuiGroupKey parent = key.getGroup();
        while (parent != null) {
            EGuiVisibility vis = visibilities.get(parent);
            if (vis != null) {
                return vis;
            }
            parent = parent.getGroup();
        }
        return null;
    }

    /**
     * Hides each account-related preference key whose EAccSetting tag does not list the account's
     * type. This overwrites any existing entry for that key, including one filled from a template.
     * Other keys are not touched, and entries are never made visible here.
     */
    public static void fixAccountTypeVisibilities(IGuiKeyMap map, Account acc, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities) {
        IGuiKey[] roots = map.getAccountRoots();
        final EAccountType accType = acc.getType();
        for (IGuiKey root : roots) {
            traverseGuiKeysTree(root, new GuiKeyAction(map, branding, visibilities) {
                @Override
                public void preProcess(IGuiKey key) {
                    if (key.getType() == EGuiKeyType.AccountRelatedPrefKey) {
                        // The tag of an AccountRelatedPrefKey must be an EAccSetting; any other
                        // tag type throws ClassCastException.
                        EAccSetting setting = (EAccSetting) key.getTag();
                        if (setting == null) {
                            Log.w("VisibilitiesHelper", "fixAccountTypeVisibilities - Account setting not defined for gui key: " + key.getName());
                        } else if (!setting.getAccountTypes().contains(accType)) {
                            _visibilities.put(key, EGuiVisibility.Hidden);
                        }
                    }
                }
            });
        }
    }

    /**
     * Goes through the account slots Account0, Account1, and so on, up to MaxAccounts. For each
     * stored account it takes the saved name-keyed visibility map, or the branding-wide map when
     * none is saved. It then overlays every visibility the account's template defines and writes
     * the map back to that slot's _GuiVisibilities setting.
     */
    public static void forceVisibilitiesFromBrandingOnAllExistingAccounts(ISettings<ESetting> settings, ISettingsCtrlActions settingsCtrl) {
        for (int i = 0; i < settings.getInt(ESetting.MaxAccounts); ++i) {
            String accSettingName = "Account" + i;
            String guiVisSettingName = accSettingName + "_GuiVisibilities";
            // valueOf throws IllegalArgumentException when no ESetting constant exists for the
            // slot number.
            ESetting accSetting = ESetting.valueOf(accSettingName);
            ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
            Map<EAccSetting, SimpleSettingValue> accSettings = settings.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
            // The first slot with no stored account ends the loop, so only accounts in consecutive
            // slots starting at 0 are updated.
            if (accSettings == null) {
                break;
            }
            Account acc = new Account(accSettings);
            Map<String, EGuiVisibility> guiVisibilities = settings.getMap(guiVisSetting, String.class, EGuiVisibility.class);
            if (guiVisibilities == null) {
                // An account with no saved map starts from the branding-wide visibilities.
                guiVisibilities = settingsCtrl.getBranding().getGuiVisibilities();
            }
            List<AccTemplate> accTemplates = settingsCtrl.getAccountTemplates(acc.getType(), acc.getTemplateType());
            AccTemplate template = null;
            if (accTemplates != null && accTemplates.size() > 0) {
                template = accTemplates.get(0);
            } else {
                // With no matching template, provisioned accounts get no template and their map is
                // stored unchanged. Accounts of other template types fall back to the generic
                // template for their account type.
                if (acc.getTemplateType() != EAccTemplateType.Provisioned) {
                    template = settingsCtrl.getGenericTemplate(acc.getType());
                }
            }
            if (template != null) {
                if (guiVisibilities != null) {
                    // For every key the template defines, the template's value replaces the saved
                    // one. Saved entries for other keys stay.
                    Set<IGuiKey> guiKeys = template.getVisibilitiesForEdit().keySet();
                    for (IGuiKey guiKey : guiKeys) {
                        guiVisibilities.put(guiKey.getName(), template.getVisibilityForEdit(guiKey.getName()));
                    }
                }
            }
            // The map is written even when no template applied, so each stored account gets an
            // explicit saved map.
            settings.set(guiVisSetting, guiVisibilities);
        }
    }

    /**
     * Depth-first walk. A group gets preProcess, then each subgroup's subtree, then each key's
     * subtree, then postProcess; a plain key gets preProcess and postProcess back to back.
     * Example: root R with subgroup S holding key k gives pre R, pre S, pre k, post k, post S,
     * post R.
     */
    public static void traverseGuiKeysTree(IGuiKey root, GuiKeyAction action) {
        if (root instanceof IGuiGroupKey) {
            action.preProcess(root);
            IGuiGroupKey group = (IGuiGroupKey) root;
            for (IGuiGroupKey subgroup : group.getSubgroups()) {
                traverseGuiKeysTree(subgroup, action);
            }
            for (IGuiKey key : group.getKeys()) {
                traverseGuiKeysTree(key, action);
            }
            action.postProcess(root);
        } else {
            action.preProcess(root);
            action.postProcess(root);
        }
    }

    /**
     * Callback passed to traverseGuiKeysTree. Both hooks do nothing by default, so subclasses
     * override only the ones they need. The fields carry context into anonymous subclasses, and
     * each subclass casts the untyped _data1 and _data2 itself.
     */
    public static class GuiKeyAction {
        protected IGuiKeyMap _map;
        protected Branding _branding;
        /**
         * The caller's map, which actions read and change in place, so the caller sees every
         * change.
         */
        protected Map<IGuiKey, EGuiVisibility> _visibilities;
        protected Object _data1;
        protected Object _data2;
        public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities){
            this(map, branding, visibilities, null,null);
        }
        public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities, Object data1){
            this(map, branding, visibilities, data1,null);
        }
        public GuiKeyAction(IGuiKeyMap map, Branding branding, Map<IGuiKey, EGuiVisibility> visibilities, Object data1, Object data2){
            _map = map;
            _branding = branding;
            _visibilities = visibilities;
            _data1 = data1;
            _data2 = data2;
        }
        public void preProcess(IGuiKey key){}
        public void postProcess(IGuiKey key){}
    }
}
