/*
 * Runs license validation off the UI thread. The worker passes the first params element to the
 * validator, and the result goes to the listener on the UI thread.
 */
package com.lanvino.common.controller.license;

import android.os.AsyncTask;

import com.lanvino.common.util.Log;

class LicenseHelper extends AsyncTask<LicenseRequestParams, Integer, LicenseResponse>
{
    private ILicenseValidator mLicenseValidator;
    private ILicenseValidatorListener mLicenseValidatorListener;
    
    public LicenseHelper(ILicenseValidator licenseValidator, ILicenseValidatorListener licenseValidatorListener)
    {
        mLicenseValidator = licenseValidator;
        mLicenseValidatorListener = licenseValidatorListener;
    }
    
    @Override
    protected LicenseResponse doInBackground(LicenseRequestParams... licenseRequestParamsArray)
    {
        // Only the first params element is used; any further elements passed to execute are
        // ignored.
        LicenseRequestParams licenseRequestParams = licenseRequestParamsArray[0];
        
        return mLicenseValidator.validateLicense(licenseRequestParams.mLicenseType, licenseRequestParams.mLicenseRequest, licenseRequestParams.mLicenseResponse, licenseRequestParams.mCpLicenseServerUrl);
    }

    @Override
    protected void onPostExecute(LicenseResponse licenseResponse)
    {
        if(licenseResponse == null)
            Log.e("lcn", "licenseResponse==null , request is probably cancelled");
        
        // The listener is called even when the response is null, so it must handle null.
        mLicenseValidatorListener.onLicenseValidationFinished(licenseResponse);
    }

    @Override
    protected void onCancelled()
    {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so the listener is not
        // notified.
        Log.d("lcn", "LicenseHelper::onCancelled() called, threadId=" + Thread.currentThread().getId());
    }
    
}
