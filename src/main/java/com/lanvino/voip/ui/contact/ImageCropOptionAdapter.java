/*
 * Adapts a list of crop options to rows showing each option's icon and title, reusing recycled
 * rows and inflating the row layout only when none is offered.
 */
package com.lanvino.voip.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.CropOption;
import com.facebook.android.R;

import java.util.List;

/**
 * Rows of the chooser among the applications that can crop a picture: each one's icon and label.
 */
public class ImageCropOptionAdapter extends ArrayAdapter<CropOption>
{
    private LayoutInflater mInflater;

    public ImageCropOptionAdapter(Context aContext, List<CropOption> aOptions)
    {
        // The superclass still gets the row layout, although this getView inflates rows itself.
        super(aContext, R.layout.image_crop_option_item, aOptions);
        mInflater = LayoutInflater.from(aContext);
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent)
    {
        View lRow = aConvertView != null ? aConvertView
                : mInflater.inflate(R.layout.image_crop_option_item, aParent, false);
        // The icon and label views are looked up again on each call; no holder is kept on the row.
        CropOption lOption = getItem(aPosition);
        ((ImageView) lRow.findViewById(R.id.image_crop_option_ivIcon)).setImageDrawable(lOption.icon);
        ((TextView) lRow.findViewById(R.id.image_crop_option_tvName)).setText(lOption.title);
        return lRow;
    }
}
