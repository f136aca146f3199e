/*
 * Extends the chips recipient editor so that recipients are split on ',' or ';', chip photos are
 * filled in from a contact cache, and the chips can be saved to and rebuilt from a screen-state
 * store. The contacts controller given to setControllerReferences is used for the photo lookup
 * and, with the phone controller, for the alternates list. It must be set before a chip is built
 * without a photo, or that lookup dereferences null. Callers learn about a picked suggestion, a
 * contact request and a full clear through three optional callbacks. Saving records each chip as a
 * SavedChip with its text range. Restoring puts the plain text back and then rebuilds a chip over
 * each saved range.
 */
package com.lanvino.voip.ui.im.chips;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.util.ArrayList;
import java.util.HashSet;

public class RecipientsEditor extends RecipientEditTextView {

    /**
     * Kept as a field so createChip(text, entry) can find the token start itself rather than going
     * through the parent.
     */
    private final RecipientsEditorTokenizer mTokenizer;
    /**
     * Separator that terminateToken appends. Nothing shown reassigns it, so finished tokens end in
     * ", ".
     */
    private char mLastSeparator = ',';
    /**
     * X of the last ACTION_DOWN, -1 until the first touch; onTouchEvent compares it with the
     * release point.
     */
    private float startX = -1;

    private IContactsUICtrlEvents mContacts;
    private IPhoneUIEvents mPhone;

    private OnSelectChipRunnable mOnSelectChipRunnable;
    private OnShowContactRunnable mOnShowContactRunnable;
    private OnClearRunnable mOnClearRunnable;

