package com.soldara.xporter.store.services.rest.entities;

import javax.xml.bind.annotation.XmlElement;

/**
 * The vendor of a store template.
 */
public class VendorBean
{
    /**
     * The class has no getters; the annotated fields carry the values in the serialized form.
     */
    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    @XmlElement
    private String url;
}
