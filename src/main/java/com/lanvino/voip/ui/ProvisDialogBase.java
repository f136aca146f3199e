/*
 * Base for provisioning dialogs bound to a MainActivity, keeping a login error shared by all its
 * instances, suppressing search and offering an options menu whose single exit item stops the
 * activity and its service.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.facebook.android.R;

public abstract class ProvisDialogBase extends Dialog {
	protected MainActivity mMainActivity;
	/**
	 * Static, so an error set through one dialog stays visible to any other instance.
	 */
	protected static String mLoginError = "";
	
	public ProvisDialogBase(MainActivity mainActivity, int style) {
		super(mainActivity, style);
		mMainActivity = mainActivity;
	}
	
    void setError(String error) {
    	mLoginError = error;
    }
    
	protected void exitApp()
	{
		Log.i("ProvisDlgBase", "Exiting ProvisDialog");
		mMainActivity.getUIController().shutdown();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from launching search over the dialog.
		return false;
	}
	
	abstract ProvisDialogBase refresh();
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
        // Clearing drops any inherited items, so the exit item is the only entry.
        menu.clear();

        MenuItem mi = menu.add(0, R.id.miExit, 0, LocalString.getStr(R.string.tExitMenuItem));
        mi.setIcon(R.drawable.menu_close_clear_cancel);	
        
    	MenuItem exit = menu.findItem(R.id.miExit);
    	exit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
            	if ( mMainActivity != null )
            		mMainActivity.killActivityAndService();
                return false;
            }
        });
        
        return true;
    }
}
