/*
 * A borderless, titleless dialog that covers the main activity with a layout sized to the display.
 * It cannot be dismissed with the back key.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.facebook.android.R;

public class HideMainActDlg extends Dialog {
    
    private MainActivity mMainActivity;
    
    public HideMainActDlg(MainActivity mainAct) {
        super(mainAct, R.style.ThemeBorderLessDialog);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        _create(mainAct);
    }
    
    private void _create(MainActivity mainAct) {
        mMainActivity = mainAct;
        
        View layout = View.inflate(mMainActivity, R.layout.hide_main_act_dlg, null);
        // Minimum size equals the display's pixel size, so the layout fills the whole screen.
        int screenHeight = mMainActivity.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = mMainActivity.getResources().getDisplayMetrics().widthPixels;
        layout.setMinimumHeight(screenHeight);
        layout.setMinimumWidth(screenWidth);
        setContentView(layout);
        // Back key and outside taps do not close it; it must be dismissed in code.
        setCancelable(false);
    }
    
    

}
