/*
 * Loads the branding XML into a Branding object in two passes and keeps the live list of account
 * templates, telling an observer when templates are added, removed or changed. The constructor
 * parses settings only. initGuiKeys must come next, because it supplies the GUI key map, settings
 * controller and upgrade manager that the second pass and template loading rely on. Each added
 * template reports its changes back here, which saves non-ITSP templates to settings, while
 * missing icons are queued and fetched by at most one background task at a time.
 */
package com.lanvino.common.controller.settings.branding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Serves as the change observer of every template passed to addAccountTemplate, so onObjectChanged
 * always receives an AccTemplate.
 */
public class BrandingManager implements IObjectChangedObserver {

    // controllers
	private IGuiKeyMap mGuiKeyMap;
    private ISettingsCtrlActions mSettingsCtrl;
    private SettingsUpgradeManager mUpgradeManager;
	
	
	// keeps generic templates separated from others, for each account type one
	private HashMap<EAccountType, AccTemplate> mGenericTemplates = new HashMap<EAccountType, AccTemplate>();
		
	// list of account provisioning templates 
	private ArrayList<AccTemplate> mAccountTemplates = new ArrayList<AccTemplate>();
	
	/**
	 * Non-null while an icon task may still be running; onPostExecute resets it to null on the UI
	 * thread.
	 */
	private LoadIconsAsyncTask mLoadIconsAsyncTask = null;
	/**
	 * Queue of templates still waiting for icons, shared by the UI thread and the background task
	 * and guarded by synchronizing on this manager.
	 */
	private ArrayList<AccTemplate> mScheduledTemplates = new ArrayList<AccTemplate>();
	private IAccountTemplatesObserver mAccTemplatesObserver;


    
	// ultimate source of settings values
    private Branding mBranding;
    

    
    
    
    ///////////////////////////////////////////////////////////
    //
    // Init
    //
	
	public BrandingManager(IAccountTemplatesObserver accTemplatesObserver) {

		// Store internal values
		mAccTemplatesObserver = accTemplatesObserver;
		
		// Parse branding - only settings
		mBranding = new Branding();
        // mGuiKeyMap is still null here, so this first pass reads settings only and leaves
        // visibilities and account items for initGuiKeys.
        parseBranding(true, false);

	}



	
	
	/**
	 * Call once, after construction and before any template is added: addAccountTemplate and
	 * saveTemplates use mGuiKeyMap and mSettingsCtrl, and templates are appended without clearing
	 * mAccountTemplates.
	 */
	public void initGuiKeys(IGuiKeyMap guiKeyMap, ISettingsCtrlActions settingsCtrl, SettingsUpgradeManager upgradeManager) {
        
        // save controllers
		mGuiKeyMap = guiKeyMap;
        mSettingsCtrl = settingsCtrl;
        mUpgradeManager = upgradeManager;
        
        // pass gui key map to branding
        mBranding.setGuiKeyMap(mGuiKeyMap);

        // parse account items part of branding file
		parseBranding(false, true);
		
		// late branding values might have been newly defined -> validate branding again		
		validateBranding();

        // Get templates from settings. If there are none or this is a new build revision, take them from branding.
        // Add to manager - also places them in observer
        List<AccTemplate> accTemplates = mSettingsCtrl.getList(ESetting.AccountTemplates, AccTemplate.class);
        // Stored templates survive restarts within one build, so user edits persist; on a new
        // build revision, or when nothing is stored, the branding list replaces them and is
        // written back.
        if(accTemplates==null || mUpgradeManager.isNewBuildRevision()){
            // Branding returns its own list, so the templates configured below are the same
            // objects Branding holds.
            accTemplates = mBranding.getAccountTemplates();
            mSettingsCtrl.set(ESetting.AccountTemplates, accTemplates);
        }
        // A non-generic template links to its generic only if that generic was added earlier in
        // this list; otherwise it gets null and an error is logged.
        for(AccTemplate template: accTemplates)
            addAccountTemplate(template);
	}
	
	
	
	
	
	
    public Branding getBranding() {
        return mBranding;
    }
    
    
	
    ///////////////////////////////////////////////////////////
    //
    // Parse Branding File
    //
    

