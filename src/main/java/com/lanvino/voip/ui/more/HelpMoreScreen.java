/*
 * Shows locally stored HTML help in a WebView built in code. onCreate copies each .htm, .html and
 * .css raw resource into private storage after branding substitution, then loads the help file
 * named by the HelpLocalFile setting through a file URL. The WebViewClient hands the support
 * address and mailto links to other apps and loads every other link in place. Back walks the page
 * history until the main help file is shown.
 */
package com.lanvino.voip.ui.more;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.genband.pldt.voip.R;

import java.util.ArrayList;

public class HelpMoreScreen extends MoreBaseScreen {
    private final static String LOG_TAG = "HelpMoreScreen";
    WebView mWebView;
    private MainActivity mMainActivity;
    boolean isWebView;
    
    public HelpMoreScreen(MainActivity mainActivity) {
        super(mainActivity);
        mMainActivity = mainActivity;
        mWebView = new WebView(mainActivity);
        mWebView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Every branch returns true, so the WebView never loads a URL on its own; this client
        // decides for each link.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                boolean handled = false;
                // Links containing the support address are opened by an external viewer through
                // ACTION_VIEW, and the WebView steps back in its history.
                if (url.contains("https://support.vendor.example")) {
                    view.goBack();
                    Log.d("URL = " + url);
                    Uri uri = Uri.parse(url);
                    mMainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    handled = true;
                } else if (url.startsWith("mailto:")) {
                    // A mailto link becomes a plain-text ACTION_SEND intent, with recipient,
                    // subject, cc and body taken from the parsed link; the page is then reloaded.
                    MailTo oMailTo = MailTo.parse(url);
                    Intent oIntent = new Intent(android.content.Intent.ACTION_SEND);
                    oIntent.setType("text/plain");
                    oIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { oMailTo.getTo() });
                    oIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, oMailTo.getSubject());
                    oIntent.putExtra(android.content.Intent.EXTRA_CC, oMailTo.getCc());
                    oIntent.putExtra(android.content.Intent.EXTRA_TEXT, oMailTo.getBody());
                    mMainActivity.startActivity(oIntent);
                    view.reload();
                    handled = true;
                } else {
                    // Any other URL, including links between the copied help pages, loads in this
                    // same WebView.
                    view.loadUrl(url);
                    handled = true;
                }
                return handled;
            }
        });
    }
    
    @Override
    protected int getLayoutResourceId() {
        return 0;
    }
    
    @Override
    public EScreen getScreen() {
        return EScreen.HelpMoreScreen;
    }
    
    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "showScreen() start");

        ArrayList<String> rawFileList = Utils.getListOfRawResourceNames(R.raw.class);
        //save files from res/raw to local storage
        for(String fileName: rawFileList) {
            if(fileName.endsWith(".htm") || fileName.endsWith(".html") || fileName.endsWith(".css")) {
                String baseName = fileName;
                // The raw resource is looked up by its name without the extension and saved under
                // its full name. For example, "help.html" is loaded as "help" and written as
                // "help.html". A null buffer skips the file.
                int pos = baseName.lastIndexOf('.');
                if(pos != -1) {
                    baseName = baseName.substring(0,pos);
                }
                String fileBuf = Utils.loadRawResourceTextFile(baseName);
                if(fileBuf != null) {
                    fileBuf = LocalString.getBrandedString(fileBuf);
                    Utils.savePrivateTextFile(fileName, fileBuf);
                }
            }
        }
        
        ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        String mainHelpFile = settings.getStr(ESetting.HelpLocalFile);

        String helpUrl ="file://"+ Utils.getFilesDirectory() + "/" + mainHelpFile;
        Log.d(LOG_TAG, "Opening URL '" + helpUrl + "' in WebView");
        
        mWebView.loadUrl(helpUrl);

        Log.d(LOG_TAG, "showScreen() end");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        // Repeated Back events, with a repeat count above zero, go straight to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK 
                && event.getRepeatCount() == 0) {

            ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
            String mainHelpFile = settings.getStr(ESetting.HelpLocalFile);
            
            // History is walked back only while the current page is not the main help file, so
            // from the main page Back leaves through the base class. The check matches "/" plus
            // the file name anywhere in the URL.
            if(!mWebView.getUrl().contains("/"+mainHelpFile) && mWebView.canGoBack()) {
                mWebView.goBack();
                handled = true;
            }
            else {
                handled = super.onKeyDown(keyCode, event);   
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {

    }
    
    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {

    }
}
