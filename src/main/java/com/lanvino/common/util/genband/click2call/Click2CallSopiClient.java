/*
 * Sends one SOAP 1.1 click-to-call request. The two party values are wrapped in a
 * ClickToCallInputDO and attached as a named property of a request object whose namespace is the
 * server string. That request is handed to SopiClient.call with the credentials and with endpoint
 * arguments formed by appending the service name to the same server string. A socket timeout
 * becomes a GenbandException with a localized message, and any other failure becomes a
 * GenbandException carrying the original message.
 */
package com.lanvino.common.util.genband.click2call;

import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.SopiClient;

import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class Click2CallSopiClient
{
    private static String CLICKTOCALL_INPUT_DO = "ClickToCallInputDO";
    private static String SUBSCRIBER_CLICKTOCALL_METHOD = "subscriberClickToCall";
    private static String CLICKTOCALL_USER_SERVICE = "ClickToCallUserService";
    
    public static void placeCall(String userName, String password, String server, String ctcFromParty, String ctcToParty, 
            String httpUserAgent,
            boolean ignoreSopiCertVerify) throws GenbandException {
        
        ClickToCallInputDO newClickToCallInputDO = new ClickToCallInputDO();
        newClickToCallInputDO.setCtcFromParty(ctcFromParty);
        newClickToCallInputDO.setCtcToParty(ctcToParty);

        PropertyInfo newClickToCallInputDOPropertyInfo = new PropertyInfo();
        newClickToCallInputDOPropertyInfo.setName(CLICKTOCALL_INPUT_DO);
        newClickToCallInputDOPropertyInfo.setValue(newClickToCallInputDO);
        newClickToCallInputDOPropertyInfo.setType(newClickToCallInputDO.getClass());

        SoapObject Request = new SoapObject(server, SUBSCRIBER_CLICKTOCALL_METHOD);
        Request.addProperty(newClickToCallInputDOPropertyInfo);

        SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        Envelope.setOutputSoapObject(Request);
        // The mapping ties the element name and the server namespace to ClickToCallInputDO, so
        // ksoap2 handles the object through its KvmSerializable methods.
        Envelope.addMapping(server, CLICKTOCALL_INPUT_DO, new ClickToCallInputDO().getClass());

        try {
            SopiClient.call(Envelope, server, SUBSCRIBER_CLICKTOCALL_METHOD, 
                    userName, 
                    password, 
                    server + CLICKTOCALL_USER_SERVICE, 
                    server + CLICKTOCALL_USER_SERVICE,
                    httpUserAgent, ignoreSopiCertVerify);
        } catch (SocketTimeoutException e){
            // This catch must stay above the generic one, because Java rejects a subclass catch
            // placed after a catch of its superclass.
            throw new GenbandException(Utils.getResourceString("tSocketTimeout"));
        } catch (Exception e) {
            throw new GenbandException(e.getMessage());
        }

    }
}
