package com.soldara.raven.beans.junit;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One "property" element; unknown JSON fields are ignored when read through Jackson.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyBean {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String value;
    @XmlMixed
    private List<String> text = new ArrayList<>();
    @XmlElement(name = "item")
    private List<ItemBean> item = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public List<ItemBean> getItem() {
        return item;
    }

    public void setItem(List<ItemBean> item) {
        this.item = item;
    }
}
