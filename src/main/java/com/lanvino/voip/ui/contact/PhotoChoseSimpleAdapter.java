/*
 * Renders each PhotoChooseType as one row that shows its Name in black text, for the photo option
 * dialog.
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

class PhotoChoseSimpleAdapter extends ArrayAdapter<PhotoChooseType>
{
	private ArrayList<PhotoChooseType> mTypes;
	private Context mContext;
	private int mTextViewResourceId;
	
	public PhotoChoseSimpleAdapter(Context aContext, int aTextViewResourceId, ArrayList<PhotoChooseType> aTypes)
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
		// A new row is inflated from the constructor's layout on each call, without reusing
		// aConvertView. The layout needs a TextView with id text1, and aPosition indexes the list
		// passed to the constructor.
		View rowView = inflater.inflate(this.mTextViewResourceId, aParent, false);
		
		PhotoChooseType lType = this.mTypes.get(aPosition);
		
	    TextView lTextView = (TextView) rowView.findViewById(android.R.id.text1); 
		lTextView.setText(lType.Name);
		lTextView.setTextColor(mContext.getResources().getColor(R.color.black));
		
		return rowView;
	}
}
