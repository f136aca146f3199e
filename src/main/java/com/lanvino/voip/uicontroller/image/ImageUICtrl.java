package com.lanvino.voip.uicontroller.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contact.ImageCropOptionAdapter;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.facebook.android.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * UI Controller for the image cropping features of the application.
 * 	 
 *
 */
public class ImageUICtrl extends SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState> implements IImageCtrlObserver, IUIBaseType.ImageInterface, IImageUICtrlActions {
	private UIController mUIController;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IImageCtrlActions mImageCtrl;
	/**
	 * Edge length in pixels asked of the crop app, and the size passed when no crop app exists.
	 */
	private int imgSize=350;
	
	public ImageUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl){
		mUIController = uiController;
		mCtrl = ctrl;
		mImageCtrl = mCtrl.getEvents().getImageCtrl().getEvents();
		
		mCtrl.getEvents().getImageCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IImageUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getImageCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {
	}

	/**
	 * Interprets all incoming requests from the MainActivity, and cascades that processing.
	 * 
	 * If the request is from the selection of an image, it will ask the user which cropping
	 * application he wishes to use (if the user has more than one). The request to crop 
	 * will be initiated based on this feedback.
	 * 
	 * If the crop result was received, the cropped image is decoded and passed to the observers.
	 * 
	 * @param mainActivity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@SuppressLint("NewApi")
	@Override
	public void respondToIntent(final MainActivity mainActivity, int requestCode, int resultCode, Intent data) {
		Log.d("ImageUICtrl", "respondToIntent, requestCode=" +requestCode + " resultCode="+resultCode);
		
		switch(requestCode){
		// Picked image: its URI replaces the stored capture URI before cropping.
		case 210:
			if (resultCode == Activity.RESULT_OK) {
				// Get image path from intent
				Uri photoUri = data.getData();
				setImageCaptureUri(photoUri);
				
				// Send the image uri to a cropping application.
				if(!callCropApplication(mainActivity)){
					// Without a crop app the image is downscaled and delivered uncropped.
					fireOnContactImageSelected(getSmallerImage());
					clearResources();
				}
			} else {
				clearResources();
			}
			break;

		// Captured image: the capture URI is already stored, so it is not read from the intent.
		case 211:
			if(resultCode == Activity.RESULT_OK){
				// Send the image uri to a cropping application.
				if(!callCropApplication(mainActivity)){
					fireOnContactImageSelected(getSmallerImage());
					clearResources();
				}
			} else {
				clearResources();
			}
			break;

		case 212:
			if ( resultCode == Activity.RESULT_OK ) {
				// The result of the cropped file.
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				InputStream is;
				try {
					is = mUIController.getContext().getContentResolver().openInputStream(getCropImageCaptureUri());
					Bitmap photo = BitmapFactory.decodeStream(is,null,bitmapOptions);
					// Deliver the cropped photo after a short delay.
					if(photo != null){
						// Delivered 700 ms later on the main thread; the resources are cleared
						// before this runs, so only the decoded bitmap is passed on. The stream is
						// not closed here.
						Threading.executeOnMainThreadDelayed(new Runnable() {
							@Override
							public void run() {
								fireOnContactImageSelected(photo);
							}
						}, 700);                                    
					}
				
				} catch (FileNotFoundException e) {
					Log.e("ImageUICtrl", "Unexpected case: image not found at " + getCropImageCaptureUri() );
				}
			}
			
			// Runs for success, cancel and failure alike, so temporary files never outlive one
			// crop round.
			clearCropResources();
			clearResources();
			break;

		default:
			break;
		}
	}


	/* (non-Javadoc)
	 * @see com.lanvino.voip.uicontroller.image.IImageUICtrlActions#cropToCircle(android.graphics.Bitmap)
	 */
	@Override
	public Bitmap cropToCircle(Bitmap b){
		return mImageCtrl.cropToCircle(b);
	}
	
	
	@Override
	public Bitmap getTransparentCircle() {
		float diameter = mUIController.getContext().getResources().getDimension(R.dimen.listItemHeight);
		// Theme is null when no main activity exists; the image controller receives it as is.
		Resources.Theme theme = mUIController.getMainActivity() != null ? mUIController.getMainActivity().getTheme() : null;
		return mImageCtrl.getTransparentCircle(diameter, theme);

	}
	
	/* (non-Javadoc)
	 * @see com.lanvino.voip.uicontroller.image.IImageUICtrlActions#getImageCaptureUri()
	 */
	@Override
	public Uri getImageCaptureUri() {
		return mImageCtrl.getImageCaptureUri();
	}
	
	private void setImageCaptureUri(Uri imageCaptureUri) {
		mImageCtrl.setImageCaptureUri(imageCaptureUri);
	}
	
	/**
     * Sends an intent to initiate a cropping application to use the selected image.
	 * 	If the user has more than one cropping application, we will open up a dialog displaying all
	 * 	possible options. 
     * @param act
     * @return true if a cropping application was started or offered to the user
     */
    @SuppressLint("NewApi")
    private boolean callCropApplication(final Activity act){
    	// Create an intent for finding cropping applications
    	Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        // Lets the crop app read the source URI and write the output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Show a toast if there are no cropping applications
        List<ResolveInfo> list;
        // Any lookup failure is handled like having no crop app: a toast, then false.
        try{
        list = act.getPackageManager().queryIntentActivities(intent, 0);
        }catch(Exception e){
        	CustomToast.makeCustText(act, act.getResources().getString(R.string.tCantFindCropApp), Toast.LENGTH_SHORT).show();
        	return false;
        }
        int size = list.size();
        if (size == 0) {
            CustomToast.makeCustText(act, act.getResources().getString(R.string.tCantFindCropApp), Toast.LENGTH_SHORT).show();
            return false;
        } else {
        	// Set the image to crop and the size of the expected image.
        	// By setting "outputX" and "outputY", we indicate our max image size.
            intent.setData(getImageCaptureUri());
            
            intent.putExtra("outputX", imgSize);
    	    intent.putExtra("outputY", imgSize);
    	    intent.putExtra("aspectX", 1);
    	    intent.putExtra("aspectY", 1);
    	    intent.putExtra("scale", true);
    	    // The result is read from EXTRA_OUTPUT, not returned as intent data, so the result
    	    // path decodes it from the URI.
    	    intent.putExtra("return-data", false);
    	    intent.putExtra("crop", "true");
    	    intent.putExtra("scaleUpIfNeeded", true);
    	    
    	    // Set where the cropped image is written.
    		intent.putExtra(MediaStore.EXTRA_OUTPUT,
    			getCropImageCaptureUri());
    			
    		// On API 19 and later the output URI is also set as clip data, so the URI grant flags
    		// also cover it.
    		if(Utils.getApiLevel() >= 19){
    		    intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri()));
    		}
            if (size == 1) {
            	// If there only one cropping application, then we will just use this
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                // Request code 212 routes the result back into the crop case of respondToIntent.
                act.startActivityForResult(i, 212);
            } else {
            	// If there is more than one crop application, then we will allow the user to choose the application
            	// that they wish to use.
                final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
                for (ResolveInfo res : list) {
                    final CropOption co = new CropOption();
                    co.title = act.getPackageManager().getApplicationLabel(
                    	res.activityInfo.applicationInfo);
                    co.icon = act.getPackageManager().getApplicationIcon(
                    	res.activityInfo.applicationInfo);
                    // Each option copies the shared intent so that setting its component leaves
                    // the others unchanged.
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(
                    	res.activityInfo.packageName, 
                    	res.activityInfo.name));
                    
                    cropOptions.add(co);
                }

                //Use the list of crop application options to populate a dialogue for the user
                ListAdapter adapter = new ImageCropOptionAdapter(act, cropOptions);
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle(act.getResources().getString(R.string.tChooseCropApp));
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int item ) {
                        act.startActivityForResult(cropOptions.get(item).appIntent, 212);
                    }
                });
                // Cancelling the chooser gives no activity result, so resources are released here
                // instead of in respondToIntent.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						// No crop application was chosen, so release the image resources
						clearResources();
						clearCropResources();
					}
				});

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            // True also when only a dialog was shown; on this path resources are cleared later, by
            // the crop result or by cancelling.
            return true;
        }
    }
    
    
    /**
     * Clears the temporary cropped image resources.
     */
    private void clearCropResources(){
    	mImageCtrl.clearCropResources();
    }

    private void clearResources(){
    	mImageCtrl.clearResources();
    }
    
	

    private Bitmap getSmallerImage(){
    	return mImageCtrl.getSmallerImage(imgSize);
    }

	private Uri getCropImageCaptureUri() {
		return mImageCtrl.getCropImageCaptureUri();
	}
	
	private void fireOnContactImageSelected(final Bitmap photo) {
        notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
            @Override
            public void execute(IImageUICtrlObserver aObserver) {
                aObserver.onContactImageSelected(photo);
            }
        });
	}

}
