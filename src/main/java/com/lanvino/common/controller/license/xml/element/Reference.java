/*
 * Ties a URI to a digest method, digest value and Transforms object. Every setter returns this, so
 * a Reference is built by chaining and then passed to SignedInfo.setReference.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Reference implements Serializable {
    private static final long serialVersionUID = -5929214241395548382L;

    private String _URI;

    private DigestMethod _digestMethod;

    private String _digestValue;

    private Transforms _transforms;

    public Reference setDigestMethod(DigestMethod vDigestMethod) {
        _digestMethod = vDigestMethod;
        return this;
    }

    public Reference setDigestValue(String vDigestValue) {
        _digestValue = vDigestValue;
        return this;
    }

    public Reference setTransforms(Transforms vTransforms) {
        _transforms = vTransforms;
        return this;
    }

    public Reference setURI(String vURI) {
        _URI = vURI;
        return this;
    }
}