    private void parseBranding(boolean parseSettings, boolean parseVisibilities) {
        // Any failure in any of the three files becomes a RuntimeException, so a missing or
        // malformed file aborts the caller.
        try {
        	// Get the XMLReader of the SAXParser we created
	        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	        SAXParser saxParser = saxParserFactory.newSAXParser();
	        XMLReader xmlReader =  saxParser.getXMLReader();
	        
	        // Create handler
	        String fileName;
	        InputStream is;
	        // One handler serves all three parses and writes into the same mBranding, so a setting
	        // defined in several files goes through Branding.parse once per file, in file order.
	        BrandingXmlHandler brandingXmlHandler = new BrandingXmlHandler(mBranding, parseSettings, parseVisibilities, mGuiKeyMap);
	        xmlReader.setContentHandler(brandingXmlHandler);
	
	        // Parsing each file separately, preferring the encrypted "_secure" version if present
	        
	        String secSuffix = "_secure";
	        fileName = "generic";
	        // If the "_secure" resource cannot be read or decrypted, decryptInputStream's
	        // RuntimeException lands here and the plain resource is used instead.
	        try {
    			is = decryptInputStream(Utils.getResourceRaw(fileName + secSuffix));
    		}
	        catch (Exception e) {
    			is = Utils.getResourceRaw(fileName);
    		}
	        xmlReader.parse(new InputSource(is));
	
	        fileName = "branding";
	        try {
    			is = decryptInputStream(Utils.getResourceRaw(fileName + secSuffix));
    		} catch (Exception e) {
    			is = Utils.getResourceRaw(fileName);
    		}
	        // Parsed after "generic", so its values are applied on top of the generic ones.
	        xmlReader.parse(new InputSource(is));
	
	        fileName = "subbranding";
	        try {
    			is = decryptInputStream(Utils.getResourceRaw(fileName + secSuffix));
    		} catch (Exception e) {
    			is = Utils.getResourceRaw(fileName);
    		}
	        // Parsed last, so its values are applied after both earlier files.
	        xmlReader.parse(new InputSource(is)); // throws SAXException
	        

	        
        } catch (Exception e) {
        	String errMsg = "parseBranding() - exception while parsing XML";
        	Log.e("BrandingManager", errMsg, e);
            throw new RuntimeException(errMsg);
        }    
        
    }

    /**
     * Reads the whole stream into memory, then decrypts the full byte array in one call, since the
     * decryption works on complete contents rather than chunks.
     */
    private InputStream decryptInputStream(InputStream is){
    	
    	try{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int bytesRead;
			byte[] data = new byte[32768]; //Allocate 32KiB buffer.
			
			// read returns -1 at end of stream; each pass writes only the bytes actually read,
			// e.g. a 40,000-byte file arrives as 32,768 and then 7,232 bytes.
			while ((bytesRead = is.read(data, 0, data.length)) != -1)
				buffer.write(data, 0, bytesRead);
			buffer.flush();
			
			byte[] decrypted = SettingsStringEncoder.decrypt(buffer.toByteArray());
			
			return new ByteArrayInputStream(decrypted);
    	}
    	catch(Exception exc){
    		String errMsg = "Error while decrypting input stream.";
        	Log.e("BrandingManager", errMsg, exc);
            throw new RuntimeException(errMsg);    		
    	}

    }

    
    /**
     * Currently performs no checks.
     */
    private void validateBranding() {
    }

    
    
    
    
    
    
    
    ////////////////////////////////////////////////////////
    //
    // Account Templates
    //
    
    

    public AccTemplate getGenericTemplate(EAccountType accType) {
        // Returns null when no generic template of that account type has been added.
        return mGenericTemplates.get(accType);
    }

    
    
    /**
     * Returns the live list, so changes made by callers alter the manager's state directly.
     */
    public ArrayList<AccTemplate> getAccountTemplates() {
        return mAccountTemplates;
    }
    
    
    public ArrayList<AccTemplate> getAccountTemplates(EAccTemplateType templateType) {
    	ArrayList<AccTemplate> result = new ArrayList<AccTemplate>();
    	for(AccTemplate template: mAccountTemplates) {
    		if(template.getTemplateType() == templateType) {
    			result.add(template);
    		}
    	}
    	
        return result;
    }

    
    
