/*
 * Immutable progress report for a process, made of a process ID, status, an int progress value and
 * a message. It can be built with the public constructor or with the builder from builder(). The
 * builder's private constructor makes that static method the only way to get one. Any value not
 * set on the builder ends up null, or 0 for progress.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class ProgressBean {

    @XmlElement
    private final String processID;
    @XmlElement
    private final String status;
    @XmlElement
    private final int progress;
    @XmlElement
    private final String message;

    public ProgressBean(String processID, String status, int progress, String message) {
        this.processID = processID;
        this.status = status;
        this.progress = progress;
        this.message = message;
    }

    public String getProcessID() {
        return processID;
    }

    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }

    public static ProgressBuilder builder() {
        return new ProgressBuilder();
    }

    /**
     * build() takes the builder's values at that moment, so wither calls made afterwards do not
     * affect beans already built. The wither for the ID is named withProcessId while the field and
     * getter use processID.
     */
    public static final class ProgressBuilder {
        private String processID;
        private String status;
        private int progress;
        private String message;

        private ProgressBuilder() {
        }

        public ProgressBuilder withProcessId(String processId) {
            this.processID = processId;
            return this;
        }

        public ProgressBuilder withStatus(String status) {
            this.status = status;
            return this;
        }

        public ProgressBuilder withProgress(int progress) {
            this.progress = progress;
            return this;
        }

        public ProgressBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressBean build() {
            return new ProgressBean(processID, status, progress, message);
        }
    }
}
