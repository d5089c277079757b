/*
 * Request body for a dialog, made of a scope ID and a list of sub-context beans. It has a private
 * constructor and no setters, so its values reach it through the @XmlElement field mappings;
 * getSubContexts returns the stored list itself.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class DialogRequestBean extends ValidatableBean {
    @XmlElement
    private long scopeID;
    @XmlElement
    private List<SubContextBean> subContexts;

    private DialogRequestBean() {
    }

    public long getScopeID() {
        return scopeID;
    }

    public List<SubContextBean> getSubContexts() {
        return subContexts;
    }
}
