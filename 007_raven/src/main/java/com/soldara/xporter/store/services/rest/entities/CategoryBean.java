package com.soldara.xporter.store.services.rest.entities;

import javax.xml.bind.annotation.XmlElement;

/**
 * A category of the template store.
 */
public class CategoryBean
{
    /**
     * The class has no getters; the annotated fields carry the values in the serialized form.
     */
    @XmlElement
    private Long id;

    @XmlElement
    private String name;
}
