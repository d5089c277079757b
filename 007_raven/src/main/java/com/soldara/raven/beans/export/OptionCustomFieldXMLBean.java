package com.soldara.raven.beans.export;

import java.util.List;
import javax.xml.bind.annotation.*;

@XmlAccessorType(XmlAccessType.FIELD)
public class OptionCustomFieldXMLBean {
    /**
     * Each entry is written as its own option element; a null list writes none.
     */
    @XmlElement(name = "option")
    private List<String> option;

    public OptionCustomFieldXMLBean() {
    }

    public OptionCustomFieldXMLBean(List<String> option) {
        this.option = option;
    }

    public List<String> getOption() {
        return option;
    }
}
