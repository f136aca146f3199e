/*
 * Callback receiving onDontAllow once license denials reach the configured failure threshold.
 */
package com.lanvino.common.controller.license.aml;

public interface IAmlLicenceObserver {
    void onDontAllow();
}
