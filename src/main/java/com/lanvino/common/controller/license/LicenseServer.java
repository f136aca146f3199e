/*
 * Sends a serialized license request as an XML POST over a shared, pooled HTTP client and turns
 * the reply into a LicenseResponse instead of throwing. The static block builds the connection
 * parameters and a thread-safe connection manager once per class load, and every validateLicense
 * call reuses them. A 200 body is parsed into a ClientLicense and a 400 body into an Error.
 * Timeouts, I/O failures and other exceptions are reported through EInternalStatus.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.Error;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LicenseServer
{
	/**
	 * Internal status codes are numbered 2000 to 2007, outside the range of HTTP status codes, and
	 * are stored in the same LicenseResponse as the HTTP code.
	 */
	public static enum EInternalStatus
	{
		eInternalOk                          (2000, "Internal OK"),
		eExceptionEncountered                (2001, "Exception encountered"),
		eTimeoutOccured                      (2002, "Timeout occured"),
		eCertificationPathValidationFailed   (2003, "Certification path validation failed"),
		eReferenceValidationFailed           (2004, "Reference validation failed"),
		eSignatureValidationFailed           (2005, "Signature validation failed"),
		
		/**
		 * Has an empty description, so any text shown for this status must come from elsewhere.
		 */
		eNullResponse                        (2006, ""),
		/**
		 * This description is looked up once, when the enum class initializes, not each time it is
		 * read.
		 */
		eDeviceIdIsEmpty                     (2007, Utils.getResourceString("tDeviceIdEmpty"));

		private final int mStatusCode;
		private final String mStatusCodeDescription;
		private final int mStrResId;
		
		
		EInternalStatus(int statusCode, String statusCodeDescription)
		{
			mStatusCode = statusCode;
			mStatusCodeDescription = statusCodeDescription;
			mStrResId = 0;
		}

		public String getStatusCodeDescription()
		{
			return mStatusCodeDescription;
		}
	}

	public static String rootCaCertString =
		"MIIG0zCCBLugAwIBAgIJAPFn9ecuOuXSMA0GCSqGSIb3DQEBBAUAMIGhMQswCQYDVQQGEwJDQTEZMBcGA1UECBMQQnJpdGlzaCBDb2x1bWJpYTESMBAGA1UEBxMJVmFuY291dmVyMSAwHgYDVQQKExdDb3VudGVyUGF0aCBDb3Jwb3JhdGlvbjEZMBcGA1UECxMQQ3VzdG9tZXIgU3VwcG9ydDEmMCQGCSqGSIb3DQEJARYXc3VwcG9ydEBjb3VudGVycGF0aC5jb20wHhcNMDkwNTA4MjIyOTIzWhcNMTkwNTA2MjIyOTIzWjCBoTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExEjAQBgNVBAcTCVZhbmNvdXZlcjEgMB4GA1UEChMXQ291bnRlclBhdGggQ29ycG9yYXRpb24xGTAXBgNVBAsTEEN1c3RvbWVyIFN1cHBvcnQxJjAkBgkqhkiG9w0BCQEWF3N1cHBvcnRAY291bnRlcnBhdGguY29tMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvFQGY56S28uO2jEd0zgab1TUiXHYRoEQ/UcUXhkrHCCF/MskwLGa3uAdf3OY8DnWusuTFOc7UBaVoXPscZoLAAXpmVsfg1jJG0XrCDv299GF3m7wUiaMNi7rS11g5+Hv2D40RdPw3Xr8jCT2kF8xpOoHMp4iVfSltDxJRO8rfNg1QtIyF4yKOtTuwDmg4olMFN2RsNd6jz+GnsrfWXI9/FoD1rHXoojf5yG+daPtDU1bkjRPUuZwcXJsDJqbPtRrICKv5cqnlbNQOaeFSsJBRCO2YKqG3+rG60nRwCrsFpDHD2AzJ0UyNLnw/kJ5HoO/TTf4lWTp/n0DUehkAcG07Bweds7mtLP8o+NoxZmA8mQ+K3MAW4yaEjuCsELrpjXsMrsolVeYkHtyBO6nW08g3eWu3aEh++I7f9UvhhyIhYmAJk4RVrxSFjyqWA3uNcYNOzSrkKc6nke55tslFE4frxvwNXQvqg9gAa7emr+ocIpWpisSlyIG26nQhU877IrCdrZZO6eXraJtuu4ZZVMBUpjjoTHj1VGiOe8n/yjGvmQ5cFvlLYX0hvSFzL5RyHP1tYlcVppeFMTs3+Ds1FSkQMszWiR2TllFo9jyNgrUy3nXsfgSFuwTKIirIZixXVTIYVZ4r6I/6kaG9VjcCBaVdao3Q4qcxNgNGXP5UPyRJbUCAwEAAaOCAQowggEGMB0GA1UdDgQWBBSxnQ/Dbq2d2kf9MKfmlLzgzD6XQjCB1gYDVR0jBIHOMIHLgBSxnQ/Dbq2d2kf9MKfmlLzgzD6XQqGBp6SBpDCBoTELMAkGA1UEBhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExEjAQBgNVBAcTCVZhbmNvdXZlcjEgMB4GA1UEChMXQ291bnRlclBhdGggQ29ycG9yYXRpb24xGTAXBgNVBAsTEEN1c3RvbWVyIFN1cHBvcnQxJjAkBgkqhkiG9w0BCQEWF3N1cHBvcnRAY291bnRlcnBhdGguY29tggkA8Wf15y465dIwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQQFAAOCAgEAXehwaWLKhauxASGoG90XikZZJPwrgBcY6bILuYqnZnfuGK/cVg1E+iSdFVHlT4ykQC+gGfsJi8AXX69kzBpKrXljVKv/rtOyYDLXeIKQ82UHUF8zaVoxDumqalx17jIo2OB1J1sJUUP+cCONj5VixBYihdlmhHtm9/st9hqhOtACSC/p7zNmX7vx/L52I8JDn88K8a+6BRQIbaiDm4z67kVuXi4+kolyR3Fi5ixtuf6QPoxuxMjkwsZ5nMFGT/wSCLtNLT1PcIgXdcOkXreWbsv/dn8ldipRTO/V/BtuOMUzRJ9S+yWyjwyCTrDi6G9uw8ngODEmdqYoWXscIAU/KGRTttt1KOXbf+u8iKyGqCduAeNACUWyPECpRP1xPGVU5iW7GjczLiyGfNkd96pslqUlGek6MVar8A7EYT5/DmhlH320TbNpyrsDsDRdRJbR5Jbfok4z+MEjAwNWAA7uNJ4wKTeh4lhVUSC5nnuP+g0fTVPUFuC0RgvCmKJzz5wJ/z1XyBS3cUbmvmebJgUsJkVbDsrJdy1szz7qs2dhL4xOtPkKvH5hIWtCMONKJXaCUTsTJFNzIWSqh7gE9fFClTP3t4u9lAtFZlGatOKoKtnqMNPwXfDIRZtNhCKdYT1bmUoqfzJpVrYpghk8b/yVtAc8OGRTcq0Y5hk2XHA5QTU=";

	/**
	 * Appended after every line read from the body, so lines are rejoined with the platform
	 * separator and the body ends with one.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator"); 
	
	/**
	 * Built once in the static block and shared by all calls, so connections are pooled across
	 * validations.
	 */
	private static ThreadSafeClientConnManager manager = null;
	private static HttpParams params = null;

	static 
	{
		params = new BasicHttpParams();
		// Both timeouts are 30000 ms. A read that waits longer throws SocketTimeoutException,
		// which the calls below map to eTimeoutOccured.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Registers plain HTTP on port 80 and HTTPS on port 443 through EasySSLSocketFactory.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));

		// A thread-safe manager lets validations running on several background tasks share the one
		// pool.
		manager = new ThreadSafeClientConnManager(params, schemeRegistry);
	}
	

	/**
	 * Always returns a response carrying the given license type, and reports failures through its
	 * status fields instead of throwing. Its outcome is an HTTP code with a license or error, or
	 * an internal status such as eTimeoutOccured, eNullResponse or eExceptionEncountered.
	 */
	public static LicenseResponse validateLicense(ELicenseType licenseType, LicenseRequest licenseRequest, String licServerUrl)
	{
		LicenseResponse licenseResponse = new LicenseResponse();
		licenseResponse.setLicenseType(licenseType);
		try
		{
			// Serialization happens inside the outer try, so a serialization failure also ends as
			// eExceptionEncountered.
			final String licenseRequestStr = LicenseParser.serializeRequest(licenseRequest);
			// A new client wrapper is created on each call, but it uses the shared manager and
			// params.
			HttpClient httpClient = new DefaultHttpClient(manager, params);
			
			String licenseServerUrl = licServerUrl;
			HttpPost licencePost = new HttpPost(licenseServerUrl);

			// The body is encoded as UTF-8 and the request is labelled application/xml.
			StringEntity strEnt = new StringEntity(licenseRequestStr, "UTF-8");
			licencePost.setEntity(strEnt);
			licencePost.setHeader("Content-Type", "application/xml");
			
			HttpResponse response = null;
			// Allows at most one retry, and only after a non-timeout I/O failure.
			boolean retry = false;
			try{
				response = httpClient.execute(licencePost);
			  } catch(SocketTimeoutException ste){
				 // A timeout on the first attempt returns at once, with no retry.
				 licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eTimeoutOccured);
				return licenseResponse;
			} catch (IOException e) {
				// Any other IOException, including a failed connect, leads to the single retry
				// below.
				retry = true;
					Log.e("LicenseServerBria", e.toString());
			}
			// A pooled connection may have gone stale; drop expired ones and try once more
			if(retry) {
				try{
					Log.d("LicenseServerBria", "Closing expired connections");
					httpClient.getConnectionManager().closeExpiredConnections();
					// An IOException on this second attempt is not caught here; the outer catch
					// turns it into eExceptionEncountered.
					response = httpClient.execute(licencePost);
					} catch(SocketTimeoutException ste){
						// A timeout on the retry is reported the same way as on the first attempt.
						licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eTimeoutOccured);
						return licenseResponse;
					}
			}
			
			
			
			// Without a response no status code is recorded, so the HTTP code stays 0.
			if(response == null)
				licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eNullResponse);
			else
			{
				// The code is recorded for every reply, including codes that are neither 200 nor
				// 400.
				final int statusCode = response.getStatusLine().getStatusCode();
				licenseResponse.setHttpResponseCode(statusCode);
				
				// The body is decoded with the platform default charset, because the
				// InputStreamReader is given none.
				final StringBuffer sb = new StringBuffer("");
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line = "";
					// readLine strips line endings, so a body "a\r\nb" is rebuilt as "a",
					// separator, "b", separator.
					while ((line = in.readLine()) != null)
						sb.append(line + LINE_SEPARATOR);
					
					in.close();
				}
				catch (IOException e)
				{
					// The reader is closed on a read failure; an IOException thrown by that close
					// reaches the outer catch and gives the same status.
					if(in != null)
						in.close();
					
					Log.e("LicenseServerBria", e.getMessage());
					licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eExceptionEncountered);
					return licenseResponse;
				}
				
				final String responseBody = sb.toString();

				// Only 200 and 400 are parsed. For any other code both the license and the error
				// stay null while the status remains eInternalOk, so callers must also check the
				// HTTP code.
				if(statusCode == 200)
				{
					ClientLicense clientLicense = LicenseParser.parseResponse(responseBody);
					licenseResponse.setClientLicense(clientLicense);
				}
				else if(statusCode == 400)
				{
					Error error = LicenseParser.parseResponseError(responseBody);
					licenseResponse.setError(error);
				}
			}
		}
		catch(Exception e)
		{
			// This catch-all also covers parse failures and errors raised on the retry, and maps
			// them all to eExceptionEncountered.
			Log.e("LicenseServerBria", e.getMessage());
			e.printStackTrace();
			licenseResponse = licenseResponse.setInternalStatus(EInternalStatus.eExceptionEncountered);
		}
		
		return licenseResponse;
	}

}
