/*
 * A titleless dialog whose fixed layout supplies a title text, an OK button that dismisses it, and
 * a frame for the body. The setContentView overloads place content inside that frame, replacing
 * anything there. The setTitle overloads write into the layout's own title view instead of the
 * window title.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.android.R;

public class CustomNotificDlg extends Dialog {


    public CustomNotificDlg(Context context) {
        super(context);
        // Must be requested before any content is set, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Calls super directly, because the overridden setContentView expects this frame layout to
        // exist already.
        super.setContentView(R.layout.custom_notific_dlg);
        findViewById(R.id.btnOk_customNotifDlg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomNotificDlg.this.dismiss();
            }
        });
    }

    private void _updateDlgSize() {
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clears the frame first, so each call replaces the previous body instead of stacking
        // views.
        ViewGroup dlgContentParent = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
        dlgContentParent.removeAllViews();
        View.inflate(getContext(),layoutResID,dlgContentParent);

        _updateDlgSize();
    }

    @Override
    public void setContentView(View view) {
        // Same replacement rule as above, for an already-built view.
        ViewGroup dlgContentParent = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
        dlgContentParent.removeAllViews();
        dlgContentParent.addView(view);
        _updateDlgSize();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup dlgContentParent = (ViewGroup) findViewById(R.id.flDlgContent_customNotifDlg);
        dlgContentParent.removeAllViews();
        dlgContentParent.addView(view,params);
        _updateDlgSize();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sets the text on the layout's own title view, because FEATURE_NO_TITLE removes the
        // window title.
        TextView tvTitle = (TextView) findViewById(R.id.tvTitleText_customNotifDlg);
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitleText_customNotifDlg);
        tvTitle.setText(titleId);
    }


}
