package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/**
 * Each "tag" child becomes one TagBean, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TagsBean {
    @XmlElement(name = "tag")
    private List<TagBean> tags = new ArrayList<>();

    public List<TagBean> getTags() {
        return tags;
    }

    public void setTags(List<TagBean> tags) {
        this.tags = tags;
    }
}
