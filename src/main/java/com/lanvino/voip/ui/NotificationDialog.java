/*
 * Builds an Android alert dialog in one of two forms: a plain message that can't be cancelled, or
 * a custom about layout with two text fields and logos. It is then shown or dismissed through the
 * main activity's UI controller. The constructor does all the building, and show and dismiss act
 * only if a dialog was created, which needs a non-null context. The neutral OK button forwards
 * clicks to the optional listener. Show sets the shown flag, and the cancel and dismiss callbacks
 * clear it.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.facebook.android.R;

public class NotificationDialog implements OnCancelListener, OnClickListener, OnDismissListener
{
	private AlertDialog  	mAlertDialog;
    private AlertDialog.Builder mAlertDialogBuilder;
    private String 			mTitle;
    /**
     * Set by show and reset by the cancel and dismiss callbacks, so it reflects only showings made
     * through this class.
     */
    private boolean         mbIsShown = false;
    private String 			mMessage;
    private INotificationDialogButtonClick mAlertDialogButtonClickListener;
    /**
     * Picks which dialog body the constructor builds: the plain message or the inflated about
     * layout.
     */
    private ETextType 		meTextType;
    private String mMessage0;
    private boolean mIsCobrand;
    
    
    public static enum ETextType
    {
        eNormalText,    //plain message text
        eSimpleHtml     //text for ABOUT dialog contentview
    }

    /* 
     * @NotificationDialog with one text message or html text for ABOUT contentview
     */
    public NotificationDialog( final Activity context,
                                final String title,
                                final String message0,
                                final String message,
                                final ETextType eTextType,
                                final Boolean isCobrand,
                                final INotificationDialogButtonClick clickListener )
    {
        mTitle=title;
        mMessage0=message0;
        mMessage = message;
        meTextType = eTextType;
        mAlertDialogButtonClickListener = clickListener;
        // isCobrand must not be null, because it is unboxed into the primitive field here.
        mIsCobrand = isCobrand;
        // With a null context no builder or dialog is made, so later calls to show and dismiss do
        // nothing.
        if( context == null )
        {
            Log.e( "NotifDialog", "specified context==null, application will crash!" );
        }
        else
        {
            mAlertDialogBuilder = new AlertDialog.Builder( context );
            mAlertDialogBuilder.setTitle(mTitle );
            if( meTextType == ETextType.eNormalText )
            {
                mAlertDialogBuilder.setMessage(message);
                // Only plain text dialogs are made non-cancelable; the about dialog keeps the
                // builder's default.
                mAlertDialogBuilder.setCancelable(false );
            }
            else
            {
                LayoutInflater li = LayoutInflater.from( context );
                View aboutContentView = li.inflate(R.layout.about, null );
                // The inflated about view is put in a temporary FrameLayout only to look up its
                // children, then removed so it has no parent when passed to setView.
                FrameLayout fl = new FrameLayout(context);
                fl.addView(aboutContentView);
                TextView tv=(TextView)fl.findViewById(R.id.tvAboutText);
                // Sets the text color explicitly to the view's own current default color.
                tv.setTextColor(tv.getTextColors().getDefaultColor());
                tv.setText(mMessage0);
                tv=(TextView)fl.findViewById(R.id.tvAboutText1);
                tv.setTextColor(tv.getTextColors().getDefaultColor());
                tv.setText(mMessage);
                
                ((ImageView)fl.findViewById(R.id.ivAboutLogo)).setImageResource(R.drawable.company_logo);
                // The powered-by image is replaced only for cobrand builds; otherwise it keeps
                // what the layout defines.
                if(mIsCobrand)
                ((ImageView)fl.findViewById(R.id.ivPoweredBy)).setImageResource(R.drawable.cobrand_logo2);
                fl.removeView(aboutContentView);
                mAlertDialogBuilder.setView(aboutContentView);

            }
            // Passing this routes the OK press to onClick below.
            mAlertDialogBuilder.setNeutralButton(LocalString.getStr( R.string.tOk ), this);

            mAlertDialogBuilder.setIcon( R.drawable.icon );
            mAlertDialog = mAlertDialogBuilder.create();
            // Registering for both cancel and dismiss keeps mbIsShown false once the dialog
            // closes.
            mAlertDialog.setOnCancelListener( this );
            mAlertDialog.setOnDismissListener( this );
        }
    }
    
    /*
     * @UICtrlEvents Functions on showing one AlertDialog
     */
    public void show( final MainActivity mainAct )
    {
        // Skipped when the constructor had no context and so built no dialog.
        if( mAlertDialog != null )
        {
            mainAct.getUIController().getDialogUICBase().getUICtrlEvents().show( mAlertDialog );
            mbIsShown = true;
        }
    }
    
    public void dismiss( final MainActivity mainAct )
    {
        if( mAlertDialog != null )
        {
            mainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss( mAlertDialog );
        }
    }
        
    public String getTitle()
    {
        return mTitle;
    }

    public boolean isShown()
    {
        return mbIsShown;
    }
    
    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // The listener is optional; without it, pressing OK only closes the dialog.
        if(mAlertDialogButtonClickListener != null)
        {
            mAlertDialogButtonClickListener.onNotificationDialogButtonClick( dialog, which );            
        }
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		
		mbIsShown = false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mbIsShown = false;
	}

}
