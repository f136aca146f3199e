/*
 * Groups a KeyInfo, a signature value string and a SignedInfo into one object, each attached by a
 * setter that returns this. ClientLicense holds one through setSignature.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Signature implements Serializable {
    private static final long serialVersionUID = -5620632376059539877L;
    
    private KeyInfo _keyInfo;
    private String _signatureValue;
    private SignedInfo _signedInfo;

    public Signature setKeyInfo(KeyInfo vKeyInfo) {
        _keyInfo = vKeyInfo;
        return this;
    }

    public Signature setSignatureValue(String vSignatureValue) {
        _signatureValue = vSignatureValue;
        return this;
    }

    public Signature setSignedInfo(SignedInfo vSignedInfo) {
        _signedInfo = vSignedInfo;
        return this;
    }
}
