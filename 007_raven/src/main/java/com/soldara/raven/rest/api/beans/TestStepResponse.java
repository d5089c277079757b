/*
 * Response bean for a test step, holding its id and attachment ids, which Jackson writes as the
 * fields id and attachmentIds. Instances come only from the Builder, since the constructor is
 * private and there are no setters.
 */
package com.soldara.raven.rest.api.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TestStepResponse {

    @JsonProperty
    private int id;

    @JsonProperty
    private List<Integer> attachmentIds;

    private TestStepResponse() {
    }

    public int getId() {
        return id;
    }

    public List<Integer> getAttachmentIds() {
        return attachmentIds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int id;
        private List<Integer> attachmentIds;

        private Builder() {
        }

        public Builder withId(int id) {
            this.id = id;
            return this;
        }

        /**
         * Stores an unmodifiable view, so callers of getAttachmentIds cannot change the list,
         * though later changes to the passed list still show through. A null argument throws
         * NullPointerException, and if this is never called the built response has null
         * attachmentIds.
         */
        public Builder withAttachmentIds(List<Integer> attachmentIds) {
            this.attachmentIds = Collections.unmodifiableList(attachmentIds);
            return this;
        }

        public TestStepResponse build() {
            TestStepResponse testStepResponse = new TestStepResponse();
            testStepResponse.id = this.id;
            testStepResponse.attachmentIds = this.attachmentIds;
            return testStepResponse;
        }
    }
}
