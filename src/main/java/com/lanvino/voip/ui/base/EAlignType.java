/*
 * Four ways to align content: left, right, centred, or filling.
 */
package com.lanvino.voip.ui.base;

public enum EAlignType
{
    eLeftAlign, eRightAlign, eCenter, eFill;

    private final int mAnimationDuration = 300;
}
