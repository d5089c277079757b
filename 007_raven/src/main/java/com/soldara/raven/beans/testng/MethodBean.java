package com.soldara.raven.beans.testng;

import javax.xml.bind.annotation.*;

/**
 * A method listed under a group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MethodBean {
    @XmlAttribute
    private String name;
    /**
     * Named methodClass because the XML attribute is called class, which is a Java keyword.
     */
    @XmlAttribute(name = "class")
    private String methodClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethodClass() {
        return methodClass;
    }

    public void setMethodClass(String methodClass) {
        this.methodClass = methodClass;
    }
}
