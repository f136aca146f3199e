package com.lanvino.common.controller.settings;

import java.util.Set;

/**
 * For modules that wants to get notification on Settings changes.
 */
public interface ISettingsObserver extends ISettingsCtrlObserver {
    /**
     * This method is called when any/some Setting value is changed. <br>
     * <br>
     * CAUTION: This method can not be blocking!
     * 
     * @param a_settings Set of changed settings
     */
    public void onSettingsChanged( final Set<ESetting> a_settings );
}
