package com.soldara.raven.beans.testng;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class AttributesBean {
    /**
     * Each attribute child becomes one entry; the list starts empty rather than null.
     */
    @XmlElement(name = "attribute")
    private List<AttributeBean> attributeList = new ArrayList<>();

    public List<AttributeBean> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(List<AttributeBean> attributeList) {
        this.attributeList = attributeList;
    }
}