    private class RecipientsEditorTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        /**
         * Steps back over a single separator sitting right before the cursor, then scans back to
         * the previous separator and skips leading spaces. For "a, b" with the cursor at 4, the
         * scan stops after the ',' at index 2, and the space is skipped, giving 3.
         */
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            if (i > 0) {
                char c = text.charAt(i - 1);
                if (c == ',' || c == ';') {
                    i--;
                }
            }
            while (i > 0) {
                char c = text.charAt(i - 1);
                if (c == ',' || c == ';') {
                    break;
                } else {
                    i--;
                }
            }
            // Leading spaces are skipped, but never past the cursor, so a token made only of
            // spaces starts at the cursor.
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        /**
         * Returns the index of the first ',' or ';' at or after the cursor, or the text length if
         * there is none.
         */
        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            final int len = text.length();
            while (i < len) {
                char c = text.charAt(i);
                if (c == ',' || c == ';') {
                    return i;
                } else {
                    i++;
                }
            }
            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            // Trailing spaces are ignored when testing for a separator, so "bob; " comes back
            // unchanged rather than getting a second separator.
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0) {
                char c = text.charAt(i - 1);
                if (c == ',' || c == ';') {
                    return text;
                }
            }
            String separator = mLastSeparator + " "; // ", "
            // Spans are copied onto the lengthened text so chip spans on the token survive the
            // appended separator.
            if (text instanceof Spanned) {
                SpannableString sp = new SpannableString(text + separator);
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            } else {
                return text + separator;
            }
        }

    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTokenizer = new RecipientsEditorTokenizer();
        setTokenizer(mTokenizer);
        // Suggestions start after a single typed character.
        setThreshold(1);
    }

    public void setControllerReferences(IContactsUICtrlEvents aContacts, IPhoneUIEvents aPhone)
    {
        mContacts = aContacts;
        mPhone = aPhone;
    }

    public void clearPopups()
    {
        mAlternatesPopup.dismiss();
        mAddressPopup.dismiss();
        mCopyDialog.dismiss();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only reacts to a real change to a non-zero width; the first layout with oldw 0 also
        // counts.
        if (w > 0 && w != oldw) {
            // Each chip is replaced with a chip built from its own entry, so it is drawn for the
            // new width. Expanding and then shrinking recomputes the collapsed view that an
            // unfocused editor shows.
            if (!hasFocus()) {
                // Rebuild the chips so they are laid out for the new width
                DrawableRecipientChip[] recipients = getSortedRecipients();
                if (recipients != null) {
                    for (DrawableRecipientChip recipientChip : recipients) {
                        replaceChip(recipientChip, recipientChip.getEntry());
                    }
                }
                expand();
                shrink();
            }
            // Popups that are open are shown again at the new width so they stay aligned with the
            // field.
            if (mAddressPopup != null && mAddressPopup.isShowing()) {
                mAddressPopup.setWidth(w);
                mAddressPopup.show();
            }
            if (mAlternatesPopup != null && mAlternatesPopup.isShowing()) {
                mAlternatesPopup.setWidth(w);
                mAlternatesPopup.show();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ignore the release if the finger moved to a different text offset
            int start = putOffsetInRange(event.getX(), event.getY());
            // Both offsets use the release y, so only horizontal movement between press and
            // release can make them differ. Returning false drops the release, and the parent
            // never treats the drag as a tap.
            int end = putOffsetInRange(startX, event.getY());
            if (start != end)
                return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onItemClick(AdapterView<?> a, View view, int position, long id) {
        // The callback runs only after the parent has handled the picked suggestion.
        super.onItemClick(a, view, position, id);
        if (mOnSelectChipRunnable != null)
            mOnSelectChipRunnable.run();
    }

    @Override
    public void onClick(View v) {
        // Hide the copy dialog
        mCopyDialog.dismiss();
        // The clicked view's tag must be a RecipientEntry. Its contact id and destination are
        // handed to the callback.
        if (mOnShowContactRunnable != null)
            mOnShowContactRunnable.run(((RecipientEntry) v.getTag()).getContactId(),
                                       ((RecipientEntry) v.getTag()).getDestination());
    }

    /**
     * Set listener for what to do when user touches chip
     */
    public void setOnSelectChipRunnable(OnSelectChipRunnable onSelectChipRunnable) {
        this.mOnSelectChipRunnable = onSelectChipRunnable;
    }

    /**
     * Set listener for what to do when user requests to access full contact info
     */
    public void setOnShowContactRunnable(OnShowContactRunnable onShowContactRunnable) {
        this.mOnShowContactRunnable = onShowContactRunnable;
    }

    /**
     * Set listener for what to do when the editor is cleared (all chips are removed)
     */
    public void setOnClearRunnable(OnClearRunnable onClearRunnable) {
        this.mOnClearRunnable = onClearRunnable;
    }

    /**
     * @return set of added phone numbers' recipient data IDs.
     */
    public HashSet<Long> getAddedNumberDataIDs()
    {
        // A set, so chips sharing a data id count once. Chips the parent removed from the text are
        // included through getSpans.
        HashSet<Long> ret = new HashSet<Long>();
        ArrayList<DrawableRecipientChip> spans = getSpans();
        for(int i=0; i<spans.size(); i++)
            ret.add(spans.get(i).getDataId());

        return ret;
    }

    @Override
    protected CharSequence createChip(RecipientEntry entry, boolean pressed) {
        // Pressed chips and entries that already have a thumbnail skip the cache lookup. A cached
        // contact with a photo sets the photo URI on the entry before the parent draws it.
        if (!pressed && entry.getPhotoThumbnailUri()==null) {
            // Lookup contact photo
            ContactData cd = mContacts.getCachedContactData((int) entry.getContactId());
            if (cd != null && cd.getHasPhoto())
                entry.setPhotoUri(cd.getPhotoURI());
        }

        return super.createChip(entry, pressed);
    }

    @Override
    protected ListAdapter createAlternatesAdapter(DrawableRecipientChip chip) {
        return new ChipsAlternatesAdapter(
                getContext(),
                mContacts,
                mPhone,
                (int) chip.getContactId(),
                chip.getDataId(),
                this);
    }

    // Chips in the text plus the ones removed from it
    private ArrayList<DrawableRecipientChip> getSpans() {
        ArrayList<DrawableRecipientChip> recips = new ArrayList<DrawableRecipientChip>();

        // Chips currently present as spans in the text, in span order.
        DrawableRecipientChip[] chips = getText().getSpans(0, getText().length(), DrawableRecipientChip.class);
        for (int i = 0; i < chips.length; i++) {
            recips.add(chips[i]);
        }
        // The parent's removed spans are appended so counts and numbers still cover chips not
        // shown in the text.
        if (mRemovedSpans != null) {
            recips.addAll(mRemovedSpans);
        }
        return recips;
    }

    /**
     * @Returns the number of recipients entered
     */
    public int getRecipientsCount() {
        return getSpans().size();
    }

    /**
     * @Returns the numbers entered by the user
     */
    public ArrayList<String> getNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<DrawableRecipientChip> chips = getSpans();
        for (int i = 0; i < chips.size(); i++) {
            // Each chip's value as a string, in the same order as getSpans.
            numbers.add(chips.get(i).getValue().toString());
        }
        return numbers;
    }

    /**
     * Programatically creates the Chips wigets from text and a recipient entry
     *
     * @param text
     * @param entry
     */
    public void createChip(CharSequence text, RecipientEntry entry) {
        // An unfocused editor is expanded first so the chip goes into the full text, and it is
        // shrunk again at the end.
        if (!hasFocus()) {
            expand();
        }
        clearComposingText();
        Editable editable = getText();
        // The text is appended at the end. The token from findTokenStart up to the selection end
        // is then the part the chip replaces.
        editable.append(text);
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(editable, end);
        QwertyKeyListener.markAsReplaced(editable, start, end, "");
        CharSequence chipText = createChip(entry, false);
        if (chipText != null) {
            // The replacement is skipped if either offset is negative, leaving the appended text
            // as plain text.
            if (start >= 0 && end >= 0) {
                editable.replace(start, end, chipText);
            }
        }
        sanitizeBetween();
        if (!hasFocus()) {
            shrink();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        /**
         * Reset when pressing "Back" key. Back key should reset the number of
         * recipients or otherwise "reset" all the info entered by the user.
         */
        if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            clear();
        }
        // Returning false lets the Back event carry on to normal handling after the clear.
        return false;
    }

    public void onSaveScreenState(ScreenStateStorage.ScreenState state)
    {
        // Ensure we don't leave the '+N' button in our chip list:
        removeMoreChip();

        ArrayList<SavedChip> chips = new ArrayList<SavedChip>();
        // Each chip is saved with its current span start and end, which onRestoreScreenState later
        // uses to place the rebuilt chip.
        for (DrawableRecipientChip c : getSortedRecipients())
            chips.add(new SavedChip(c, getText().getSpanStart(c), getText().getSpanEnd(c)));

        // These two keys must match the ones read in onRestoreScreenState.
        state.setData("RecipientEditorText", getText().toString());
        state.setData("RecipientEditorChips", chips);
    }

    public void onRestoreScreenState(ScreenStateStorage.ScreenState state)
    {
        if (state != null)
        {
            Object lText = state.getData("RecipientEditorText");
            if (lText != null && lText instanceof String)
            {
                // The plain text is restored first because the chips are rebuilt by replacing
                // ranges in it at their saved offsets.
                getText().clear();
                getText().append((String)lText);
            }

            Object lChips = state.getData("RecipientEditorChips");
            // The list elements are cast to SavedChip without a check, so only lists written by
            // onSaveScreenState belong under this key.
            if (lChips != null && lChips instanceof ArrayList<?>)
                for (SavedChip c : (ArrayList<SavedChip>) lChips)
                    createChip(c);

            if (!hasFocus())
                shrink();
        }
    }

    protected void createChip(SavedChip newChip)
    {
        Editable editable = getText();
        // Rebuilds the entry from the saved fields, then draws it as an unpressed chip so the
        // photo lookup in createChip can run.
        RecipientEntry entry = RecipientEntry.constructTopLevelEntry(
                        newChip.entryDisplayName,
                        40,
                        newChip.entryDestination,
                        newChip.entryDestinationType,
                        newChip.entryDestinationLabel,
                        newChip.entryContactId,
                        newChip.entryDataId,
                        newChip.entryThumbnailUriAsString,
                        newChip.entryIsValid,
                        false);
        CharSequence chipText = createChip(entry, false);

        if (chipText != null) {
            if (newChip.selectionStart >= 0 && newChip.selectionEnd >= 0) {
                // The replaced range runs one character past the saved span end. With start 0 and
                // end 5, characters 0 to 5 are replaced.
                editable.replace(newChip.selectionStart, newChip.selectionEnd + 1, chipText);
                // For a saved selected chip, the rebuilt chip whose span matches the saved range
                // exactly is selected, after any earlier selection is cleared.
                if (newChip.selected)
                {
                    DrawableRecipientChip[] chips = editable.getSpans(newChip.selectionStart, newChip.selectionEnd, DrawableRecipientChip.class);
                    for (int index = 0; index < chips.length; index++) {
                        if (getText().getSpanStart(chips[index]) == newChip.selectionStart &&
                                getText().getSpanEnd(chips[index]) == newChip.selectionEnd){
                            clearSelectedChip();
                            mSelectedChip = selectChip(chips[index]);
                        }
                    }
                }
            }
        }
    }

    public void clear() {
        // Focus and composing text are dropped and spans removed before the text is emptied, and
        // the clear callback runs last.
        clearFocus();
        clearComposingText();
        getText().clearSpans();
        setText("");

        if (mOnClearRunnable != null)
            mOnClearRunnable.run();
    }

}
