/*
 * Holds a snapshot of a precondition as it stood for a test run, written to and read from JSON
 * through Jackson, with unknown properties ignored on read. The two factory methods build it from
 * a PreCondResultBean: either as a created precondition with its attachments, or as a not-created
 * one with no attachments. The constructor then turns the raw conditions text into a WikiFieldBean
 * according to the precondition type. The private no-argument constructor lets Jackson instantiate
 * the class when reading JSON.
 */
package com.soldara.raven.beans.user;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.PreCondResultBean;
import com.soldara.raven.beans.WikiFieldBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestType;
import com.soldara.raven.util.TextUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TestRunPreConditionMementoBean
{
    @JsonProperty
    private String key;
    @JsonProperty
    private String summary;
    @JsonProperty
    private String type;
    @JsonProperty
    private boolean isCreated;
    @JsonProperty
    private List<AttachmentBean> attachments;
    @JsonProperty
    private WikiFieldBean conditions;

    private TestRunPreConditionMementoBean()
    {
    }

    /**
     * type is assigned before buildPreCondConditionsWikiBean runs because that method reads
     * this.type to choose between plain and rendered conditions.
     */
    private TestRunPreConditionMementoBean(String key, String summary, String type, boolean created, List<AttachmentBean> attachments, TestRun testRun, String preconditionRawConditions)
    {
        this.key = key;
        this.summary = summary;
        this.type = type;
        this.isCreated = created;
        this.attachments = attachments;
        buildPreCondConditionsWikiBean(preconditionRawConditions, testRun);
    }

    public static TestRunPreConditionMementoBean createValidPreconditionBean(PreCondResultBean preConditionBean, List<AttachmentBean> attachments)
    {
        return new TestRunPreConditionMementoBean(preConditionBean.getKey(), preConditionBean.getSummary(), preConditionBean.getType(),
                true, attachments, preConditionBean.getTestRun(), preConditionBean.getConditions());
    }

    /**
     * Marks the precondition as not created and gives it an empty attachment list, while key,
     * summary, type and conditions still come from the result bean.
     */
    public static TestRunPreConditionMementoBean createInvalidPreconditionBean(PreCondResultBean bean)
    {
        return new TestRunPreConditionMementoBean(bean.getKey(), bean.getSummary(), bean.getType(),
                false, Collections.emptyList(), bean.getTestRun(), bean.getConditions());
    }

    /**
     * For the Cucumber type the conditions stay plain text: the first field is trimmed, the second
     * is untrimmed, and a null there becomes an empty string. For other types the trimmed raw text
     * is paired with its HTML rendering. Null conditions give a null first field and a null
     * rendering.
     */
    private void buildPreCondConditionsWikiBean(String conditions, TestRun testRun)
    {
        final TestType testType = TestType.getKindByLegacyName(type);
        String rendered = null;

        if (TestType.CUCUMBER == testType)
        {
            this.conditions = new WikiFieldBean(null != conditions ? StringUtils.trim(conditions) : conditions, null != conditions ? conditions : StringUtils.EMPTY);
        }
        else
        {
            if (null != conditions)
            {
                // render in the context of the test issue when its id is known
                if (null != testRun.getTestIssueId())
                {
                    rendered = TextUtils.renderWikiFieldToHTML(conditions, testRun.getTestIssueId());
                }
                else
                {
                    rendered = TextUtils.renderWikiFieldToHTML(conditions);
                }
            }

            this.conditions = new WikiFieldBean(StringUtils.trim(conditions), rendered);
        }
    }

    public String getKey()
    {
        return key;
    }

    public String getSummary()
    {
        return summary;
    }


    public boolean isCreated()
    {
        return isCreated;
    }

    /**
     * Returns a read-only view, so callers cannot change the stored attachments through it.
     */
    public List<AttachmentBean> getAttachments()
    {
        return Collections.unmodifiableList(attachments);
    }

    public WikiFieldBean getConditions()
    {
        return conditions;
    }

    public String getType()
    {
        return type;
    }
}
