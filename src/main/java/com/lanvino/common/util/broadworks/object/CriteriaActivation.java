/*
 * Holds a criteria name, an active flag and a uri, which can be set only through the constructor
 * because the class has no setters. The no-argument form leaves both strings null and the flag
 * false. clone returns a new instance with the same three values.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class CriteriaActivation implements Serializable {
    private static final long serialVersionUID = 456194142183554757L;

    private String criteriaName;
    private boolean active;
    private String uri;


    public CriteriaActivation() {
    }

    public CriteriaActivation(String criteriaName, boolean active, String uri) {
        super();
        this.criteriaName = criteriaName;
        this.active = active;
        this.uri = uri;
    }

    public String getCriteriaName() {
        return criteriaName;
    }

    public boolean isActive() {
        return active;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "CriteriaActivation [criteriaName=" + criteriaName + ", active=" + active + ", uri=" + uri + "]";
    }

    @Override
    public CriteriaActivation clone() {
        return new CriteriaActivation(criteriaName, active, uri);
    }
}
