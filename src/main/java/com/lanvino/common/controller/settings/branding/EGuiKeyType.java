/*
 * Five key categories: account-related or global, each as a pref key or a group key, plus Other.
 */
package com.lanvino.common.controller.settings.branding;

public enum EGuiKeyType {
    AccountRelatedPrefKey, 
    AccountRelatedGroupKey, 
    GlobalPrefKey, 
    GlobalGroupKey,
    Other;
}
