package com.lanvino.common.controller.push;

public interface IPushCtrlActions {

    public void registerToPushServer(boolean subscribe);

    public void saveGcmRegistrationId(String regId, int versionCode);

    public void prepareAppShutdown();

    /**
     * Starts a timer which registers current device to a remote Push server.
     *
     * @param delay
     */
    public void startPushTimer(int delay);

    /**
     * Cancels active push timer.
     */
    public void cancelPushTimer();

    /**
     * Enables accounts that had push enabled.
     */
    public void enableAccounts(String requestType);

    /**
     * Returns an empty string when no ID is stored or when it was saved under a different
     * versionCode.
     */
    public String getGcmRegistrationId(int versionCode);

    public void setIsBackground(boolean background);

}
