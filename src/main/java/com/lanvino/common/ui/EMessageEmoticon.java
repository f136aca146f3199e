package com.lanvino.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.facebook.android.R;

/**
 * The emoticons of the IM screens: each has its text code (as typed and sent), its UTF-8 emoji
 * and its picture. A code counts only as a word of its own: at the start of the text or after a
 * blank, and at the end of the text or before a blank ("a:)" is no emoticon). Longer codes are
 * tried first, so ">:(" is one angry face and not ">" and a sad face.
 */
public enum EMessageEmoticon {
	eSmile(":)", "\uD83D\uDE0A", R.drawable.emoticon_smile),
	eSad(":(", "\uD83D\uDE1E", R.drawable.emoticon_sad),
	eWink(";)", "\uD83D\uDE09", R.drawable.emoticon_wink),
	eGrin(":D", "\uD83D\uDE03", R.drawable.emoticon_grin),
	eTongue(":P", "\uD83D\uDE1B", R.drawable.emoticon_tongue),
	eSurprised(":O", "\uD83D\uDE2E", R.drawable.emoticon_surprised),
	eCry(":'(", "\uD83D\uDE22", R.drawable.emoticon_cry),
	eAngry(">:(", "\uD83D\uDE20", R.drawable.emoticon_angry),
	eCool("B)", "\uD83D\uDE0E", R.drawable.emoticon_cool),
	eKiss(":*", "\uD83D\uDE18", R.drawable.emoticon_kiss),
	eConfused(":S", "\uD83D\uDE15", R.drawable.emoticon_confused),
	eNeutral(":|", "\uD83D\uDE10", R.drawable.emoticon_neutral);

	private String mCode;
	private String mUtf8;
	private int mResId;

	EMessageEmoticon(String aCode, String aUtf8, int aResId) {
		mCode = aCode;
		mUtf8 = aUtf8;
		mResId = aResId;
	}

	public String getCode() {
		return mCode;
	}

	public String getUtf8() {
		return mUtf8;
	}

	public int getResId() {
		return mResId;
	}

	/**
	 * The text put into the message field when the emoticon is picked: the code between two
	 * blanks, which the conversation screen trims next to existing blanks.
	 */
	public String getDialogString() {
		return " " + mCode + " ";
	}

	/**
	 * The emoticon whose code starts at aIndex of aText as a word of its own, or null.
	 */
	public static EMessageEmoticon findAt(String aText, int aIndex) {
		// For example, in "a:)" index 1 follows 'a', so nothing matches there.
		if (aIndex > 0 && !Character.isWhitespace(aText.charAt(aIndex - 1))) {
			return null;
		}
		EMessageEmoticon loFound = null;
		for (EMessageEmoticon tEmoticon : values()) {
			String lsCode = tEmoticon.mCode;
			int liEnd = aIndex + lsCode.length();
			if (aText.startsWith(lsCode, aIndex) && (liEnd == aText.length() || Character.isWhitespace(aText.charAt(liEnd)))
					&& (loFound == null || lsCode.length() > loFound.mCode.length())) {
				loFound = tEmoticon;
			}
		}
		return loFound;
	}

	public static CharSequence getMessageWithUTF8Emoticons(Context aContext, String aMessage) {
		return getMessageWithUTF8Emoticons(aContext, aMessage, true);
	}

	/**
	 * With aImages the codes stay in the text, each covered by its picture (the length is kept);
	 * without, each code is replaced by its UTF-8 emoji, for one-line previews.
	 */
	public static CharSequence getMessageWithUTF8Emoticons(Context aContext, String aMessage, boolean aImages) {
		if (aMessage == null) {
			// A null message gives an empty text, never null.
			return "";
		}
		if (aImages) {
			SpannableString loSpannable = new SpannableString(aMessage);
			for (int i = 0; i < aMessage.length(); i++) {
				EMessageEmoticon loEmoticon = findAt(aMessage, i);
				if (loEmoticon != null) {
					Drawable loDrawable = aContext.getResources().getDrawable(loEmoticon.mResId);
					// The picture is 20 dp square. For example, that is 60 px at density 3.
					int liSize = (int) (20 * aContext.getResources().getDisplayMetrics().density);
					loDrawable.setBounds(0, 0, liSize, liSize);
					int liEnd = i + loEmoticon.mCode.length();
					loSpannable.setSpan(new ImageSpan(loDrawable, ImageSpan.ALIGN_BOTTOM), i, liEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Skips past the covered code. The loop's i++ then lands on the character
					// after it.
					i = liEnd - 1;
				}
			}
			return loSpannable;
		}

		StringBuilder loBuilder = new StringBuilder();
		for (int i = 0; i < aMessage.length(); i++) {
			EMessageEmoticon loEmoticon = findAt(aMessage, i);
			if (loEmoticon != null) {
				loBuilder.append(loEmoticon.mUtf8);
				// The same skip as above. The result may differ in length from aMessage, so its
				// indexes do not match the original.
				i += loEmoticon.mCode.length() - 1;
			} else {
				loBuilder.append(aMessage.charAt(i));
			}
		}
		return loBuilder.toString();
	}
}