    public ArrayList<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templateType) {
    	ArrayList<AccTemplate> result = new ArrayList<AccTemplate>();
    	for(AccTemplate template: mAccountTemplates) {
    		if(template.getAccountType() == accType && template.getTemplateType() == templateType) {
    			result.add(template);
    		}
    	}
    	
		return result;
	}

    
    
        
    
    
    private void setGenericTemplate(AccTemplate template) {
        mGenericTemplates.put(template.getAccountType(), template);
        
    }
    
    
    
    /**
     * A second generic of the same account type replaces the first in mGenericTemplates, but both
     * stay in mAccountTemplates.
     */
    public void addAccountTemplate(AccTemplate template) {
        if(template.getTemplateType()==EAccTemplateType.Generic) {
            setGenericTemplate(template);
            template.setGenericTemplate(null);
        }
        else {
            // find generic and append to saved values
            AccTemplate genericTemplate = getGenericTemplate(template.getAccountType());
            if(genericTemplate == null) {
            	Log.e("BrandingManager", "addAccountTemplates - generic template not defined for account type: " + template.getAccountType().toString());
            }
            
            template.setGenericTemplate(genericTemplate);
        }
        
        // init with key map, which can be updated dynamically 
        template.initGuiKeyMap(mGuiKeyMap);

        mAccountTemplates.add(template);
        // From here on, edits to the template reach onObjectChanged, which saves and notifies.
        template.setObjectChangedObserver(this);
        
        // Queues the icon load before the observer hears of the new template.
        fireOnAccTemplateAdded(template);
    }
    
    
    
    /**
     * Notifies only when the template was actually in the list; nothing is saved to settings here.
     */
    public void removeAccountTemplates(AccTemplate template) {
    	if(mAccountTemplates.remove(template)) {
    		fireOnAccTemplateRemoved(template);
    	}
    }

    
    
    public void fireOnAccTemplateAdded(AccTemplate template) {
    	loadAccTemplateIcon(template);
		mAccTemplatesObserver.onAccTemplateAdded(template);
	}
    
    
    
    public void fireOnAccTemplateRemoved(AccTemplate template) {
		mAccTemplatesObserver.onAccTemplateRemoved(template);
	}
    
    
    
    public void fireOnAccTemplateChanged(AccTemplate template) {
		mAccTemplatesObserver.onAccTemplateChanged(template);
	}



    @Override
	public void onObjectChanged(Object obj) {
        // save after every change, except changes of account template type ITSP (not to save ITSP accounts in settings).
        AccTemplate template = (AccTemplate)obj;
        // ITSP templates still produce the changed notification below but never trigger a save.
        if(template.getTemplateType() != EAccTemplateType.Itsp)
            saveTemplates();

        fireOnAccTemplateChanged((AccTemplate)obj);
    }


    /**
     * Save all non ITSP templates.
     */
    private void saveTemplates(){
        // Every save writes the full list of non-ITSP templates, so ITSP templates never reach
        // ESetting.AccountTemplates.
        List<AccTemplate> accTemplates = new ArrayList<AccTemplate>();
        for(AccTemplate template: mAccountTemplates)
            if(template.getTemplateType() != EAccTemplateType.Itsp)
                accTemplates.add(template);
        mSettingsCtrl.set(ESetting.AccountTemplates, accTemplates);
    }

    
    
    private void loadAccTemplateIcon(AccTemplate template ) {
    	
    	// Same lock as startLoadIconsAssyncTask and getScheduledAccTemplate, since the background
    	// task removes entries from this queue.
    	synchronized (this) {
    		
    		// schedule only if the icon is not loaded yet
			if(template.getIcon() == null)
	    		mScheduledTemplates.add(template);
    		
		}
		
    	// Also called when nothing was queued, in which case it starts nothing.
    	startLoadIconsAssyncTask();
    }
    
    
    
    private void startLoadIconsAssyncTask() {
    	// start async task to download icons
    	synchronized (this) {

    		// add to fetch list
    		if(mScheduledTemplates.size() > 0) {
    			// If a task is still running, it does not start another: the running loop picks up
    			// the new template, or onPostExecute restarts if the loop has already ended.
    			if(mLoadIconsAsyncTask==null || mLoadIconsAsyncTask.getStatus()==AsyncTask.Status.FINISHED) {
    				mLoadIconsAsyncTask = new LoadIconsAsyncTask();
    				mLoadIconsAsyncTask.execute();
    			}
    		}
    	}
	}
    
    
    private AccTemplate getScheduledAccTemplate() {
		synchronized (this) {
			
			AccTemplate template = null;
			if(mScheduledTemplates.size()>0) {
				template = mScheduledTemplates.remove(0);
			}
			
			return template;
		}
	}
    
    
    /**
     * Returns null on any failure. http and https URIs are downloaded with 3 s connect and 5 s
     * read timeouts; anything else is looked up as a resource. When called from the icon task it
     * runs on the background thread.
     */
    public BitmapDrawable fetchAccTemplateIcon(String iconUri) {
    	BitmapDrawable drawable = null;
    	Log.d("BrandingManager", "fetchAccTemplateIcon - Icon load start.");
    	
    	// check if from from URL or is it a resource
    	if(iconUri.startsWith("http://") || iconUri.startsWith("https://")) {

        	// connection parameters
    		HttpParams httpParameters = new BasicHttpParams();
    		// Set the timeout in milliseconds until a connection is established.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
    		// Set the default socket timeout (SO_TIMEOUT) 
    		// in milliseconds which is the timeout for waiting for data.
    		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

        	HttpClient httpClient = new DefaultHttpClient(httpParameters);
        	InputStream is;
        	int statusCode;
        	try{

        		HttpGet httpGet = new HttpGet(iconUri);
        		HttpResponse response;
        		response = httpClient.execute(httpGet);
        		is = response.getEntity().getContent();
        		statusCode = response.getStatusLine().getStatusCode();
        	}
        	catch(Exception e){
        		Log.e("BrandingManager", "fetchAccTemplateIcon - Error performing HTTP post request", e);
        		return drawable;
        	}

        	// Any status other than 200 leaves drawable null, so the template's icon is set to
        	// null.
        	if(statusCode != 200){
        		Log.e("BrandingManager", "fetchAccTemplateIcon - Unable to retrieve account template icon, server status code = " + statusCode);
        	}
        	else {
        		Bitmap bitmap = BitmapFactory.decodeStream(is);
        		drawable = new BitmapDrawable(bitmap);
        	}
    	}
    	else {
    		try {
    			drawable = Utils.getResourceBitmapDrawable(iconUri);
    		}
    		catch(Exception e) {
    			Log.e("BrandingManager", "fetchAccTemplateIcon - Icon resource not found.");
    		}
    	}
    	
    	return drawable;
    }
    

    ////////////////////////////////////////////////////////////////////////
    //
    // Internals
    //


    

    

    
    /**
     * Loads icons of scheduled account templates in the background.
     */
    private class LoadIconsAsyncTask  extends AsyncTask<Void, KeyValuePair<AccTemplate, BitmapDrawable>, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Takes templates one at a time until the queue is empty, so templates queued while
			// the loop runs are handled too.
			AccTemplate template = getScheduledAccTemplate();
			while(template != null) {

				BitmapDrawable bitmap = fetchAccTemplateIcon(template.getIconUrl());
				// Hands each result to onProgressUpdate on the UI thread, so setIcon and observer
				// calls happen there; a null drawable is published as well.
				publishProgress(new KeyValuePair<AccTemplate, BitmapDrawable>(template, bitmap));
				
				template = getScheduledAccTemplate();
			}
			
			return null;
		}
	
		
		@Override
		protected void onProgressUpdate(KeyValuePair<AccTemplate, BitmapDrawable>... values) {
			
			for(KeyValuePair<AccTemplate, BitmapDrawable> entry : values) {
				// Assigns the icon, even a null one, then reports the template as changed so
				// observers can redraw it.
				entry.getKey().setIcon(entry.getValue());
				
				// update changed
				fireOnAccTemplateChanged(entry.getKey());
			}
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Clearing the field and restarting handles templates queued after the loop found the
			// queue empty: during that window the task was not yet FINISHED, so
			// startLoadIconsAssyncTask started nothing.
			mLoadIconsAsyncTask = null;	// done
			startLoadIconsAssyncTask(); 
		}
	}

	
}
