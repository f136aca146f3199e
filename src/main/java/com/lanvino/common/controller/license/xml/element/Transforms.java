/*
 * Wraps a single Transform object; setting another replaces it, and the setter returns this for
 * chaining.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Transforms implements Serializable {
    private static final long serialVersionUID = 1375926250919612023L;
    
    private Transform _transform;

    public Transforms setTransform(Transform vTransform) {
        _transform = vTransform;
        return this;
    }
}
