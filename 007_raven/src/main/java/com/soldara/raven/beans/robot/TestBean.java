/*
 * Maps one test element of a Robot Framework output XML file. JAXB fills the fields directly and
 * collects the kw, if and for children into one mixed list in document order, each bound to its
 * own bean type. After unmarshalling finishes, the afterUnmarshal callback copies only the keyword
 * entries into a separate list for callers that need keywords alone. The status, tags, tag, doc
 * and msg children bind to their own fields.
 */
package com.soldara.raven.beans.robot;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.Unmarshaller;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 *
 * Java entity for a test element of a Robot Framework output XML file.
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class TestBean {

    @XmlAttribute(required = false)
    private String name;

    @XmlAttribute(required = false)
    private String id;

    /**
     * Not bound by JAXB and filled only from elements by afterUnmarshal, so it stays empty on a
     * bean built by hand unless setKws is called.
     */
    @javax.xml.bind.annotation.XmlTransient
    private List<KeywordBean> kws = new ArrayList<>();

    @XmlElements({@XmlElement(name = "kw", type = KeywordBean.class), @XmlElement(name = "if", type = ConditionalBean.class),
        @XmlElement(name = "for", type = LoopBean.class)})
    private List<Object> elements = new ArrayList<>();

    @XmlElement(name = "doc")
    private String documentation;

    @XmlElement(name = "msg")
    private TestMsgBean msg;

    @XmlElement(name = "tag")
    private List<TagBean> tagsList = new ArrayList<>();

    /**
     * Starts as an empty StatusBean so getTestStatusBean returns non-null before any
     * unmarshalling; JAXB replaces it when a status element is read.
     */
    @XmlElement(required = true, name = "status")
    private StatusBean StatusBean = new StatusBean();

    @XmlElement(required = false, name = "tags")
    private TagsBean tags = new TagsBean();

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public StatusBean getTestStatusBean() {
        return StatusBean;
    }

    public TagsBean getTags() {
        return tags;
    }

    public List<KeywordBean> getKws() {
        return kws;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setId(String value) {
        this.id = value;
    }

    public void setTestStatusBean(StatusBean value) {
        this.StatusBean = value;
    }

    public void setTags(TagsBean value) {
        this.tags = value;
    }

    public void setKws(List<KeywordBean> value) {
        this.kws = value;
    }

    public List<Object> getElements() {
        return elements;
    }

    public String getDocumentation() {
        return documentation;
    }

    public TestMsgBean getMsg() {
        return msg;
    }

    public List<TagBean> getTagsList() {
        return tagsList;
    }

    /**
     * JAXB calls this once the bean is filled. For the children kw, if, kw, elements holds three
     * entries and kws gains the two KeywordBean ones, appended to whatever kws already holds.
     */
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        elements.stream().filter(KeywordBean.class::isInstance).map(KeywordBean.class::cast).forEach(kws::add);
    }
}
