/*
 * Keeps a numeric count field on source issues in step with the number of their outward links of a
 * given type. The create and delete handlers resolve the count field and pass the affected links
 * to updateLinkCounts. That method resolves each link's source issue, recounts its outward links
 * through the link manager, writes the count and reindexes the issue. An empty link list returns
 * early, and a missing field only logs a warning, so neither writes anything.
 */
package com.soldara.raven.customfield.service.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.soldara.raven.customfield.CustomFieldKey.TEST_COUNT;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.soldara.raven.customfield.PersistedValueUpdater;
import com.soldara.raven.customfield.service.IssueLinkCountCustomFieldService;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.util.CustomFieldUtil;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIssueLinkCountCustomFieldService implements IssueLinkCountCustomFieldService {

  private static final Logger logger =
      LoggerFactory.getLogger(DefaultIssueLinkCountCustomFieldService.class);

  private final IssueManager issueManager;
  private final RavenIssueLinkManager issueLinkManager;
  private final IssueIndexService issueIndexService;

  public DefaultIssueLinkCountCustomFieldService(IssueManager issueManager,
      RavenIssueLinkManager issueLinkManager,
      IssueIndexService issueIndexService) {
    this.issueManager = issueManager;
    this.issueLinkManager = issueLinkManager;
    this.issueIndexService = issueIndexService;
  }

  @Override
  public long countLinks(Issue srcIssue, RavenIssueLinkType linkType) {
    checkNotNull(srcIssue, "srcIssue object can not be null");
    // The count is the size of the current outward link list for this type, so it is recomputed in
    // full rather than adjusted by the number of links that changed.
    return issueLinkManager.getOutwardIssueLinkObjects(srcIssue, linkType).size();
  }

  @Override
  public void onLinksCreated(List<RavenIssueLink> createdLinks, RavenIssueLinkType linkType) {
    checkNotNull(createdLinks, "createdLinks object can not be null");

    if (createdLinks.isEmpty()) {
      return;
    }

    // Created and deleted links are handled the same way, because the stored value is always a
    // fresh recount.
    final CustomField cf = CustomFieldUtil.getCustomField(TEST_COUNT);
    if (cf != null) {
      updateLinkCounts(createdLinks, linkType, cf);
    } else {
      DefaultIssueLinkCountCustomFieldService.logger.warn("Couldn't find custom field {}",
          TEST_COUNT.name());
    }
  }

  @Override
  public void onLinksDeleted(List<RavenIssueLink> deletedLinks, RavenIssueLinkType linkType) {
    checkNotNull(deletedLinks, "deletedLinks object can not be null");

    if (deletedLinks.isEmpty()) {
      return;
    }

    final CustomField cf = CustomFieldUtil.getCustomField(TEST_COUNT);
    if (cf != null) {
      updateLinkCounts(deletedLinks, linkType, cf);
    } else {
      DefaultIssueLinkCountCustomFieldService.logger.warn("Couldn't find custom field {}",
          TEST_COUNT.name());
    }
  }

  /**
   * Synchronized on this service instance so concurrent link events cannot interleave their
   * recount-and-write steps. Links whose source id no longer resolves to an issue are dropped by
   * the null filter. distinct() then collapses source issues that compare equal, so a batch with
   * several links from one issue can recount it once.
   */
  private synchronized void updateLinkCounts(List<RavenIssueLink> issueLinks, RavenIssueLinkType linkType,
      final CustomField cf) {
    issueLinks.stream()
        .map(RavenIssueLink::getSourceIssue)
        .map(issueManager::getIssueObject)
        .filter(Objects::nonNull)
        .distinct()
        .forEach(srcIssue -> persistCount(srcIssue, cf, countLinks(srcIssue, linkType)));
  }

  /**
   * The long count is widened to a double before it is written, and the cast requires the field's
   * type to implement PersistedValueUpdater. The reindex afterwards lets searches see the new
   * count.
   */
  private void persistCount(Issue testIssue, CustomField cf, Long countValue) {
    PersistedValueUpdater cfType = (PersistedValueUpdater) cf.getCustomFieldType();
    cfType.updatePersistedValue(cf, testIssue, countValue.doubleValue());

    issueIndexService.reindexIssue(testIssue, false, false);
  }
}
