/*
 * Dialog for choosing a color, either by dragging a picker view or by typing a hex string, and it
 * keeps the two in step. Picker changes update the preview panel and rewrite the edit box. A
 * full-length hex string typed in the box is validated and then pushed to both the panel and the
 * picker. OK reports the panel's color to the listener, and Cancel only closes. The alpha-slider
 * flag given at construction decides whether 8 or 6 hex digits are shown and expected.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.util.Validator;
import com.facebook.android.R;

public class ColorPickerDialog extends Dialog implements 
						TextWatcher,
                        View.OnClickListener,
                        ColorPickerView.OnColorChangedListener
{

	private ColorPickerView mColorPicker;
	private ColorPickerPanelView mNewColor;
	private Button mOkBtn;
	private Button mCancelBtn;
	private EditText mColorEdit;

	private IOnColorChangedListener mListener;
	
	private boolean mbAlphaSliderVisible;
	
	public ColorPickerDialog(Context context, int initialColor,
			boolean abAlphaSliderEnabled) {
		super(context);

		init(initialColor, abAlphaSliderEnabled);
	}
	
	private void init(int color, boolean abAlphaSliderEnabled) {
		// The window is set to an 8-bit-per-channel RGBA format before any content is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setUp(color, abAlphaSliderEnabled);

	}

	private void setUp(int color, boolean abAlphaSliderEnabled) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.dialog_color_picker, null);

		setContentView(layout);

		setTitle(R.string.tDialogColorPicker);

		// The flag must be set before _updateColorEditBox below, which reads it to choose 6 or 8
		// digits.
		mbAlphaSliderVisible = abAlphaSliderEnabled;
		
		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mNewColor = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);
		mColorEdit = (EditText) layout.findViewById(R.id.color_et_id);
		// The watcher is attached before the first setText, so the initial full-length text also
		// runs through afterTextChanged.
		mColorEdit.addTextChangedListener(this); 
		
		_updateColorEditBox(color); // update EditText

		mColorPicker.setAlphaSliderVisible(mbAlphaSliderVisible);
		

		mColorPicker.setColor(color, true);

		mColorPicker.setOnColorChangedListener(this);

		mOkBtn = (Button) layout.findViewById(R.id.color_ok_btn_id);

		mOkBtn.setOnClickListener(this);
		
		mCancelBtn = (Button) layout.findViewById(R.id.color_cancel_btn_id);
		mCancelBtn.setOnClickListener(this);
		
	}

	public void onColorChanged(int color) {
		mNewColor.setColor(color);
		_updateColorEditBox(color);
		
	}
	
	/**
	 * Example: 0x80FF0000 formats as 80FF0000, and without alpha the first two characters are
	 * dropped, giving FF0000. Negative ints still give 8 digits, because %X prints the raw bits.
	 */
	private static String _sGetColorHexRepresentation(int aColor, boolean abIncludeAlphaDigits) {
		String eightDigitStr = String.format("%08X", aColor);
		String strColor = (abIncludeAlphaDigits) ? eightDigitStr 
													: eightDigitStr.substring(2); 
		return strColor;
	}
	
	private void _updateColorEditBox(int aColor) {
		String strColor = _sGetColorHexRepresentation(aColor, mbAlphaSliderVisible);   
		mColorEdit.setText(strColor);
		// The filters are set after setText, so they apply only to later typing, which is
		// upper-cased and capped at 6 or 8 characters.
		InputFilter[] inputFilters = new InputFilter[2];
		inputFilters[0] = new InputFilter.AllCaps(); // caps filter
		inputFilters[1] = new InputFilter.LengthFilter( (mbAlphaSliderVisible)? 8:6);
		mColorEdit.setFilters(inputFilters);
	}

	public void setOnColorChangedListener(IOnColorChangedListener listener) {
		mListener = listener;
	}

	public interface IOnColorChangedListener {
		void onColorChanged(int color);
	}

	public void onClick(View v) {
		int btnId = v.getId();
		// Only OK reports a color, and any click dismisses the dialog.
		if (btnId == R.id.color_ok_btn_id) {
			if (mListener != null) {
				// The panel holds the last color from either the picker or a valid typed string.
				mListener.onColorChanged(mNewColor.getColor());
			}
		}

		dismiss();
	}

	@Override
	public void afterTextChanged(Editable editable) {
		String inputColor = editable.toString();
		
		int len = inputColor.length();
		int expectedLength = (mbAlphaSliderVisible)? 8:6;
		// Strings of any other length are ignored; for example, with alpha off, typing FF00 does
		// nothing until two more digits arrive.
		if(expectedLength == len){
			
	        // Invalid full-length input only shows a toast and leaves the panel and picker
	        // unchanged.
	        if ( !Validator.isValidColorString(inputColor) ) {
	            CustomToast.makeCustText
	            	(getContext(), 
	            			getContext().getResources().getString(R.string.tIncorrectColorString),
	            			Toast.LENGTH_SHORT).show();
	        } else {
	        	int color = ColorPickerPreference.convertToColorInt(inputColor);
	    		mNewColor.setColor(color);
	    		mColorPicker.setColor(color);
				mColorPicker.invalidate();	        
	        }		
		}

		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {	
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Prevent user from closing the dialog with the BACK key
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
