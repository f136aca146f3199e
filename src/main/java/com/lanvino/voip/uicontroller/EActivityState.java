package com.lanvino.voip.uicontroller;

/**
 * Lifecycle states of an activity
 */

public enum EActivityState {

    /**
     * Values follow the order an activity normally passes through, from creation to destruction.
     */
    Created, Restarted, Started, Running, Paused, Stopped, Destroyed
}
