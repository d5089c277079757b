/*
 * Receives a test step's values from the API and converts them into the internal step bean. Field
 * values are free-form and keyed by name, and attachments arrive as evidence beans. Both
 * conversion methods map each evidence entry to an attachment bean and treat missing attachments
 * as an empty list. They differ in that one keeps field keys as sent and drops testVersionId,
 * while the other lower-cases every key and passes testVersionId along.
 */
package com.soldara.raven.rest.api.v2.teststep.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.InternalTestStepValueBean;
import com.soldara.raven.beans.execution.EvidenceBean;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * TestStep Info bean to be used by API
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TestStepValueBean {

    @JsonProperty
    private Integer id;

    @JsonProperty
    private Integer index;

    /**
     * Starts as an empty map for the no-argument constructor, but the constructors store whatever
     * map they receive, including null.
     */
    @JsonProperty
    private Map<String, Object> fields = new HashMap<>();

    @JsonProperty
    private List<EvidenceBean> attachments;

    @JsonProperty
    private String callTestIssueKey;

    @JsonProperty
    private Integer testVersionId;


    public TestStepValueBean() {
    }

    public TestStepValueBean(Map<String, Object> fields, Integer index) {
        this.fields = fields;
        this.index = index;
    }


    public TestStepValueBean(Map<String, Object> fields, List<EvidenceBean> attachments) {
        this.fields = fields;
        this.attachments = attachments;
    }

    public TestStepValueBean(Map<String, Object> fields, List<EvidenceBean> attachments, Integer id, Integer index, Integer testVersionId) {
        this.fields = fields;
        this.attachments = attachments;
        this.id= id;
        this.index = index;
        this.testVersionId = testVersionId;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public List<EvidenceBean> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<EvidenceBean> attachments) {
        this.attachments = attachments;
    }

    public Integer getId() {
        return id;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getTestVersionId() {
        return testVersionId;
    }

    public String getCallTestIssueKey()
    {
        return callTestIssueKey;
    }

    public void setCallTestIssueKey(String callTestIssueKey)
    {
        this.callTestIssueKey = callTestIssueKey;
    }

    /**
     * Hands fields over as the same map object with its keys unchanged, and does not pass
     * testVersionId.
     */
    public InternalTestStepValueBean convertToInternalBean()
    {
        final List<AttachmentBean> list = Optional.ofNullable(attachments).orElse(Collections.emptyList())
                .stream()
                .map(this::convertToAttachmentBean)
                .collect(Collectors.toList());

        return new InternalTestStepValueBean(fields, list, id, index);
    }

    public InternalTestStepValueBean convertToInternalBeanWithLowercaseFields()
    {
        final List<AttachmentBean> list = Optional.ofNullable(attachments).orElse(Collections.emptyList())
                .stream()
                .map(this::convertToAttachmentBean)
                .collect(Collectors.toList());

        // Is null when fields is null, so the internal bean then gets a null map rather than an
        // empty one.
        final HashMap<String, Object> map = toLowerCaseFields();

        return new InternalTestStepValueBean(map, list, id, index, testVersionId);
    }

    private HashMap<String, Object> toLowerCaseFields()
    {
        if (fields == null)
        {
            return null;
        }
        else
        {
            // Uses the three-argument collect because HashMap.put accepts null values and
            // overwrites repeated keys, where Collectors.toMap would throw on either. Keys whose
            // lower-case forms match collapse into one: "Action" and "action" leave a single
            // "action" entry holding whichever value came last in the map's iteration order.
            return fields.entrySet().stream()
                    .collect(
                            HashMap::new,
                            (map, entry) -> map.put(StringUtils.lowerCase(entry.getKey()), entry.getValue()),
                            HashMap::putAll);
        }
    }

    /**
     * Copies the content type to mimeType, data to fileURL and filename to fileName; no other
     * evidence property carries over.
     */
    private AttachmentBean convertToAttachmentBean(EvidenceBean bean)
    {
        return AttachmentBean.builder()
                        .mimeType(bean.getContentType())
                        .fileURL(bean.getData())
                        .fileName(bean.getFilename())
                        .build();
    }
}
