/*
 * Adds a dataset to the issue link data of RavenIssueLinkCMJBean: issue id, key, rank and date.
 * Each overridden getter only returns what the superclass holds.
 */
package com.soldara.raven.cmj.beans.testplan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.cmj.beans.links.RavenIssueLinkCMJBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.DatasetRestBean;

import java.util.Date;

@DoNotObfuscate
public class TestPlanIssueLinkCMJBean extends RavenIssueLinkCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private DatasetRestBean dataset;

    public TestPlanIssueLinkCMJBean()
    {
    }

    public TestPlanIssueLinkCMJBean(long issueId, String issueKey, int rank, Date date, DatasetRestBean dataset)
    {
        // The four link values go to the superclass constructor. This class itself keeps only the
        // dataset.
        super(issueId, issueKey, rank, date);
        this.dataset = dataset;
    }

    public DatasetRestBean getDataset()
    {
        return dataset;
    }

    /**
     * Adds no behaviour: it returns the superclass value unchanged, as do the three overrides
     * below.
     */
    @Override
    public long getIssueId()
    {
        return super.getIssueId();
    }

    @Override
    public String getIssueKey()
    {
        return super.getIssueKey();
    }

    @Override
    public int getRank()
    {
        return super.getRank();
    }

    @Override
    public Date getDate()
    {
        return super.getDate();
    }
}
