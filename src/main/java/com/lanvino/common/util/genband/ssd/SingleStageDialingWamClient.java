/*
 * Requests an IMRN over REST. placeCall builds a JSON imrnRequest and PUTs it through WamClient to
 * a per-user URL, along with an encoded userName:password string. It then fills the ImrnResponseDO
 * that the caller supplied. Parsing runs before status handling, so both status codes are stored
 * before processResponse maps known HTTP error codes to localized GenbandExceptions. A normal
 * return means the HTTP status was not one of the mapped error codes. The results reach the caller
 * only through the ImrnResponseDO argument.
 */
package com.lanvino.common.util.genband.ssd;

import com.lanvino.common.util.Base64;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.WamClient;
import com.lanvino.common.util.genband.WamResponseDO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleStageDialingWamClient {

    public static void placeCall(String userName, String password, String serverUrl,
            String realm, String sourceAddress,
            String destinationAddress, String httpUserAgent, boolean ignoreWamCertVerify, ImrnResponseDO imrnResponseDO) throws GenbandException {
        String jsonString = writeJsonImrnRequest(realm, sourceAddress, destinationAddress);

        String urlString;
        try {
            // Only the user name is URL-encoded. For example, "user@domain" gives
            // ".../rest/version/1/user/user%40domain/imrn".
            urlString = serverUrl + "/rest/version/1/user/" + URLEncoder.encode(userName, "UTF-8") + "/"
                    + "imrn";
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch should not occur in
            // practice.
            throw new GenbandException(e.getMessage());
        }

        String authorizationString = getEncodedAuthorizationString(userName, password);
        WamResponseDO wamResponseDO = WamClient.put(jsonString, urlString, serverUrl, authorizationString, httpUserAgent, ignoreWamCertVerify);
        parseImrnResponse(wamResponseDO, imrnResponseDO);
        processResponse(wamResponseDO, imrnResponseDO);
    }
    
	private static String getEncodedAuthorizationString(String userName, String password) {
	    // getBytes() uses the platform default charset, so the encoded bytes of non-ASCII
	    // credentials depend on the platform.
	    return Base64.encodeBytes((userName + ":" + password).getBytes());
	}
	
    // ================================================================================
    //  Json methods
    // ================================================================================

    private static String writeJsonImrnRequest(String realm, String sourceAddress, String destinationAddress) throws GenbandException {
        // This produces a single-key object of the form
        // {"imrnRequest":{"realm":..,"sourceAddress":..,"destinationAddress":..}}.
        JSONObject objectEnvelope = new JSONObject();
        try {
            JSONObject object = new JSONObject();
            objectEnvelope.put("imrnRequest", object);
            object.put("realm", realm);
            object.put("sourceAddress", sourceAddress);
            object.put("destinationAddress", destinationAddress);
        } catch (JSONException e) {
            throw new GenbandException(e.getMessage());
        }
        return objectEnvelope.toString();
    }

    private static void parseImrnResponse(WamResponseDO wamResponseDO, ImrnResponseDO imrnResponseDO) throws GenbandException {
        try {
            // If the body is not JSON, or lacks imrnResponse or an integer statusCode, the generic
            // failure text is thrown and processResponse never runs, even for an HTTP error
            // status. The HTTP status is stored only after the body parses.
            JSONObject jsonImrnResponseObject = new JSONObject(wamResponseDO.getBody());
            imrnResponseDO.setHttpStatusCode(wamResponseDO.getHttpStatusCode());

            JSONObject imrnParamsObject = jsonImrnResponseObject.getJSONObject("imrnResponse");
            imrnResponseDO.setStatusCode(imrnParamsObject.getInt("statusCode"));
            try { // imrn is optional in case of error response
                // When imrn is missing, the holder keeps whatever imrn value it already had.
                imrnResponseDO.setImrn(imrnParamsObject.getString("imrn"));
            } catch (JSONException e) {
            }
        } catch (JSONException e) {
            throw new GenbandException(Utils.getResourceString("tTheOperationCouldnotBeCompleted"));
        }
    }

    private static void processResponse(WamResponseDO wamResponseDO, ImrnResponseDO imrnResponseDO) throws GenbandException {
        // Any status outside the listed cases, including success codes, falls through and returns
        // normally.
        switch (wamResponseDO.getHttpStatusCode()) {
        case 400: // Errors - 5, 7, 8, 9, 27, 35, 37
            String logMessage = Utils.getResourceString("tBadRequest");
            // An unlisted application code keeps the generic bad-request text. For example, HTTP
            // 400 with statusCode 27 throws the tAuthorizationFailure text.
            switch (imrnResponseDO.getStatusCode()) {
            case 5 :
                logMessage = Utils.getResourceString("tInsufficientInfo");
                break;
            case 7 :
                logMessage = Utils.getResourceString("tMalformedClientId");
                break;
            case 8 :
                logMessage = Utils.getResourceString("tMalformedVersion");
                break;
            case 9 :
                logMessage = Utils.getResourceString("tDbException");
                break;
            case 27 :
                logMessage = Utils.getResourceString("tAuthorizationFailure");
                break;
            case 35 :
                logMessage = Utils.getResourceString("tServiceNotAuthorized");
                break;
            case 37 :
                logMessage = Utils.getResourceString("tInvalidParameterValue");
                break;
            }
            Log.w("SingleStageDialingWamClient", logMessage);
            // Every case ends by throwing, so no case falls into the next.
            throw new GenbandException(logMessage);

        case 401:
            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tDeviceAuthenticationIsNotSupported"));
            throw new GenbandException(Utils.getResourceString("tUnauthorized"));

        case 403:
            // This case logs at debug level, unlike the others, and the text it logs differs from
            // the exception text.
            Log.d("SingleStageDialingWamClient", Utils.getResourceString("tAuthenticationFailed"));
            throw new GenbandException(Utils.getResourceString("tUsernameOrPasswordIsIncorrect"));

        case 404:
            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tUriNotSyntacticallyValidRestApiRequest"));
            throw new GenbandException(Utils.getResourceString("tNotFound"));

        case 405:
            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tHttpMethodOtherThanPost"));
            throw new GenbandException(Utils.getResourceString("tMethodNotAllowed"));

        case 500:
            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tInternalServerError"));
            throw new GenbandException(Utils.getResourceString("tInternalServerError"));

        case 503:
            Log.w("SingleStageDialingWamClient", Utils.getResourceString("tComponentsWithinServerAreUnableToCommunicateCorrectly"));
            throw new GenbandException(Utils.getResourceString("tServiceUnavailable"));
        }
    }
    
}
