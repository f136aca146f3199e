/*
 * Keeps an in-memory list of the user's Facebook friends and a local database of their avatars,
 * driven by login changes reported by the Facebook controller. On login it requests me/friends
 * from the Graph API, stores each friend, and notifies its observers. It then starts a background
 * thread that downloads each friend's square picture into the database and notifies again on the
 * main thread. On logout it clears the list and the stored user and notifies. Observers read
 * filtered friends and avatars through the events interface that getEvents() returns.
 */
package com.lanvino.common.controller.contact.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.facebook.data.FacebookDataBase;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookContactController extends RCtrlBase<IFacebookContactCtrlObserver, IFacebookContactCtrlEvents>
                                       implements  IFacebookContactCtrlEvents, 
                                                   IFacebookCtrlObserver {
    
    private IController                         mController;
    private IFacebookCtrlActions                mFacebookController;
    private Context                             mContext;
    /**
     * A TreeMap keyed by "first last", so friends iterate in name order, and two friends with the
     * same full name collapse into one entry, with the later one winning.
     */
    private Map<String, FacebookContactDataObject>          mFacebookContacts;
    private FacebookDataBase                    mFacebookDB;
	/**
	 * Set false when an avatar refresh starts, and set true on the main thread only when the
	 * download thread reaches its end normally or after an exception; the logout early return
	 * leaves it false.
	 */
	private boolean mLoadAvatarsDone = false;

    
    /**
     * Registers itself as an observer of the Facebook controller while it is being constructed;
     * onRCShuttingDown detaches it again.
     */
    public FacebookContactController(IController aController) {
        mContext                         = aController.getContext();
        mController                      = aController;
        mFacebookController              = aController.getFacebookCtrl().getEvents();        
        mFacebookContacts                = new TreeMap<String, FacebookContactDataObject>();       
        mController.getFacebookCtrl().getObservable().attachObserver(this);
        mFacebookDB                      = new FacebookDataBase(mContext);
    }

    @Override
    public void shutDown() throws Throwable {
    	Log.d("FacebookContactController",  "shutDown() Called");
		
		// Only the database is closed here; the observer is detached in onRCShuttingDown.
		mFacebookDB.close();
    }

    @Override
    public IFacebookContactCtrlEvents getEvents() {
        return this;
    }

        /**
         * Does a case-insensitive prefix match on the first or the last name in the default
         * locale; for example, "an" matches both "Anna Smith" and "Tom Andrews", and "" matches
         * everyone. The filter must not be null. The result is a new HashMap, so name order is not
         * kept.
         */
        @Override
    public Map<String, FacebookContactDataObject> getFilteredFbFriends(String filter) {
    	Map<String, FacebookContactDataObject> lMap = new HashMap<String, FacebookContactDataObject>();
        Iterator<Map.Entry<String, FacebookContactDataObject>> lIterator 
        		= mFacebookContacts.entrySet().iterator();
        while (lIterator.hasNext()) {
        	Map.Entry<String, FacebookContactDataObject> lFriend = lIterator.next();
        	if (lFriend.getValue().getFirstName().toLowerCase(Locale.getDefault()).startsWith(
        			filter.toLowerCase(Locale.getDefault())) ||
	            lFriend.getValue().getLastName().toLowerCase(Locale.getDefault()).startsWith(
	        		filter.toLowerCase(Locale.getDefault()))) {
        		lMap.put(lFriend.getKey(), lFriend.getValue());
        	}
        }
        return lMap;
    }

    private void loadFacebookFriends(final Session aSession) {
        String graphPath = "me/friends";
        Bundle params = new Bundle();
        // Asks for only the four fields that the callback reads.
        params.putString("fields", "first_name,last_name,id,link");
        Request req = new Request(mFacebookController.getSession(),
                graphPath,
                params,
                HttpMethod.GET,
                new Request.Callback() {
                    
                    @Override
                    public void onCompleted(Response response) {
                        Log.d("FacebookContactController", "get all friends fql resposne : " + response.toString());
                        try {
                            // Any parse failure, such as a missing graph object, a missing field
                            // or a non-string value, is caught below and only logged; friends
                            // parsed before it stay in the map, and no notification or avatar
                            // refresh follows.
                            JSONArray fullInfo = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
	
							for (int i=0; i<fullInfo.length(); i++)   
							{
								JSONObject data = (JSONObject) fullInfo.get(i);		
								String id = (String)data.get("id");
								String firstName    = (String)data.get("first_name");
                                String lastName     = (String)data.get("last_name");
                                String link     = (String)data.get("link");
								FacebookContactDataObject lFacebookFriend = 
										new FacebookContactDataObject(id, firstName, lastName, link);
								// The map is not cleared first, so entries from an earlier load
								// stay unless a friend with the same name replaces them.
								mFacebookContacts.put(firstName + " " + lastName, lFacebookFriend);
							}
							
							// Observers see the names first; the avatar refresh notifies them
							// again once downloads end.
							fireOnFacebookFriendListChanged();
							refreshAllFriendsAvatars();
                        } catch (Exception e) {
                            Log.d("FacebookContactController", "error parsing response : " + response.toString());
                        }
                        
                    }
                });
        req.executeAsync();
    }
    
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRCtrl) {        
        mController.getFacebookCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void onFacebookLoginStateChanged() {
       if (mFacebookController.isLoggedIn()) {
            loadFacebookFriends(mFacebookController.getSession());
             Log.d("FacebookContactController", "FacebookDataBase init 1");
             // Runs as soon as the asynchronous request has been started, not after its response
             // arrives.
             mFacebookDB.setUser("uid");
       } else {
            mFacebookContacts.clear();
             Log.d("FacebookContactController", "FacebookDataBase init 2");
             mFacebookDB.removeUser();
            fireOnFacebookFriendListChanged();
        }        
    }

	
    private void  fireOnFacebookFriendListChanged() {
        notifyObserver(new INotificationAction<IFacebookContactCtrlObserver>() {
            @Override
            public void execute(IFacebookContactCtrlObserver aObserver) {
                aObserver.onFacebookFriendListChanged();
            }
        });
    }    

    /**
     * The controller ignores friend status, picture, publish and status-delivery events.
     */
    @Override
    public void onFacebookFriendStatusChanged() {
    }

    @Override
    public void onFacebookFriendPictureChanged() {
       
    }
    
    @Override
	public Bitmap getFacebookAvatarByUid(String aUid) {
		// Returns whatever the database holds for the uid; the store is wiped at each refresh and
		// refilled one friend at a time by the download thread.
		Bitmap avatar = mFacebookDB.getPicture(aUid);
		return avatar;
	}
    
    @Override
    public boolean wasFacebookUsed() {
        boolean wasUsed = mFacebookDB.wasFacebookUsed();
        return wasUsed;
    }

    // Loads the friends' avatars on a background thread.
    private void refreshAllFriendsAvatars() {
        
        // Old photos are deleted before downloading, so avatars of removed friends disappear and
        // the others reappear as each download lands.
        mFacebookDB.deleteAllPhotoData();
        mLoadAvatarsDone = false;
        // The ids are copied on the calling thread so the worker never iterates the shared map,
        // which a later load or a logout can change.
        List<String> lThreadList = new ArrayList<String>();
        for (FacebookContactDataObject lFriend : mFacebookContacts.values()) {
            lThreadList.add(lFriend.getId());
        }

            Thread thread = new Thread(new Runnable() 
            {
                public void run()
                {
                    try {
                        for (String id : lThreadList) {
                            // Checked before each friend so that a logout stops further downloads;
                            // this return also skips the completion post below.
                            if (!mFacebookController.isLoggedIn()) {
                                // stop once the Facebook session has ended
                                return;
                            }
                            String token = mFacebookController.getSession().getAccessToken();
                            // Each friend costs two requests: one fetches picture metadata as
                            // JSON, and the other fetches the image at the URL that metadata
                            // names.
                            URL jsonUrl  = new URL("https://graph.facebook.com/" + id + "/?fields=picture.type(square)&token=" + token);
                            // An empty result makes new URL("") throw MalformedURLException;
                            // because the try wraps the whole loop, any exception ends all
                            // remaining downloads.
                            URL photoUrl = new URL(getPhotoUrlFromJsonUrl(jsonUrl));
                            // BitmapFactory returns null for an undecodable stream, so the log
                            // line below would throw and end the loop through the catch.
                            Bitmap bitmap = BitmapFactory.decodeStream(photoUrl.openConnection().getInputStream());                           
                            Log.i("FacebookContactController", "Got bitmap: " + bitmap.getHeight() + "x" + bitmap.getWidth() + ", "
                              + bitmap.getRowBytes() + "b");
    
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // Re-encodes as PNG, which ignores the quality argument, and stores
                            // the bytes together with the source URL.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            byte[] byteArray = out.toByteArray();
                                Log.d("FacebookContactController", "FacebookDataBase init 6");                         
                                mFacebookDB.insertPicture(id, photoUrl.toString(), byteArray);
                        }
                        
                    } catch (Exception e) {
                        Log.w("FacebookContactController", "Exception with getting FB avatars ", e);
                    }
                    
                    // Posted to the main thread so that the flag and the observer callbacks happen
                    // there.
                    Threading.executeOnMainThread(new Runnable() {
    
                        @Override
                        public void run() {
                            Log.d("FacebookContactController", "fireOnFacebookFriendListChanged");
                            mLoadAvatarsDone = true;
                            fireOnFacebookFriendListChanged();
                        }
                    });
                }
            });
            thread.start(); 
	}
	
	/**
	 * Reads the whole response body line by line, then extracts picture.data.url from the JSON. It
	 * returns "" when reading fails, when the body is empty, when a key is missing or when the URL
	 * is blank.
	 */
	private String getPhotoUrlFromJsonUrl(URL jsonUrl) {
	    String response = null;
	    BufferedReader in = null;
	    try {
	        in = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));
	        StringBuilder sb = new StringBuilder();
	        String line;
	        while ((line = in.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        response = sb.toString();
	        in.close();
	        
	    } catch (Exception ex) {
	        Log.w("FacebookContactController", "Facebook: getPhotoUrlFromJsonUrl() ", ex);
	        
	    } finally {
	        try {
	            // Closing again in finally covers the failure path; any exception it throws is
	            // ignored.
	            in.close();
	        } catch (Exception ex) {}
	    }

	    String photoUrl = "";
	    if (response != null && !response.trim().isEmpty()) {
    	    try {
    	        photoUrl = 
    	                new JSONObject(response).getJSONObject("picture")
                                                .getJSONObject("data")
                                                .getString("url");
    	        // getString throws when the key is missing, and this check sends a blank URL down
    	        // the same fallback path.
    	        if (photoUrl == null || photoUrl.trim().isEmpty()) {
    	            throw new Exception("The picture URL was empty.");
    	        }
    	        
    	    } catch (Exception ex) {
    	        Log.w("FacebookContactController", "Error parsing JSON ", ex);
    	        photoUrl = "";
    	    }
	    }
	    return photoUrl;
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aState) {
	}

	@Override
	public void onFacebookFriendStatusesDelivered() {
		
	}
}
