/*
 * Combines a canonicalization method, one reference and a signature method, each attached by
 * reference through chainable setters, and is itself attached to a Signature.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class SignedInfo implements Serializable {
    private static final long serialVersionUID = 7988623509468462768L;
    
    private CanonicalizationMethod _canonicalizationMethod;
    /**
     * Only one Reference is held, so calling setReference again replaces the earlier one.
     */
    private Reference _reference;
    private SignatureMethod _signatureMethod;

    public SignedInfo setCanonicalizationMethod(CanonicalizationMethod vCanonicalizationMethod) {
        _canonicalizationMethod = vCanonicalizationMethod;
        return this;
    }

    public SignedInfo setReference(Reference vReference) {
        _reference = vReference;
        return this;
    }

    public SignedInfo setSignatureMethod(SignatureMethod vSignatureMethod) {
        _signatureMethod = vSignatureMethod;
        return this;
    }
}
