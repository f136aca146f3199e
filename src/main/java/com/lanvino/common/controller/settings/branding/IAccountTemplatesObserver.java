/*
 * Callback interface that receives the affected AccTemplate when a template is added, changed or
 * removed.
 */
package com.lanvino.common.controller.settings.branding;

public interface IAccountTemplatesObserver {
    void onAccTemplateAdded(AccTemplate accTemplate);
    void onAccTemplateChanged(AccTemplate accTemplate);
    void onAccTemplateRemoved(AccTemplate accTemplate);
}
