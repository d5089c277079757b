package com.soldara.xporter.store.services.rest.entities;

import javax.xml.bind.annotation.XmlElement;

/**
 * A platform a store template runs on.
 */
public class PlatformBean
{
    /**
     * The class has no getters; the annotated fields carry the values in the serialized form.
     */
    @XmlElement
    private Long id;

    @XmlElement
    private String name;
}
