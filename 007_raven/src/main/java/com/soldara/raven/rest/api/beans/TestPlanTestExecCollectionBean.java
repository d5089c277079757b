/*
 * Add/remove request body that also carries an optional addTestsToPlan flag, bound under that name
 * alongside the inherited add and remove lists.
 */
package com.soldara.raven.rest.api.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@DoNotObfuscate
public class TestPlanTestExecCollectionBean<Tadd, Tremove> extends CollectionBean<Tadd, Tremove> {

    @XmlElement(name = "addTestsToPlan")
    private Boolean addTestsToPlan;

    public TestPlanTestExecCollectionBean() {
    }

    public TestPlanTestExecCollectionBean(List<Tadd> add, List<Tremove> remove) {
        super(add, remove);
    }

    public TestPlanTestExecCollectionBean(List<Tadd> add, List<Tremove> remove, boolean addTestsToPlan) {
        super(add, remove);
        this.addTestsToPlan = addTestsToPlan;
    }

    /**
     * Returns a Boolean that stays null unless the three-argument constructor, the setter or the
     * input sets it. Unboxing a null result into a boolean throws NullPointerException.
     */
    public Boolean isAddTestsToPlan() {
        return addTestsToPlan;
    }

    public void setAddTestsToPlan(Boolean addTestsToPlan) {
        this.addTestsToPlan = addTestsToPlan;
    }
}
