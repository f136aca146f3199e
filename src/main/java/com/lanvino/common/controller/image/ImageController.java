/*
 * Runs a photo capture workflow on external storage and builds circular bitmaps. The capture Uri
 * is created lazily from a fixed temp file and cached until cleared, while the crop Uri is rebuilt
 * on every call. getSmallerImage decodes the cached capture Uri twice, first for bounds and then
 * subsampled. cropToCircle and getTransparentCircle draw with PorterDuff modes; the latter fills
 * with the theme's window background, resolved by getThemeBackgroundColor and
 * getColorFromDrawable.
 */
package com.lanvino.common.controller.image;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;

public class ImageController extends RCtrlBase<IImageCtrlObserver, IImageCtrlActions> implements  IImageCtrlActions {

    /**
     * Fixed names under the external storage root, so every capture reuses one file and every crop
     * reuses another, overwriting the previous contents.
     */
    public static String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
    public static String TEMP_CROP_FILE = "CropTemp.jpg";

	
	/**
	 * The controller argument is not kept; the instance holds no state until a Uri is requested.
	 */
	public ImageController(Controller controller) {		
	}

	@Override
	public void shutDown() throws Throwable {
	}

	@Override
	public IImageCtrlActions getEvents() {
		// Returns itself, so this same object serves the actions interface.
		return this;
	}
	
	/**
	 * Cached capture Uri; null means not yet built or cleared, and the getter then rebuilds it.
	 */
	private Uri mImageCaptureUri;
    @Override
	public Uri getImageCaptureUri() {		
		// Builds the Uri lazily from the photo temp file; if storage is not mounted it stays null
		// and the next call tries again.
		if (mImageCaptureUri == null ) {
			boolean crop = false;
			File f = getTempFile(crop);
			if (f != null) 
				mImageCaptureUri = Uri.fromFile(f);
		}
		return mImageCaptureUri;		
	}
	
	@Override
	public void setImageCaptureUri(Uri imageCaptureUri) {
		mImageCaptureUri = imageCaptureUri;
	}


