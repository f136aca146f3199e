/*
 * Holds a plain-field snapshot of one chip that RecipientsEditor saves into screen state and later
 * uses to rebuild the chip. It records whether the chip was selected, its display and original
 * text, its start and end offsets in the editor text, and the RecipientEntry fields needed to
 * build a new entry.
 */
package com.lanvino.voip.ui.im.chips;

import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;

class SavedChip {
    public boolean selected;
    public String displayString;
    public String originalValue;
    /**
     * Offsets come from getSpanStart and getSpanEnd. On restore, the range replaced runs to
     * selectionEnd + 1.
     */
    public int selectionStart;
    public int selectionEnd;
    String entryDisplayName;
    String entryDestination;
    String entryDestinationLabel;
    String entryThumbnailUriAsString;
    int entryDestinationType;
    long entryContactId;
    long entryDataId;
    boolean entryIsValid;

    public SavedChip(DrawableRecipientChip chip, int selectionStart, int selectionEnd)
    {
        selected = chip.isSelected();
        displayString = chip.getDisplay().toString();
        originalValue = chip.getOriginalText().toString();
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        RecipientEntry entry = chip.getEntry();

        // A chip without an entry is saved with null strings, -1 for the type and ids, and marked
        // invalid.
        if (entry != null) {
            entryDisplayName = entry.getDisplayName();
            entryDestination = entry.getDestination();
            entryDestinationLabel = entry.getDestinationLabel();
            // The thumbnail URI is stored as a string, or null when the entry has none.
            entryThumbnailUriAsString = entry.getPhotoThumbnailUri() != null ? entry.getPhotoThumbnailUri().toString() : null;
            entryDestinationType = entry.getDestinationType();
            entryContactId = entry.getContactId();
            entryDataId = entry.getDataId();
            entryIsValid = entry.isValid();
        } else {
            entryDisplayName = null;
            entryDestination = null;
            entryDestinationLabel = null;
            entryThumbnailUriAsString = null;
            entryDestinationType = -1;
            entryContactId = -1;
            entryDataId = -1;
            entryIsValid = false;
        }
    }
}
