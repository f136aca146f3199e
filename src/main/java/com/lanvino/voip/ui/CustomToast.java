/*
 * A Toast that shows the given text centered on screen, in an inflated custom layout with the
 * app's fonts applied to every child view. The static makeCustText helpers build one from a string
 * resource or from text.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.util.Utils;
import com.facebook.android.R;

/**
 * Custom toast showing a centered text message
 */
public class CustomToast extends Toast {

    public CustomToast(Context context, CharSequence text, int duration) {
        super(context);

        // Zero x and y offsets place the toast at the exact screen center.
        setGravity(Gravity.CENTER,0,0);

        LinearLayout layout = (LinearLayout)View.inflate(context,R.layout.custom_toast,null);

        TextView toastText = (TextView)layout.findViewById(R.id.tvCustomToastText);
        toastText.setText(text);

        setView(layout);

        // Fonts are applied after setView, over the whole inflated layout.
        Utils.applyFontsToAllChildViews(layout, false);
    }

    public static CustomToast makeCustText(Context context, int resId, int duration) {
        // Resolves the resource id to its string first, then delegates to the text constructor.
        return new CustomToast(context,context.getResources().getString(resId),duration);
    }

    public static CustomToast makeCustText(Context context, CharSequence text, int duration) {
        return new CustomToast(context,text,duration);
    }

}
