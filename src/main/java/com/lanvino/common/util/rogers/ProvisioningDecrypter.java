package com.lanvino.common.util.rogers;

import android.util.Base64;

import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ProvisioningDecrypter
{
    private static boolean isEncrypted(String responseXml)
    {
        return !(responseXml.startsWith("<cpc_mobile") || responseXml.startsWith("<?xml version="));
    }

    public static String decrypt(String base64EncodedXml, String provUsername)
    {
        String key;
        String result = base64EncodedXml;

        if (isEncrypted(base64EncodedXml))
        {
            key = provUsername + "PROVISIONING_KEY_SALT";
            result = "";
            try
            {
                byte[] hashedKey = LicenseUtil.digestMessage(key.getBytes());
                byte[] hashed16 = new byte[16];

                System.arraycopy(hashedKey, 0, hashed16, 0, 16);

                Cipher c = Cipher.getInstance("AES");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hashed16, "AES"));
                byte[] decrypted = c.doFinal(Base64.decode(base64EncodedXml, Base64.DEFAULT));
                result = new String(decrypted, "UTF-8");
            } catch (Exception e)
            {
                Log.e("ProvisioningDecrypter", "Exception decrypting provisioning response: ", e);
            }
        }
        return result;
    }
}
