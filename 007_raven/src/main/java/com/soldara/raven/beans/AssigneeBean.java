/*
 * Carries a custom field id and name, a key and an image URI as an immutable object that JAXB
 * writes out by reading its fields directly. Callers either pass all four values to the
 * constructor, or chain the nested builder's with-methods and then call build(). Any value never
 * set on the builder stays null in the result.
 */
package com.soldara.raven.beans;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "AssigneeBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class AssigneeBean {

    /**
     * These final fields are set once, in the constructor. With FIELD access, JAXB reads them and
     * not the getters.
     */
    private final String customFieldId;
    private final String customFieldName;
    private final String key;
    private final URI imgURL;

    public AssigneeBean(String customFieldId,String customFieldName , String key, URI imgURL) {
        this.customFieldId = customFieldId;
        this.customFieldName = customFieldName;
        this.key = key;
        this.imgURL = imgURL;
    }

    public String getCustomFieldId(){
        return customFieldId;
    }

    public String getCustomFieldName(){
        return customFieldName;
    }

    public String getKey() {
        return key;
    }

    public URI getImgURL() {
        return imgURL;
    }

    public static AssigneeBeanBuilder builder() {
        return new AssigneeBeanBuilder();
    }

    /**
     * Mutable staging area. Each with-method overwrites one field and returns the same builder, so
     * calls chain in any order, and when a method is repeated the last value wins.
     */
    public static final class AssigneeBeanBuilder {
        private String customFieldId;
        private String customFieldName;
        private String key;
        private URI imgURL;

        /**
         * Private, so AssigneeBean.builder() is the way to obtain one.
         */
        private AssigneeBeanBuilder() {
        }

        public AssigneeBeanBuilder withCustomFieldId(String customFieldId) {
            this.customFieldId = customFieldId;
            return this;
        }

        public AssigneeBeanBuilder withCustomFieldName(String customFieldName) {
            this.customFieldName = customFieldName;
            return this;
        }

        public AssigneeBeanBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public AssigneeBeanBuilder withImgURL(URI imgURL) {
            this.imgURL = imgURL;
            return this;
        }

        public AssigneeBean build() {
            // Argument order must match the constructor's parameters. Id and name are both
            // Strings, so swapping them would still compile.
            return new AssigneeBean(customFieldId, customFieldName, key, imgURL);
        }
    }
}
