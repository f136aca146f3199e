/*
 * A single callback that receives an object when a change is reported.
 */
package com.lanvino.common.controller.settings.branding;

public interface IObjectChangedObserver {
    void onObjectChanged(Object eventObject);
}
