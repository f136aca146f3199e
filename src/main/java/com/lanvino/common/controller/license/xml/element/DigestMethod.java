/*
 * Holds one digest algorithm string for Reference. Its setter returns the object itself, so it can
 * be created and set in one chained expression.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class DigestMethod implements Serializable {
    private static final long serialVersionUID = -697707992728103219L;
    
    private String _algorithm;

    public DigestMethod setAlgorithm(String vAlgorithm) {
        _algorithm = vAlgorithm;
        return this;
    }
}
