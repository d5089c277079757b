/*
 * Maps each kind of Raven issue link to the entity class that stores it and back again, and picks
 * the Jira event to publish when links of a kind are created or deleted. getTypeFromLink matches a
 * link object with instanceof, while getTypeFromClass needs the exact class. Both throw
 * IllegalStateException for anything outside the four kinds. The two event factories give the test
 * execution to test plan kind its own event types and send every other kind to a generic event
 * that also carries the type.
 */
package com.soldara.raven.service;

import com.atlassian.jira.event.AbstractEvent;
import com.soldara.raven.event.XrayIssueLinkCreatedEvent;
import com.soldara.raven.event.XrayIssueLinkDeletedEvent;
import com.soldara.raven.event.XrayTestExecTestPlanLinkCreatedEvent;
import com.soldara.raven.event.XrayTestExecTestPlanLinkDeletedEvent;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TETestPlanLink;
import com.soldara.raven.model.TestPlanTestLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.TestSetTestLink;

import java.util.List;

/**
 * Represents the Issue Link classes available
 */
public enum RavenIssueLinkType
{
    TESTSET_TEST(TestSetTestLink.class),
    TEST_PRECONDITION(TestPreCondLink.class),
    TESTPLAN_TEST(TestPlanTestLink.class),
    TESTEXECUTION_TESTPLAN(TETestPlanLink.class);

    /**
     * Set once by the constructor and never changed.
     */
    private final Class<? extends RavenIssueLink> linkClass;

    RavenIssueLinkType(Class<? extends RavenIssueLink> linkClass)
    {
        this.linkClass = linkClass;
    }

    /**
     * For each of the four constants t, getTypeFromClass(t.getEntityClass()) returns t.
     */
    public Class<? extends RavenIssueLink> getEntityClass()
    {
        return this.linkClass;
    }

    /**
     * The checks run in order, so a subclass of one of these classes resolves through the first
     * check it matches. A null link fails every instanceof test and ends in IllegalStateException.
     */
    public static RavenIssueLinkType getTypeFromLink(RavenIssueLink link)
    {
        if (link instanceof TestSetTestLink) {
            return TESTSET_TEST;
        }
        if (link instanceof TestPreCondLink) {
            return TEST_PRECONDITION;
        }
        if (link instanceof TestPlanTestLink) {
            return TESTPLAN_TEST;
        } else if (link instanceof TETestPlanLink) {
            return TESTEXECUTION_TESTPLAN;
        }
        throw new IllegalStateException("Unexpected issue link class");
    }

    /**
     * Uses equals, so a subclass of a listed class is not matched here and throws, unlike in
     * getTypeFromLink. A null class throws NullPointerException on the first comparison.
     */
    public static RavenIssueLinkType getTypeFromClass(Class<? extends RavenIssueLink> linkClazz)
    {
        if (linkClazz.equals(TestSetTestLink.class)) {
            return TESTSET_TEST;
        }
        if (linkClazz.equals(TestPreCondLink.class)) {
            return TEST_PRECONDITION;
        }
        if (linkClazz.equals(TestPlanTestLink.class)) {
            return TESTPLAN_TEST;
        } else if (linkClazz.equals(TETestPlanLink.class)) {
            return TESTEXECUTION_TESTPLAN;
        }
        throw new IllegalStateException("Unexpected issue link class");
        
    }
    
	/**
	 * Only TESTEXECUTION_TESTPLAN gets the dedicated event, which is built from the links alone.
	 * Every other type, including a null linkType, falls through to XrayIssueLinkDeletedEvent,
	 * which also receives the type.
	 */
	public static AbstractEvent createDeleteLinkEvent(List<RavenIssueLink> RavenIssueLinks, RavenIssueLinkType linkType) {
		if (linkType == RavenIssueLinkType.TESTEXECUTION_TESTPLAN) {
			return new XrayTestExecTestPlanLinkDeletedEvent(RavenIssueLinks);
		}
		return new XrayIssueLinkDeletedEvent(RavenIssueLinks, linkType);
	}	
	
	/**
	 * Uses the same branching as createDeleteLinkEvent but builds the creation events.
	 */
	public static AbstractEvent createCreatedLinkEvent(List<RavenIssueLink> RavenIssueLinks, RavenIssueLinkType linkType) {
		if (linkType == RavenIssueLinkType.TESTEXECUTION_TESTPLAN) {
			return new XrayTestExecTestPlanLinkCreatedEvent(RavenIssueLinks);
		}
		return new XrayIssueLinkCreatedEvent(RavenIssueLinks, linkType);
	}
}
