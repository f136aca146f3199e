package com.lanvino.common.util.https;

import com.lanvino.common.controller.license.EasySSLSocketFactory;
import com.lanvino.common.util.CustomX509TrustManager;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BriaSslCertValidationManager {
    private static String          HTTPS_PREFIX         = "https";
    private static SSLSocketFactory ignoreSSLSocketFactory = null;
    private static SSLSocketFactory customSSLSocketFactory = null;
    private static boolean          ignoreTlsCertVerify    = false;
    private static boolean          ignoreSopiCertVerify   = false;
    private static boolean          ignoreWamCertVerify    = false;
    private static boolean          ignoreHttpsCert        = false;

    static {

        EasySSLSocketFactory easySSLSocketFactory = new EasySSLSocketFactory();

        try {
            SSLContext sslContext = easySSLSocketFactory.getSSLContext();
            ignoreSSLSocketFactory = sslContext.getSocketFactory();
        } catch (IOException e) {
            Log.e("BriaSslCertValidationManager", "" + e);
        }

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            X509TrustManager tm = new CustomX509TrustManager(null);
            sc.init(null, new TrustManager[] { tm}, new SecureRandom());
            customSSLSocketFactory = sc.getSocketFactory();
        } catch (KeyManagementException e) {
            Log.e("BriaSslCertValidationManager", "" + e);
        } catch (KeyStoreException e) {
            Log.e("BriaSslCertValidationManager", "" + e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("BriaSslCertValidationManager", "" + e);
        }

    }

    public static void setGeneralCertValidation(HttpURLConnection httpUrlConnection) {
        setCertValidation(httpUrlConnection, ignoreTlsCertVerify);
    }

    public static void setSopiCertValidation(HttpURLConnection httpUrlConnection) {
        setCertValidation(httpUrlConnection, ignoreSopiCertVerify);
    }

    public static void setVerifyHttpsCert(HttpURLConnection httpUrlConnection) {
        setCertValidation(httpUrlConnection, ignoreHttpsCert);
    }

    public static void setIgnoreTlsCertVerify(boolean ignoreTlsCertVerify) {
        BriaSslCertValidationManager.ignoreTlsCertVerify = ignoreTlsCertVerify;
    }

    public static void setIgnoreSopiCertVerify(boolean ignoreSopiCertVerify) {
        BriaSslCertValidationManager.ignoreSopiCertVerify = ignoreSopiCertVerify;
    }

    public static void setIgnoreWamCertVerify(boolean ignoreWamCertVerify) {
        BriaSslCertValidationManager.ignoreWamCertVerify = ignoreWamCertVerify;
    }

    public static void setIgnoreHttpsCert(boolean ignoreHttpsCert) {
        BriaSslCertValidationManager.ignoreHttpsCert = ignoreHttpsCert;
    }

    private static void setCertValidation(HttpURLConnection httpUrlConnection, boolean ignoreCertVerify) {
        if (httpUrlConnection.getURL().getProtocol().toLowerCase().equals(HTTPS_PREFIX)) {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection)httpUrlConnection;

            if (ignoreCertVerify) {
                httpsUrlConnection.setSSLSocketFactory(ignoreSSLSocketFactory);
                httpsUrlConnection.setHostnameVerifier(HostnameNoVerifier.getInstance());
            } else {
                httpsUrlConnection.setSSLSocketFactory(customSSLSocketFactory);
            }
        }
    }
}
