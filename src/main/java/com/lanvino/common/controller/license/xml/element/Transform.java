/*
 * Holds one transform algorithm string, set through a setter that returns the object for chaining.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Transform implements Serializable {
    private static final long serialVersionUID = 843419054013284586L;
    
    private String _algorithm;

    public Transform setAlgorithm(String vAlgorithm) {
        _algorithm = vAlgorithm;
        return this;
    }
}
