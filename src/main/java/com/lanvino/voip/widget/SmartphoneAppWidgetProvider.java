/*
 * Drives a home-screen widget with five tab buttons, each opening MainActivity with its own
 * action, and shows the IM tab only when an IMPS flag is on. Update broadcasts and the custom
 * broadcasts all lead into updateAll, which rebuilds every widget registered for this provider.
 * The flag comes from isIMPSTurnedOn. Until the start broadcast marks the service as started in
 * the SmartphoneWidgetPrefs preferences, it parses branding XML into mBranding. After that, it
 * takes the flag from the incoming intent or from the stored preference.
 */
package com.lanvino.voip.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.ui.MainActivity;
import com.facebook.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmartphoneAppWidgetProvider extends AppWidgetProvider
{
    /**
     * Created fresh in isIMPSTurnedOn just before parseBranding runs; parseBranding hands it to
     * the XML handler, so it must be set before that call.
     */
    private Branding mBranding;
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate");
		
		/* Update the widgets that we get and also the ones that we didn't get but are registered for this provider */
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate appWidgetIds size: " + appWidgetIds.length);
		// The ids passed in are only logged; the refresh below uses every id the manager holds for
		// this provider, so a widget missing from this call is still redrawn.
		for(int j=0; j < appWidgetIds.length; ++j)
        {
        	Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate j: " + appWidgetIds[j]);
        }
		ComponentName compName = new ComponentName(context, SmartphoneAppWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(compName);
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate allWidgetIds size: " + allWidgetIds.length);
        for(int k=0; k < allWidgetIds.length; ++k)
        {
        	Log.d("SmartphoneAppWidgetProvider", "smartphone:onUpdate k: " + allWidgetIds[k]);
        }
		
		// A null intent makes isIMPSTurnedOn use branding or the stored flag instead of an intent
		// extra.
		updateAll(allWidgetIds, context, appWidgetManager, null);
    }

    @Override
    public void onEnabled(Context context)
    {
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onEnabled");
    	super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onReceive");
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onReceive intent: " + intent.getAction());
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, SmartphoneAppWidgetProvider.class);
        // Looked up on every broadcast so that the custom branches below refresh all instances,
        // not only one.
        int[] widgets = mgr.getAppWidgetIds(cn);
		
    	// Standard widget broadcasts match none of these actions and reach onUpdate, onDeleted and
    	// the like through super.onReceive at the end.
    	if("ACTION_WIDGET_SMP_PROBA".equals(intent.getAction()))
    	{
    		Log.d("SmartphoneAppWidgetProvider", "");
    	}
    	else if("ACTION_WIDGET_SMP_SETTINGS_CHANGED".equals(intent.getAction()) )
		{
    		// The intent is forwarded so that, once the service has started, isIMPSTurnedOn can
    		// read its IMPSFeature extra.
    		updateAll(widgets, context, mgr, intent);
		}
    	else if("ACTION_WIDGET_SMP_UPDATE_AT_START".equals(intent.getAction()) )
    	{
    		// Remember that the service has started, so branding is no longer parsed here
    		SharedPreferences settings = context.getSharedPreferences("SmartphoneWidgetPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("serviceStarted", true);
            editor.commit();
            
    		// Runs after the commit above has stored the flag, so isIMPSTurnedOn takes its started
    		// branch and saves the extra this intent carries.
    		updateAll(widgets, context, mgr, intent);
    	}
    	
		super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
		Log.d("SmartphoneAppWidgetProvider", "smartphone:onDisabled");
    	super.onDisabled(context);
    }
    
    /**
     * Builds a fresh RemoteViews for each widget id and wires each tab to its own activity intent;
     * the IMPS flag is computed once before the loop, so every widget gets the same IM tab state.
     */
    private void updateAll(int[] allWidgetIds, Context context, AppWidgetManager appWidgetManager, Intent incomingIntent)
    {
    	boolean isIMPSFeature = isIMPSTurnedOn(context, incomingIntent);
    	
    	for (int i=0; i<allWidgetIds.length; i++)
		{	
    		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);					        			
	        
			// Tab PHONE START			
			Intent active1 = new Intent(context, MainActivity.class);
			// All five PendingIntents use request code 0 and no flags; they stay separate because
			// PendingIntent matching compares the intent action, and each tab uses a different
			// one.
			active1.setAction("ACTION_WIDGET_SMP_PHONE");

			// Get the PendingIntent that opens the main activity
			PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, active1, 0);
			
			// Associate the onClick handler with the PendingIntent
			views.setOnClickPendingIntent(R.id.widget_tab_phone, actionPendingIntent);
			
			// Set the widget
			appWidgetManager.updateAppWidget(allWidgetIds[i], views);
			// Tab PHONE END
			
			// Tab CONTACTS START
			Intent active2 = new Intent(context, MainActivity.class);
			active2.setAction("ACTION_WIDGET_SMP_CONTACTS");
			
			actionPendingIntent = PendingIntent.getActivity(context, 0, active2, 0);
			views.setOnClickPendingIntent(R.id.widget_tab_contacts, actionPendingIntent);
			// The same views object keeps the handlers set earlier, so each updateAppWidget call
			// pushes the tabs wired so far; the last call in the loop carries all five.
			appWidgetManager.updateAppWidget(allWidgetIds[i], views);
			// Tab CONTACTS END
			
			// Tab CALL LOG START
			Intent active3 = new Intent(context, MainActivity.class);
			active3.setAction("ACTION_WIDGET_SMP_CALL_LOG");
			
			actionPendingIntent = PendingIntent.getActivity(context, 0, active3, 0);
			views.setOnClickPendingIntent(R.id.widget_tab_call_log, actionPendingIntent);
			appWidgetManager.updateAppWidget(allWidgetIds[i], views);
			// Tab CALL LOG END
			
			// Tab IM START
			Intent active4 = new Intent(context, MainActivity.class);				
			
			// GONE removes the IM tab from the layout instead of leaving an empty gap, as
			// INVISIBLE would.
			if(isIMPSFeature)
				views.setViewVisibility(R.id.widget_tab_im, View.VISIBLE);			
			else
				views.setViewVisibility(R.id.widget_tab_im, View.GONE);
			
			active4.setAction("ACTION_WIDGET_SMP_IM");
			
			actionPendingIntent = PendingIntent.getActivity(context, 0, active4, 0);
			views.setOnClickPendingIntent(R.id.widget_tab_im, actionPendingIntent);
			appWidgetManager.updateAppWidget(allWidgetIds[i], views);
			// Tab IM END			
			
			// Tab SET START
			Intent active5 = new Intent(context, MainActivity.class);
			active5.setAction("ACTION_WIDGET_SMP_SETTINGS");
			
			actionPendingIntent = PendingIntent.getActivity(context, 0, active5, 0);
			views.setOnClickPendingIntent(R.id.widget_tab_settings, actionPendingIntent);
			appWidgetManager.updateAppWidget(allWidgetIds[i], views);
			// Tab SET END
		}
    }
    	
    /**
     * Feeds three raw resources, generic, branding and subbranding in that order, through one
     * XMLReader and one BrandingXmlHandler into mBranding. For each one, the variant with the
     * _secure suffix is read and decrypted first; if that throws, the plain resource is used. Any
     * failure in setup or parsing is logged and rethrown as a RuntimeException.
     */
    private void parseBranding(final boolean parseSettings, final boolean parseVisibilities)
    {
        InputStream in = null;
    	
        try
	  	{		
	        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	        SAXParser sp =  saxParserFactory.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        
	        BrandingXmlHandler bxh = new BrandingXmlHandler(mBranding, parseSettings, false, null);
	        xr.setContentHandler(bxh);
	        
	        // Handle encrypted branding file, falling back to the plain one
	        String secSuffix = "_secure";
	        String baseName = "generic";
	        // decryptInputStream wraps any error in a RuntimeException, so this catch also covers
	        // a secure resource that exists but cannot be read or decrypted.
	        try {
	            in = decryptInputStream( ( Utils.getResourceRaw( baseName + secSuffix ) ) );
	        } catch (Exception e) {
	            in = Utils.getResourceRaw( baseName );
	        }     
	        
	        xr.parse(new InputSource( in ));
	        

            baseName = "branding";
            try {
                in = decryptInputStream( ( Utils.getResourceRaw( baseName + secSuffix ) ) );
            } catch (Exception e) {
                in = Utils.getResourceRaw( baseName );
            }     
	        
	        xr.parse(new InputSource( in ));
	        

            baseName = "subbranding";
            try {
                in = decryptInputStream( ( Utils.getResourceRaw( baseName + secSuffix ) ) );
            } catch (Exception e) {
                in = Utils.getResourceRaw( baseName );
            }     
	        
	        xr.parse(new InputSource( in ));
	  	}
	  	catch(Exception e)
	  	{
	  		// The cause is written to the log only; the thrown exception carries just this
	  		// message.
	  		String errMsg = "parseBranding() - exception while parsing XML";
	  		Log.e("SmartphoneAppWidgetProvider", errMsg, e);
	  		
	  		throw new RuntimeException(errMsg);
	  	}
    }
    
    /**
     * Reads the whole stream into memory in 32 KiB chunks, decrypts the bytes with
     * SettingsStringEncoder.decrypt and returns them as a new in-memory stream; any error,
     * including a failed read, is logged and rethrown as a RuntimeException.
     */
    private InputStream decryptInputStream( final InputStream inputStream )
    {
        try
        {            
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            
            final byte[] readData = new byte[1024*32];   
            while (true)
            {
                int count = inputStream.read( readData, 0, readData.length );
                // -1 marks end of stream; otherwise only the count bytes actually read are copied,
                // since the last chunk is usually shorter than the buffer.
                if ( count == -1 )
                    break;
                
                buf.write( readData, 0, count );
            }
            buf.flush();
            
            byte[] resData = SettingsStringEncoder.decrypt( buf.toByteArray() );

            return new ByteArrayInputStream( resData );
            
        } catch (Exception e)
        {
            String errMsg = "Error while decrypting input stream.";
            Log.e("SmartphoneAppWidgetProvider", errMsg, e);
            throw new RuntimeException(errMsg);
        }
    }
    
    /**
     * Decides whether the IM tab is shown. Before the service has started, it derives the flag
     * from freshly parsed branding. After that, an intent's IMPSFeature extra wins and is
     * committed, with false as the default when the extra is absent. With no intent, the last
     * stored value is used, also defaulting to false.
     */
    private boolean isIMPSTurnedOn(Context context, Intent incomingIntent)
    {
    	boolean res;
    	// Mode 0 is MODE_PRIVATE; onReceive's start branch writes to the same file and keys.
    	SharedPreferences settings = context.getSharedPreferences("SmartphoneWidgetPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Branding is parsed here only while the service has not started yet
        boolean serviceStarted = settings.getBoolean("serviceStarted", false);
        
        if(!serviceStarted)
        {
        	// Runs on every call in this branch, so each widget update before the service starts
        	// reparses all the branding files.
        	UtilsController.init(context, false);
        	mBranding = new Branding();
        	
        	parseBranding(true, false);
        	
	        final boolean imps = mBranding.getBool(ESetting.FeatureImps);
	        final boolean presence = mBranding.getBool(ESetting.ImPresence);
	        final boolean im = mBranding.getBool(ESetting.Sms);
	
	        // For example, FeatureImps true, ImPresence false and Sms true give true, while
	        // FeatureImps false gives false whatever the other two settings are.
	        res = (imps && (presence || im));
	        editor.putBoolean("isIMPSFeature", res);
        }
        else
        {
        	if(incomingIntent != null)
        	{
        		// Take the value passed by the sender and store it
        		res = incomingIntent.getBooleanExtra("IMPSFeature", false);
            	editor.putBoolean("isIMPSFeature", res);
            	editor.commit();
        	}
        	else
        	{
        		// No intent: use the stored value
        		res = settings.getBoolean("isIMPSFeature", false);
        	}
        }
        return res;
    }
}
