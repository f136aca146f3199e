/*
 * Renders each PhoneSubType as one row that shows its Name in black text, for the list of the
 * phone type chooser dialog.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.android.R;

import java.util.ArrayList;

class PhoneSimpleAdapter extends ArrayAdapter<PhoneSubType>
{
	private ArrayList<PhoneSubType> mTypes;
	private Context mContext;
	private int mTextViewResourceId;
	
	public PhoneSimpleAdapter(Context aContext, int aTextViewResourceId, ArrayList<PhoneSubType> aTypes)
	{
		super(aContext, aTextViewResourceId, aTypes);
		
		mTypes = aTypes;
		mContext = aContext;
		mTextViewResourceId = aTextViewResourceId;
	}
	
	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row from the constructor's layout without reusing aConvertView.
		// That layout must contain a TextView with id text1.
		View rowView = inflater.inflate(this.mTextViewResourceId, aParent, false);
		
		PhoneSubType lType = this.mTypes.get(aPosition);
		
	    TextView lTextView = (TextView) rowView.findViewById(android.R.id.text1); 
		lTextView.setText(lType.Name);
		lTextView.setTextColor(mContext.getResources().getColor(R.color.black));
		
		return rowView;
	}
}
