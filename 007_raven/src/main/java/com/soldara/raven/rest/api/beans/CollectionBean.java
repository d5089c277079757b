/*
 * Request body that pairs a list of items to add with a list of items to remove, each with its own
 * element type. JAXB binds the fields directly under the names add and remove, so either list is
 * null when absent from the input. helper() wraps the bean for emptiness and overlap checks.
 */
package com.soldara.raven.rest.api.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class CollectionBean<Tadd, Tremove> {

    @XmlElement(name = "add")
    private List<Tadd> add;

    @XmlElement(name = "remove")
    private List<Tremove> remove;

    public CollectionBean() {
    }

    public CollectionBean(List<Tadd> add, List<Tremove> remove) {
        this.add = add;
        this.remove = remove;
    }

    public List<Tadd> getAdd() {
        return add;
    }

    public void setAdd(List<Tadd> add) {
        this.add = add;
    }

    public List<Tremove> getRemove() {
        return remove;
    }

    public void setRemove(List<Tremove> remove) {
        this.remove = remove;
    }

    public CollectionBeanHelper<Tadd, Tremove> helper() {
        return new CollectionBeanHelper<>(this);
    }
}
