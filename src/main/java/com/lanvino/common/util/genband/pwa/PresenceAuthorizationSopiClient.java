/*
 * Sends presence-authorization SOAP 1.1 requests that add a user, identified by a URI, to one of
 * three lists: authorized, banned or polite-blocked. Each public method builds the same pieces in
 * the same order. It puts the URI in a PresenceAuthorizationUserDO, wraps that object in a named
 * PropertyInfo, adds it to a request object whose namespace is the server string, and registers a
 * class mapping on the envelope. It then passes everything to SopiClient.call. The three methods
 * differ only in the operation name. Failures are translated into GenbandException in the same way
 * as in the click-to-call client.
 */
package com.lanvino.common.util.genband.pwa;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class PresenceAuthorizationSopiClient
{
    /**
     * This element name serves both as the request property name and as the key of the envelope's
     * class mapping.
     */
    private static String PRESENCE_AUTHORIZATION_USER_DO = "PresenceAuthorizationUserDO";
    
    /**
     * Each operation name is used twice: once as the method name of the SoapObject and once as the
     * method argument to SopiClient.call.
     */
    private static String ADD_AUTHORIZED_USER_REQUEST = "addAuthorizedUser";
    private static String ADD_BANNED_USER_REQUEST = "addBannedUser";
    private static String ADD_POLITE_BLOCKED_USER_REQUEST = "addPoliteBlockedUser";
    
    /**
     * This is appended to the server string to build the two endpoint arguments of every call.
     */
    private static String PRESENCE_AUTHORIZATION_USER_SERVICE = "PresenceAuthorizationUserService";
    
    private static final String TAG = "PresenceAuthorizationSopiClient";
    
    public static void addAuthorizedUserRequest(String userName, String password, String server, String mUri,
            String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {

        PresenceAuthorizationUserDO presenceAuthorizationUserDO = new PresenceAuthorizationUserDO();
        // Only index 0 of the user object is set, and it gets mUri. What that index holds is
        // defined by PresenceAuthorizationUserDO.
        presenceAuthorizationUserDO.setProperty(0, mUri);

        PropertyInfo newPresenceAuthorizationUserDOPropertyInfo = new PropertyInfo();
        newPresenceAuthorizationUserDOPropertyInfo.setName(PRESENCE_AUTHORIZATION_USER_DO);
        newPresenceAuthorizationUserDOPropertyInfo.setValue(presenceAuthorizationUserDO);
        // The class literal is used here, while the mapping below calls getClass() on a fresh
        // instance. Both name the same class.
        newPresenceAuthorizationUserDOPropertyInfo.setType(PresenceAuthorizationUserDO.class);

        SoapObject request = new SoapObject(server, ADD_AUTHORIZED_USER_REQUEST);
        request.addProperty(newPresenceAuthorizationUserDOPropertyInfo);

        SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        Envelope.setOutputSoapObject(request);
        Envelope.addMapping(server, PRESENCE_AUTHORIZATION_USER_DO, new PresenceAuthorizationUserDO().getClass());

        try {
            // The server string is passed as the namespace argument, and again with the service
            // name appended as both endpoint arguments.
            SopiClient.call(Envelope, server, ADD_AUTHORIZED_USER_REQUEST, 
                    userName, 
                    password, 
                    server + PRESENCE_AUTHORIZATION_USER_SERVICE, 
                    server + PRESENCE_AUTHORIZATION_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
            // This debug line is written only when the call returns without throwing.
            Log.d(TAG, "Request finished.");
        } catch (SocketTimeoutException e){
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception e) {
            // Only the message text of the caught exception is carried into the GenbandException,
            // not the exception itself.
            throw new GenbandException(e.getMessage());
        }
    }

    /**
     * This method matches addAuthorizedUserRequest step for step, except that the request and the
     * call use the addBannedUser operation. Any change to the shared steps has to be made in all
     * three methods.
     */
    public static void addBannedUserRequest(String userName, String password, String server, String mUri,
            String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
        

        PresenceAuthorizationUserDO presenceAuthorizationUserDO = new PresenceAuthorizationUserDO();
        presenceAuthorizationUserDO.setProperty(0, mUri);

        PropertyInfo newPresenceAuthorizationUserDOPropertyInfo = new PropertyInfo();
        newPresenceAuthorizationUserDOPropertyInfo.setName(PRESENCE_AUTHORIZATION_USER_DO);
        newPresenceAuthorizationUserDOPropertyInfo.setValue(presenceAuthorizationUserDO);
        newPresenceAuthorizationUserDOPropertyInfo.setType(PresenceAuthorizationUserDO.class);

        SoapObject Request = new SoapObject(server, ADD_BANNED_USER_REQUEST);
        Request.addProperty(newPresenceAuthorizationUserDOPropertyInfo);

        SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        Envelope.setOutputSoapObject(Request);
        Envelope.addMapping(server, PRESENCE_AUTHORIZATION_USER_DO, new PresenceAuthorizationUserDO().getClass());

        try {
            SopiClient.call(Envelope, server, ADD_BANNED_USER_REQUEST, 
                    userName, 
                    password, 
                    server + PRESENCE_AUTHORIZATION_USER_SERVICE, 
                    server + PRESENCE_AUTHORIZATION_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
            // This is reached only on a normal return, so the log shows completed banned-user
            // requests.
            Log.d(TAG, "Request finished.");
        } catch (SocketTimeoutException e){
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception e) {
            throw new GenbandException(e.getMessage());
        }  
    }

    /**
     * This method matches the other two, except that it uses the addPoliteBlockedUser operation.
     */
    public static void addPoliteBlockedUserRequest(String userName, String password, String server,String mUri,
            String httpUserAgent, boolean ignoreSopiCertVerify) throws GenbandException {
        
        
        PresenceAuthorizationUserDO presenceAuthorizationUserDO = new PresenceAuthorizationUserDO();
        presenceAuthorizationUserDO.setProperty(0, mUri);

        PropertyInfo newPresenceAuthorizationUserDOPropertyInfo = new PropertyInfo();
        newPresenceAuthorizationUserDOPropertyInfo.setName(PRESENCE_AUTHORIZATION_USER_DO);
        newPresenceAuthorizationUserDOPropertyInfo.setValue(presenceAuthorizationUserDO);
        newPresenceAuthorizationUserDOPropertyInfo.setType(PresenceAuthorizationUserDO.class);

        SoapObject Request = new SoapObject(server, ADD_POLITE_BLOCKED_USER_REQUEST);
        Request.addProperty(newPresenceAuthorizationUserDOPropertyInfo);

        SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        Envelope.setOutputSoapObject(Request);
        Envelope.addMapping(server, PRESENCE_AUTHORIZATION_USER_DO, new PresenceAuthorizationUserDO().getClass());

        try {
            SopiClient.call(Envelope, server, ADD_POLITE_BLOCKED_USER_REQUEST, 
                    userName, 
                    password, 
                    server + PRESENCE_AUTHORIZATION_USER_SERVICE, 
                    server + PRESENCE_AUTHORIZATION_USER_SERVICE, httpUserAgent, ignoreSopiCertVerify);
            Log.d(TAG, "Request finished.");
        } catch (SocketTimeoutException e){
            // A timeout is reported with the localized text, not the socket exception's own
            // message.
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception e) {
            throw new GenbandException(e.getMessage());
        }    
    }

}
