package com.lanvino.common.util.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HostnameNoVerifier implements HostnameVerifier {
    private static HostnameNoVerifier instance = null;

    private HostnameNoVerifier() {
    }

    public static HostnameNoVerifier getInstance() {
        if (instance == null)
            instance = new HostnameNoVerifier();
        return instance;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
