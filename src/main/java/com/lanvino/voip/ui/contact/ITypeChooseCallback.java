/*
 * Reports a chosen sub-type both by its id and by its display string.
 */
package com.lanvino.voip.ui.contact;

interface ITypeChooseCallback {

    void onSubTypeChoosen(int aSelectedSubTypeId, String aSelectedSubTypeStr);
}
