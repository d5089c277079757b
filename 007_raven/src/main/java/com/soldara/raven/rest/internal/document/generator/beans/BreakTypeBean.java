/*
 * Holds a break type as a raw value paired with its translated text, and neither can change after
 * construction. The private constructor means instances come from BreakTypeBuilder.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class BreakTypeBean {
    @XmlElement
    private final String value;

    @XmlElement
    private final String translatedValue;

    public String getValue() {
        return value;
    }

    public String getTranslatedValue() {
        return translatedValue;
    }

    private BreakTypeBean(String value, String translatedValue) {
        this.value = value;
        this.translatedValue = translatedValue;
    }

    /**
     * Its fields start as "", so an unset value or translation is an empty string rather than
     * null; passing null to a wither still stores null.
     */
    public static class BreakTypeBuilder {

        String value = "";
        String translatedValue = "";

        public BreakTypeBuilder withValue(String value) {
            this.value = value;
            return this;
        }

        public BreakTypeBuilder withTranslatedValue(String translatedValue){
            this.translatedValue = translatedValue;
            return this;
        }

        public BreakTypeBean build() {
            return new BreakTypeBean(value, translatedValue);
        }
    }
}
