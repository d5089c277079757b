package com.soldara.xporter.store.services.rest.entities;

import javax.xml.bind.annotation.XmlElement;

/**
 * A scope (issue detail, bulk, ...) a store template is made for.
 */
public class ScopesBean
{
    @XmlElement
    private Long id;

    @XmlElement
    private String name;

    /**
     * Only the id is readable from Java; the name exists only in the serialized form.
     */
    public Long getId() { return this.id; }
}
