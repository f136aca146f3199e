/*
 * The constructor builds the default trust manager factory over the key store and keeps its first
 * X509 trust manager; the three interface methods forward to it unchanged, so any
 * CertificateException reaches the caller as is.
 */
package com.lanvino.common.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks server certificates against the given key store, or against the system's trusted
 * certificates when the key store is null. Every check is done by the standard trust manager.
 */
public class CustomX509TrustManager implements X509TrustManager {

	/**
	 * Assigned only in the constructor and never null once construction succeeds, so the checks
	 * below need no null test.
	 */
	private X509TrustManager mStandardTrustManager;

	public CustomX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		// Picks the first X509 manager in the factory's order; the break stops a later one from
		// replacing it.
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				mStandardTrustManager = (X509TrustManager) tm;
				break;
			}
		}
		// Construction fails here rather than leaving a null delegate.
		if (mStandardTrustManager == null)
			throw new NoSuchAlgorithmException("no X509 trust manager found");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mStandardTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mStandardTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mStandardTrustManager.getAcceptedIssuers();
	}
}
