package com.soldara.raven.beans.junit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Wraps repeated "property" elements; Jackson ignores unknown JSON fields instead of failing on
 * them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertiesBean {
    /**
     * Starts empty, so absent elements leave an empty list unless a setter replaces it.
     */
    @XmlElement(name = "property")
    private List<PropertyBean> property = new ArrayList<>();

    public List<PropertyBean> getProperty() {
        return property;
    }

    public void setProperty(List<PropertyBean> property) {
        this.property = property;
    }
}