	/**
	 * Gets a temporary file on external storage, either for a photo
	 * or for the crop of a photo.
	 * 
	 * @return The temporary file, null if external storage is not mounted.
	 */
	private File getTempFile(boolean crop) {
		File file = null;
		if (isExternalStorageMounted()) {
			if(crop)
				file = new File(Environment.getExternalStorageDirectory(), TEMP_CROP_FILE);
			else 
				file = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE);
				
			// createNewFile does nothing to an existing file, and an IOException is only logged,
			// so the File is returned even if it could not be created.
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.e("ImageController", "create new file " + TEMP_PHOTO_FILE	+ " was unsuccessful.", e);
			}
		}
		return file;		
	}

	/**
	 * Gets the Uri of a temporary file for the crop of a photo.
	 * 
	 * @return The Uri of the temporary file, null if failed.
	 */

	public Uri getCropImageCaptureUri() {		
		// Unlike the capture Uri this is not cached, so each call rebuilds the File and the Uri.
		boolean crop = true;
		File f = getTempFile(crop);					
		return	f != null ? Uri.fromFile(f) : null;
	}


	/**
	 * Check if external storage is mounted.
	 * 
	 * @return True if mounted.
	 */
	private boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts; a read-only mount gives false, so no temp file is
		// offered.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public void clearResources() {
		// getImageCaptureUri may create the temp file only to delete it here; the cache is cleared
		// even when storage was absent, so the next request builds a fresh Uri.
		Uri imgUri = getImageCaptureUri();
		if (imgUri != null && imgUri.getPath() != null) {
			File f = new File(getImageCaptureUri().getPath());
			if (f != null && f.exists()) {
				f.delete();
			}
		}
		setImageCaptureUri(null);
	}
	
	public void clearCropResources() {
		// Builds the crop Uri anew, which can create the file first, then deletes it; nothing is
		// reset because the crop Uri is never cached.
		Uri imgUri = getCropImageCaptureUri();
		if (imgUri != null && imgUri.getPath() != null) {
			File f = new File(getCropImageCaptureUri().getPath());
			if (f != null && f.exists()) {
				f.delete();
			}
		}
	}
	
	public Bitmap getSmallerImage(int imgSize)
	{
		// Uses the cached capture Uri, creating it if needed.
		return getSmallerImage(getImageCaptureUri(),imgSize);
	}

	private Bitmap getSmallerImage(Uri uri, int requiredSize) {
		Bitmap resultScaledBitmap = null;
		int scale = 1;	
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the header to learn outWidth and outHeight without
			// allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(Utils.getContext().getContentResolver().openInputStream(uri), null, o);
						
			// The new size we want to scale to
			int REQUIRED_SIZE = requiredSize;
			int w = o.outWidth;
			int h = o.outHeight;			
			// The longer side sets the factor by integer division: a 1600x1200 image with
			// requiredSize 400 gives scale 4, so the second decode yields about 400x300. A
			// requiredSize of 0 throws ArithmeticException, which the catch turns into null.
			if (w > h) {
				scale = w / REQUIRED_SIZE;
			} else {
				scale = h / REQUIRED_SIZE;
			}
			
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// The stream is opened again because the first decode consumed it; any exception falls
			// to the catch and returns null.
			resultScaledBitmap = BitmapFactory.decodeStream(Utils.getContext().getContentResolver().openInputStream(uri), null, o2);				
			
		} catch (Exception e) {
			Log.e("ImageController","getSmallerImage2 could not get smaller image from " + (uri != null ? uri.getPath() : null) + " error message:" + e.getMessage());
			resultScaledBitmap = null;
		}
		
		return resultScaledBitmap;
	}

	@Override
	public Bitmap cropToCircle(Bitmap b) {
	    Bitmap outputBitmap = null;
        try {
            if (b == null)
                throw new IllegalArgumentException("Got null bitmap");

            int bWidth = b.getWidth();
            int bHeight = b.getHeight();

            // The circle's diameter is the shorter side, centred in a full-size output: a 200x100
            // bitmap gets a radius-50 circle at (100,50) with transparent areas outside it.
            int canvasSize = (bHeight > bWidth) ? bWidth : bHeight;

            outputBitmap = Bitmap.createBitmap( bWidth, bHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);

            final int color = Color.WHITE;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bWidth, bHeight);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);

            canvas.drawCircle(bWidth / 2, bHeight / 2, canvasSize / 2, paint);

            // SRC_IN keeps source pixels only where the white circle was drawn, so everything
            // outside the circle stays transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(b, rect, rect, paint);
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception, including the one thrown for null input, the input bitmap is
            // returned as is.
            outputBitmap = b;
        }

	    return outputBitmap;
	}
	
	public
	Bitmap getTransparentCircle(float circleSize, Resources.Theme theme) {
	    Bitmap retBitmap = null;
	    try {
            Resources res = Utils.getResources();
            // Produces a square of side circleSize filled with the background color, with a circle
            // of the same diameter cleared out; size 100 gives radius 50 centred at (50,50).
            float radius = circleSize / 2;

            int backgroundColor = getThemeBackgroundColor(theme, Color.WHITE);
                		
            // The cast truncates the size, while the radius keeps its fraction.
            Bitmap bitmap = Bitmap.createBitmap((int)circleSize, (int)circleSize, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(backgroundColor);
            
            Canvas canvas = new Canvas(bitmap);
    		canvas.drawARGB(0, 0, 0, 0);
    		
    		final Paint transparentPaint = new Paint();
    		transparentPaint.setColor(res.getColor(android.R.color.transparent));    
    		transparentPaint.setAntiAlias(true);
    		transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));    		
    		canvas.drawCircle(radius, radius, radius, transparentPaint);
    		
    		// Any exception above leaves the result null.
    		retBitmap = bitmap;
	    } catch (Exception e) {
	    }
		return retBitmap;
	}	

	private 
	int getThemeBackgroundColor(Resources.Theme theme, int defaultColor) {
	    // A null theme skips resolution and returns the default.
	    if (theme == null)
	        return defaultColor;

        int color = defaultColor;

        TypedValue tVal = new TypedValue();
        // With resolveRefs true, a literal color arrives in data while a drawable arrives as a
        // resourceId.
        theme.resolveAttribute(android.R.attr.windowBackground, tVal, true);

        // The type range check detects an inline color, which is returned directly as its ARGB
        // int.
        if (tVal.type >= TypedValue.TYPE_FIRST_COLOR_INT && tVal.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tVal.data;
        } else {
            // not a literal color, try to get from resource
            try {
                // If the drawable cannot be loaded or read, the catch falls through to the default
                // color.
                Drawable d = Utils.getResources().getDrawable(tVal.resourceId);
                return getColorFromDrawable(d, defaultColor);
            } catch (Exception e) {
            }
        }
        return color;
    }

	@SuppressLint("NewApi")
    private int getColorFromDrawable(Drawable d, int defaultColor) {
	    int color = defaultColor;
        if (d instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable)d;
            // ColorDrawable.getColor exists only from API 11; otherwise the drawable is painted
            // into a 1x1 bitmap and that pixel is read.
            if (Utils.isCompatible(11)) {
                color = colorDrawable.getColor();
            }
            else {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                colorDrawable.setBounds(0, 0, 1, 1);
                colorDrawable.draw(canvas);
                color = bitmap.getPixel(0, 0);
                bitmap.recycle();
            }
        }
        else if (d instanceof StateListDrawable) {
            StateListDrawable sld = (StateListDrawable)d;
            // A state list recurses into the drawable it currently shows.
            color = getColorFromDrawable(sld.getCurrent(), defaultColor);
        }
        else if (d instanceof BitmapDrawable) {
            // A bitmap background is represented by its top-left pixel; other drawable types keep
            // the default.
            color = ((BitmapDrawable)d).getBitmap().getPixel(0, 0);
        }
        return color;
    }
}
