/*
 * Holds the saved definition of an entity's dynamic filter as two strings, filterValues and
 * basicJql. JAXB binds them as XML attributes of the same names straight from the fields, not
 * through the getters and setters.
 */
package com.soldara.raven.rest.internal.requirement.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * This class will hold the filter definition for the dynamic saved filter of the entity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class DynamicFilterPreferenceBean
{
    @XmlAttribute(name = "filterValues")
    private String filterValues;

    @XmlAttribute(name = "basicJql")
    private String basicJql;
    
    /**
     * Both values are stored exactly as given, with no checks, so either one may be null. The
     * setters below replace each value the same way.
     */
    public DynamicFilterPreferenceBean(final String filterValues, final String basicJql)
    {
        super();
        this.filterValues = filterValues;
        this.basicJql = basicJql;
    }
    
    public String getFilterValues()
    {
        return filterValues;
    }
    
    public String getBasicJql()
    {
        return basicJql;
    }
    
    public void setFilterValues(String filterValues)
    {
        this.filterValues = filterValues;
    }
    
    public void setBasicJql(String basicJql)
    {
        this.basicJql = basicJql;
    }
}
