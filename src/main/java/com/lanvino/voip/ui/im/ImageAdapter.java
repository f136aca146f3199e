/*
 * Feeds an adapter view with one emoticon image per EMessageEmoticon constant, in declaration
 * order, and turns taps into selections on the conversation screen. getView tags each image with
 * its drawable id and registers this adapter as its click listener. onClick reads that tag back,
 * maps it to its emoticon, and passes the result to ImConversationScreen.onEmoticonSelected.
 */
package com.lanvino.voip.ui.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

class ImageAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context mContext;
	private ImConversationScreen mScreen;

	public ImageAdapter(Context c, ImConversationScreen aScreen)
	{
		mContext = c;
		mScreen = aScreen;
	}

	public int getCount()
	{
		// The count and the position lookup both come from values(), so position n is the nth
		// declared constant.
		return EMessageEmoticon.values().length;
	}

	public Object getItem(int position)
	{
		return EMessageEmoticon.values()[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	// inflate (or reuse) an emoticon view for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
	    // The emoticon's drawable id also serves as the view tag, which onClick uses to find the
	    // emoticon again.
	    int id = ((EMessageEmoticon)getItem(position)).getResId();
	    View emoticonContainer;
	    if (convertView == null) {  
	        emoticonContainer = View.inflate(mContext, R.layout.emoticon, null);
	    }
	    else
	    	emoticonContainer = convertView;
	    
	    // A wrapper is made on every call, including for recycled views, so a reused view gets its
	    // image, tag, description and listener replaced.
	    EmoticonWrapper lEmoticon = new EmoticonWrapper(emoticonContainer);
	    lEmoticon.getEmoticonImageView().setTag(Integer.valueOf(id));
	    lEmoticon.getEmoticonImageView().setImageResource(id);
	    lEmoticon.getEmoticonImageView().setContentDescription(((EMessageEmoticon)getItem(position)).getCode());
	    lEmoticon.getEmoticonImageView().setOnClickListener(this);
	    
	    List<ColoringData> mapping = new ArrayList<ColoringData>();
	    // Colors only the emoticon image, using the brand default color.
	    mapping.add(new ColoringData(lEmoticon.getEmoticonImageView().getId(), null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
	    ColoringHelper.colorViews((ViewGroup)emoticonContainer, mapping);
	    
	    return emoticonContainer;
	}

    public void onClick(View v) 
    {   
        if (v instanceof ImageView)
        {        	 
        	ImageView iv = (ImageView)v;
        	int drawableId = (Integer)iv.getTag();
        	
        	EMessageEmoticon eMsgEm = null;
        	// Scans the constants in declaration order and stops at the first one whose drawable
        	// id matches the tag.
        	for(EMessageEmoticon e : EMessageEmoticon.values())
        	{
        		if(e.getResId() == drawableId) 
        		{
        			eMsgEm = e;
        			break;
        		}
        	}
            mScreen.onEmoticonSelected(eMsgEm);
        }
    }

}
