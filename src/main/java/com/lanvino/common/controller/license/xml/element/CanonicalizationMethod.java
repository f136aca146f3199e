/*
 * Holds one algorithm string for a canonicalization step, set through a setter that returns the
 * same object so calls can be chained.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class CanonicalizationMethod implements Serializable {
    private static final long serialVersionUID = -1225244817818518909L;

    private String _algorithm;

    public CanonicalizationMethod setAlgorithm(String vAlgorithm) {
        _algorithm = vAlgorithm;
        return this;
    }
}
