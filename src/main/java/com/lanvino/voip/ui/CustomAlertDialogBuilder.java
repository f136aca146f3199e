/*
 * Shows a titleless custom-themed dialog with an icon, a title, a message and a single OK button,
 * all taken from the custom_notification_dlg layout. The constructor colours the text and the
 * background panels from color resources. Either the OK button or the Back key dismisses the
 * dialog. The setters write straight into the inflated views, so they can be called at any time
 * after construction.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

public class CustomAlertDialogBuilder extends Dialog implements View.OnClickListener
{
    private final Context mContext;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mMessage;
    
    public CustomAlertDialogBuilder(Context context)
    {
        super(context, R.style.ThemeDialogCustom);
        mContext = context;
        // Must run before setContentView below, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        int color = context.getResources().getColor(R.color.customNotificationBorderColor);
        int textColor = context.getResources().getColor(R.color.customNotificationTextColor);
        
		View custView = View.inflate(mContext, R.layout.custom_notification_dlg, null);
		
		mTitle = (TextView)custView.findViewById(R.id.tvCustomAlertDlgTitle);
		mTitle.setTextColor(textColor);
		
		mIcon = (ImageView)custView.findViewById(R.id.ivCustomAlertDlgIcon);
		
		mMessage = (TextView)custView.findViewById(R.id.tvCustomAlertDlgMessage);
		mMessage.setTextColor(textColor);	
		
		custView.findViewById(R.id.llCustomAlertDlg).setBackgroundColor(color);
		
		color = context.getResources().getColor(R.color.customNotificationBorderColor);
		
		custView.findViewById(R.id.llCustomAlertDlg_title).setBackgroundColor(context.getResources().getColor(R.color.customNotificationBackgroundColor));
		custView.findViewById(R.id.llCustomAlertDlg_content).setBackgroundColor(context.getResources().getColor(R.color.customNotificationBackgroundColor));
		
		// The dialog itself handles the button click, which simply dismisses it.
		custView.findViewById(R.id.btnCustomAlertDlgOk).setOnClickListener(this);
        
        setContentView(custView);
    }
    
    @Override
	public void setTitle(int resId) {		
		// Overrides Dialog's window title, which is hidden by FEATURE_NO_TITLE, to fill the
		// layout's own title view.
		mTitle.setText(resId);		
	}
    
    @Override
	public void setTitle(CharSequence arg) {
		mTitle.setText(arg);		
	}
    
    public void setMessage(CharSequence arg)
    {
    	mMessage.setText(arg);
    }
    
    public void setIcon(int resId)
    {
    	mIcon.setImageResource(resId);
    }
    
    public void onClick(View view)
    {
    	dismiss();
    }
    
    /**
     * Only Back is consumed, and it dismisses the dialog; other keys return false without calling
     * the base handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result = false;
    	
    	if (KeyEvent.KEYCODE_BACK == keyCode)    	
    	{
    		dismiss();
    		result = true;
    	}
    	
    	return result;
    }
}
