package com.soldara.raven.beans.nunit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class CategoriesBean {
    /**
     * The field is named property but holds the "category" children of a "categories" element.
     */
    @XmlElement(name = "category")
    private List<CategoryBean> property = new ArrayList<>();

    public List<CategoryBean> getProperty() {
        return property;
    }

    public void setProperty(List<CategoryBean> property) {
        this.property = property;
    }
}
