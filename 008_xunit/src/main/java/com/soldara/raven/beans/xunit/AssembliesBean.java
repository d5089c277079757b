/*
 * Maps an XML document whose root is <assemblies> to a list of AssemblyBean, one item per repeated
 * <assembly> child, with JAXB reading the field directly; both Jackson annotations let JSON with
 * extra keys load without failing.
 */
package com.soldara.raven.beans.xunit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "assemblies")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class AssembliesBean {
    @XmlElement(name = "assembly")
    private List<AssemblyBean> assemblies;

    /**
     * Stores the caller's list itself, so later changes to that list show through getAssemblies.
     */
    public AssembliesBean(List<AssemblyBean> assemblies) {
        this.assemblies = assemblies;
    }

    /**
     * Starting with an empty list keeps getAssemblies non-null when the document has no <assembly>
     * children.
     */
    public AssembliesBean() {
        assemblies = new ArrayList<>();
    }

    public List<AssemblyBean> getAssemblies() {
        return assemblies;
    }

    public void setAssemblies(List<AssemblyBean> assemblies) {
        this.assemblies = assemblies;
    }
}
