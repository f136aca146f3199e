/*
 * Replacement for the unserved Android "chips" library's RecipientEditTextView: a
 * MultiAutoCompleteTextView whose picked recipients become chips (a DrawableRecipientChip span
 * over "name, "), as does typed text at a comma or semicolon, at Done and when the view loses
 * focus. Tapping a chip selects it and shows the other numbers of its contact; while the view has
 * no focus, chips that don't fit on one line are hidden behind a "+N" chip. Written from the calls
 * that this app makes; only those members.
 */
package com.android.ex.chips;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class RecipientEditTextView extends MultiAutoCompleteTextView
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String SEPARATOR = ", ";

    protected ListPopupWindow mAlternatesPopup;
    protected ListPopupWindow mAddressPopup;
    protected Dialog mCopyDialog;
    /** Chips hidden behind the "+N" chip while shrunk, in text order. */
    protected ArrayList<DrawableRecipientChip> mRemovedSpans;
    protected DrawableRecipientChip mSelectedChip;

    private Tokenizer mTokenizer;
    private ImageSpan mMoreChip;
    private CharSequence mRemovedText;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAlternatesPopup = new ListPopupWindow(context);
        mAddressPopup = new ListPopupWindow(context);
        // Only the view creates this dialog; it is never shown. In the library, a long press on a
        // chip opens it so that the chip's address can be copied.
        mCopyDialog = new Dialog(context);
        setOnItemClickListener(this);
        mAlternatesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter adapter = (ListAdapter) parent.getAdapter();
                if (mSelectedChip != null && adapter instanceof IAlternatesAdapter) {
                    RecipientEntry entry = ((IAlternatesAdapter) adapter).getRecipientEntry(position);
                    if (entry != null) {
                        replaceChip(mSelectedChip, entry);
                        mSelectedChip = null;
                    }
                }
                mAlternatesPopup.dismiss();
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int end = getSelectionEnd();
                if (end > 0 && (s.charAt(end - 1) == ',' || s.charAt(end - 1) == ';')) {
                    commitTypedText();
                }
            }
        });
    }

    /**
     * Done on the keyboard ends the typed recipient before the listener hears of it.
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            commitTypedText();
        }
        super.onEditorAction(actionCode);
    }

    /**
     * The text typed before the cursor since the last chip or separator becomes a chip of its own,
     * a recipient with no contact.
     */
    private void commitTypedText() {
        Editable text = getText();
        int end = getSelectionEnd();
        if (mTokenizer == null || end < 0) {
            return;
        }
        int start = mTokenizer.findTokenStart(text, end);
        String typed = text.subSequence(start, end).toString().replaceAll("[,;]", "").trim();
        if (typed.length() == 0 || text.getSpans(start, end, DrawableRecipientChip.class).length > 0) {
            return;
        }
        RecipientEntry entry = RecipientEntry.constructTopLevelEntry(typed, 0, typed, 0, null, -1, -1, null, true, false);
        text.replace(start, end, createChip(entry, false));
        sanitizeBetween();
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        mTokenizer = t;
        super.setTokenizer(t);
    }

    /**
     * A dropdown entry was picked: the typed token becomes its chip.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        if (!(item instanceof RecipientEntry) || mTokenizer == null) {
            return;
        }
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(editable, end);
        CharSequence chip = createChip((RecipientEntry) item, false);
        if (chip != null && start >= 0 && end >= start) {
            editable.replace(start, end, chip);
        }
        sanitizeBetween();
    }

    /**
     * This body is empty in this stub. In the library, this click comes from the copy dialog's
     * button: it puts the chip's address on the clipboard and closes the dialog.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * The chip text ("name, ") with the chip span over the name.
     */
    protected CharSequence createChip(RecipientEntry entry, boolean pressed) {
        String display = TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName();
        if (display == null) {
            display = "";
        }
        SpannableString chipText = new SpannableString(display + SEPARATOR);
        DrawableRecipientChip chip = new DrawableRecipientChip(drawChip(display, pressed), entry);
        chip.setSelected(pressed);
        chip.setOriginalText(entry.getDestination());
        chipText.setSpan(chip, 0, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chipText;
    }

    private Drawable drawChip(String label, boolean pressed) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setColor(pressed ? Color.WHITE : Color.BLACK);
        int padding = (int) (paint.getTextSize() / 2);
        int width = Math.max(1, (int) paint.measureText(label) + 2 * padding);
        int height = Math.max(1, getLineHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(pressed ? 0xFF1E6FB8 : 0xFFD8D8D8);
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, background);
        canvas.drawText(label, padding, (height - paint.ascent() - paint.descent()) / 2, paint);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * The adapter of the numbers offered for a selected chip; none here.
     */
    protected ListAdapter createAlternatesAdapter(DrawableRecipientChip chip) {
        // This stub always returns null, so selectChip never shows the alternates popup. That
        // popup's item listener and onCheckedItemChanged then have no list to act on. The library
        // returns a RecipientAlternatesAdapter that lists the other destinations of the chip's
        // contact.
        return null;
    }

    /**
     * The alternates adapter tells which of its rows is the selected chip's number.
     */
    public void onCheckedItemChanged(int position) {
        ListView listView = mAlternatesPopup.getListView();
        if (listView != null && listView.getCheckedItemPosition() != position) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(position, true);
        }
    }

    /**
     * The chips in the text, in text order.
     */
    protected DrawableRecipientChip[] getSortedRecipients() {
        final Editable text = getText();
        DrawableRecipientChip[] chips = text.getSpans(0, text.length(), DrawableRecipientChip.class);
        Arrays.sort(chips, new Comparator<DrawableRecipientChip>() {
            @Override
            public int compare(DrawableRecipientChip a, DrawableRecipientChip b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return chips;
    }

    /**
     * Puts a new chip for entry where chip is (chip and its separator).
     */
    protected void replaceChip(DrawableRecipientChip chip, RecipientEntry entry) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        if (start < 0 || end < 0) {
            return;
        }
        if (text.toString().startsWith(SEPARATOR, end)) {
            end += SEPARATOR.length();
        }
        text.removeSpan(chip);
        text.replace(start, end, createChip(entry, false));
    }

    /**
     * Shows a chip as selected (pressed) and offers the other numbers of its contact.
     */
    protected DrawableRecipientChip selectChip(DrawableRecipientChip chip) {
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        if (start < 0 || end < 0) {
            return null;
        }
        text.removeSpan(chip);
        CharSequence pressed = createChip(chip.getEntry(), true);
        DrawableRecipientChip newChip = ((Spanned) pressed).getSpans(0, pressed.length(), DrawableRecipientChip.class)[0];
        text.setSpan(newChip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ListAdapter alternates = createAlternatesAdapter(newChip);
        if (alternates != null && getWindowToken() != null) {
            mAlternatesPopup.setAnchorView(this);
            mAlternatesPopup.setWidth(getWidth());
            mAlternatesPopup.setAdapter(alternates);
            mAlternatesPopup.show();
        }
        return newChip;
    }

    protected void clearSelectedChip() {
        if (mSelectedChip != null) {
            Editable text = getText();
            int start = text.getSpanStart(mSelectedChip);
            int end = text.getSpanEnd(mSelectedChip);
            if (start >= 0 && end >= 0) {
                text.removeSpan(mSelectedChip);
                CharSequence plain = createChip(mSelectedChip.getEntry(), false);
                DrawableRecipientChip chip = ((Spanned) plain).getSpans(0, plain.length(), DrawableRecipientChip.class)[0];
                text.setSpan(chip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mSelectedChip = null;
        }
        mAlternatesPopup.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mRemovedSpans == null) {
            int offset = putOffsetInRange(event.getX(), event.getY());
            DrawableRecipientChip touched = findChip(offset);
            if (touched != null) {
                boolean wasSelected = touched == mSelectedChip;
                clearSelectedChip();
                if (!wasSelected) {
                    mSelectedChip = selectChip(findChip(offset));
                }
                return true;
            }
            clearSelectedChip();
        }
        return super.onTouchEvent(event);
    }

    private DrawableRecipientChip findChip(int offset) {
        Editable text = getText();
        for (DrawableRecipientChip chip : text.getSpans(0, text.length(), DrawableRecipientChip.class)) {
            if (offset >= text.getSpanStart(chip) && offset <= text.getSpanEnd(chip)) {
                return chip;
            }
        }
        return null;
    }

    /**
     * The text offset at a touch point, within the text.
     */
    protected int putOffsetInRange(float x, float y) {
        int offset = getLayout() != null ? getOffsetForPosition(x, y) : getSelectionEnd();
        return Math.max(0, Math.min(offset, getText().length()));
    }

    /**
     * Makes each chip followed by exactly one separator, dropping blanks and separators left
     * between two chips.
     */
    protected void sanitizeBetween() {
        DrawableRecipientChip[] chips = getSortedRecipients();
        Editable text = getText();
        for (int i = chips.length - 2; i >= 0; i--) {
            int end = text.getSpanEnd(chips[i]);
            int nextStart = text.getSpanStart(chips[i + 1]);
            if (end >= 0 && nextStart > end) {
                String between = text.subSequence(end, nextStart).toString();
                if (between.replaceAll("[,; ]", "").length() == 0 && !between.equals(SEPARATOR)) {
                    text.replace(end, nextStart, SEPARATOR);
                }
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            expand();
        } else {
            commitTypedText();
            clearSelectedChip();
            shrink();
        }
    }

    /**
     * Puts back the chips hidden by shrink.
     */
    protected void expand() {
        removeMoreChip();
    }

    /**
     * Keeps the chips that fit on one line and hides the others behind a "+N" chip.
     */
    protected void shrink() {
        if (mRemovedSpans != null || getWidth() <= 0) {
            return;
        }
        DrawableRecipientChip[] chips = getSortedRecipients();
        Editable text = getText();
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        int used = 0;
        int firstHidden = -1;
        for (int i = 0; i < chips.length; i++) {
            used += chips[i].getDrawable().getBounds().width() + (int) getPaint().measureText(SEPARATOR);
            if (used > available && i > 0) {
                firstHidden = i;
                break;
            }
        }
        if (firstHidden < 0) {
            return;
        }
        mRemovedSpans = new ArrayList<DrawableRecipientChip>();
        int cut = text.getSpanStart(chips[firstHidden]);
        for (int i = firstHidden; i < chips.length; i++) {
            mRemovedSpans.add(chips[i]);
        }
        mRemovedText = text.subSequence(cut, text.length());
        text.delete(cut, text.length());
        String more = "+" + mRemovedSpans.size();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) getPaint().measureText(more)), Math.max(1, getLineHeight()), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(more, 0, (bitmap.getHeight() - getPaint().ascent() - getPaint().descent()) / 2, getPaint());
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mMoreChip = new ImageSpan(drawable);
        int start = text.length();
        text.append(more);
        text.setSpan(mMoreChip, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Takes the "+N" chip away and puts the hidden chips back.
     */
    protected void removeMoreChip() {
        if (mMoreChip == null) {
            return;
        }
        Editable text = getText();
        int start = text.getSpanStart(mMoreChip);
        int end = text.getSpanEnd(mMoreChip);
        text.removeSpan(mMoreChip);
        if (start >= 0 && end >= 0) {
            text.delete(start, end);
        }
        if (mRemovedText != null) {
            text.append(mRemovedText);
        }
        mMoreChip = null;
        mRemovedText = null;
        mRemovedSpans = null;
    }
}
