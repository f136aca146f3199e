/*
 * Replacement for the unserved Android "chips" library's DrawableRecipientChip: the span that shows
 * one recipient of the editor as a picture (a "chip") over its text. Written from the calls that
 * this app makes; only those members.
 */
package com.android.ex.chips.recipientchip;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.android.ex.chips.RecipientEntry;

/**
 * A concrete ImageSpan here. In the library this is an interface that its chip classes implement.
 */
public class DrawableRecipientChip extends ImageSpan {

    private final RecipientEntry mEntry;
    private boolean mSelected;
    private CharSequence mOriginalText;

    public DrawableRecipientChip(Drawable drawable, RecipientEntry entry) {
        super(drawable, ALIGN_BOTTOM);
        mEntry = entry;
        mOriginalText = entry.getDestination();
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public RecipientEntry getEntry() {
        return mEntry;
    }

    /**
     * The text the chip shows: the name, or the number for an entry without one.
     */
    public CharSequence getDisplay() {
        return TextUtils.isEmpty(mEntry.getDisplayName()) ? mEntry.getDestination() : mEntry.getDisplayName();
    }

    /**
     * The recipient's number.
     */
    public CharSequence getValue() {
        return mEntry.getDestination();
    }

    public CharSequence getOriginalText() {
        return mOriginalText == null ? "" : mOriginalText;
    }

    public void setOriginalText(CharSequence text) {
        mOriginalText = text;
    }

    public long getContactId() {
        return mEntry.getContactId();
    }

    public long getDataId() {
        return mEntry.getDataId();
    }
}
