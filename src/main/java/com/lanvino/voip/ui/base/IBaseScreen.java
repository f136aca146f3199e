/*
 * Holds the lifecycle states that BaseScreen moves each screen through.
 */
package com.lanvino.voip.ui.base;

public interface IBaseScreen {
    public static enum EScreenState {
        Unknown,
        Created,
        Started,
        Stopped,
        Destroyed
    }

}
