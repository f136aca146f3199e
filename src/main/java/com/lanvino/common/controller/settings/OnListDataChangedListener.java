/*
 * Callback with no arguments, fired when some list's data has changed.
 */
package com.lanvino.common.controller.settings;

public interface OnListDataChangedListener {
    
    public void onListDataChanged();
    
}
