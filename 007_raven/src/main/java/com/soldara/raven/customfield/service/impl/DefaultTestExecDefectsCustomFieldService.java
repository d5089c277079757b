/*
 * Maintains a custom field on test execution issues that holds the ids of their defects.
 * resetDefects rewrites the field from the defect service. The add and remove methods take either
 * test run defects, grouped by their run's test execution id, or issue links, grouped by whichever
 * end is a test execution, and merge them into or subtract them from the field's current value.
 * Every write goes through persistDefects, which stores the collection and reindexes the issue. If
 * the field cannot be found, each updating method logs a warning and writes nothing.
 */
package com.soldara.raven.customfield.service.impl;

import static com.atlassian.plugin.util.Assertions.notNull;
import static com.soldara.raven.customfield.CustomFieldKey.TESTEXEC_DEFECTS;
import static com.soldara.raven.issuetype.RavenIssueType.SUBTASKTESTEXECUTION;
import static com.soldara.raven.issuetype.RavenIssueType.TESTEXECUTION;
import static com.soldara.raven.util.CustomFieldUtil.getCustomField;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toList;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.soldara.raven.customfield.PersistedValueUpdater;
import com.soldara.raven.customfield.service.TestExecDefectsCustomFieldService;
import com.soldara.raven.model.TestRunDefect;
import com.soldara.raven.service.DefectService;
import com.soldara.raven.service.IssueIndexService;
import com.soldara.raven.service.IssueTypeMappingManager;
import com.soldara.raven.service.RavenIssueTypeService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTestExecDefectsCustomFieldService implements TestExecDefectsCustomFieldService {

  private static final Logger logger = LoggerFactory.getLogger(DefaultTestExecDefectsCustomFieldService.class);

  private final IssueManager issueManager;
  private final DefectService defectService;
  private final IssueTypeMappingManager issueTypeMappingManager;
  private final RavenIssueTypeService issueTypeService;
  private final IssueIndexService issueIndexService;

  public DefaultTestExecDefectsCustomFieldService(
      final IssueManager issueManager,
      final DefectService defectService,
      IssueTypeMappingManager issueTypeMappingManager,
      final RavenIssueTypeService issueTypeService,
      IssueIndexService issueIndexService) {
    this.issueManager = issueManager;
    this.defectService = defectService;
    this.issueTypeMappingManager = issueTypeMappingManager;
    this.issueTypeService = issueTypeService;
    this.issueIndexService = issueIndexService;
  }

  @Override
  public Collection<Long> getDefectIds(Issue issue) {
    notNull("testExecIssue", issue);
    // Reads ids from the defect service rather than from the field, which lets resetDefects
    // rebuild the field from scratch.
    return defectService.getDefectIds(issue);
  }

  @Override
  public void resetDefects(Issue issue) {
    notNull("testExecIssue", issue);

    final CustomField customField = getCustomField(TESTEXEC_DEFECTS);
    if (customField != null) {
      // Overwrites the field with the full id list, so anything it held before is discarded.
      persistDefects(issue, customField, getDefectIds(issue));
    } else {
      logger.warn("Couldn't find custom field {}", TESTEXEC_DEFECTS.name());
    }
  }

  @Override
  public void addDefects(List<TestRunDefect> testRunDefects) {
    notNull("defects", testRunDefects);

    final CustomField customField = getCustomField(TESTEXEC_DEFECTS);
    if (customField != null) {
      // Grouping by test execution id writes each execution once per batch. For example, defects
      // on runs of executions 7, 7 and 9 form two groups: 7 with two defects and 9 with one.
      Map<Long, List<TestRunDefect>> map = testRunDefects.stream().collect(groupingBy(testRunDefect -> testRunDefect.getTestRun().getTestExecIssue()));
      for (Long testExecId : map.keySet()) {
        MutableIssue testExecIssue = issueManager.getIssueObject(testExecId);
        // An execution id that no longer resolves to an issue is skipped, and its defects are left
        // out of this update.
        if (testExecIssue == null) {
          continue;
        }
        List<Long> defects = map.get(testExecId).stream().map(TestRunDefect::getDefectIssue).collect(toList());
        // New ids are merged with the current value in a set, so a defect already present is not
        // duplicated. For example, new [5, 6] and current [6, 8] are stored as {5, 6, 8}.
        Set<Long> updatedDefects = new HashSet<>(defects);
        // The stored value is cast to a collection of ids. A field never set returns null, and
        // only the new ids are stored.
        Collection<Long> currentDefects = (Collection<Long>) customField.getValue(testExecIssue);
        if (currentDefects != null) {
          updatedDefects.addAll(currentDefects);
        }
        persistDefects(testExecIssue, customField, updatedDefects);
      }
    } else {
      logger.warn("Couldn't find custom field {}", TESTEXEC_DEFECTS.name());
    }
  }

  @Override
  public void removeDefects(List<TestRunDefect> testRunDefects) {
    notNull("defects", testRunDefects);

    final CustomField customField = getCustomField(TESTEXEC_DEFECTS);
    if (customField != null) {
      Map<Long, List<TestRunDefect>> map = testRunDefects.stream().collect(groupingBy(testRunDefect -> testRunDefect.getTestRun().getTestExecIssue()));
      for (Long testExecId : map.keySet()) {
        MutableIssue testExecIssue = issueManager.getIssueObject(testExecId);
        if (testExecIssue == null) {
          continue;
        }
        List<Long> defectToRemove = map.get(testExecId).stream().map(TestRunDefect::getDefectIssue).collect(toList());
        Collection<Long> currentDefects = (Collection<Long>) customField.getValue(testExecIssue);
        // removeAll is applied to the collection returned by the field. The issue is written only
        // if that call removed at least one id, so removing defects that are not present causes no
        // write and no reindex.
        if (currentDefects != null && currentDefects.removeAll(defectToRemove)) {
          persistDefects(testExecIssue, customField, currentDefects);
        }
      }
    } else {
      logger.warn("Couldn't find custom field {}", TESTEXEC_DEFECTS.name());
    }
  }

  @Override
  public void addDefectLinks(List<IssueLink> defectLinks) {
    notNull("defectLinks", defectLinks);

    final CustomField customField = getCustomField(TESTEXEC_DEFECTS);
    if (customField != null) {
      Multimap<Issue, IssueLink> testExecLinks = ArrayListMultimap.create();
      for (IssueLink issueLink : defectLinks) {
        // Links with no test execution at either end are ignored. When both ends are executions,
        // getTestExecFromLink picks the source.
        Issue testExecIssue = getTestExecFromLink(issueLink);
        if (testExecIssue != null) {
          testExecLinks.put(testExecIssue, issueLink);
        }
      }

      for (Issue testExecIssue : testExecLinks.keys()) {
        List<Long> defects = testExecLinks.get(testExecIssue).stream()
            .map(this::getDefectIdFromLink)
            .filter(Optional::isPresent).map(Optional::get)
            .collect(toList());
        // Links whose opposite end is not a mapped defect type contribute no id. The rest are
        // merged with the current value as a set, as in addDefects.
        Set<Long> updatedDefects = new HashSet<>(defects);
        Collection<Long> currentDefects = (Collection<Long>) customField.getValue(testExecIssue);
        if (currentDefects != null) {
          updatedDefects.addAll(currentDefects);
        }
        persistDefects(testExecIssue, customField, updatedDefects);
      }
    } else {
      logger.warn("Couldn't find custom field {}", TESTEXEC_DEFECTS.name());
    }
  }

  @Override
  public void removeDefectLinks(List<IssueLink> defectLinks) {
    notNull("defectLinks", defectLinks);

    final CustomField customField = getCustomField(TESTEXEC_DEFECTS);
    if (customField != null) {
      Multimap<Issue, IssueLink> testExecLinks = ArrayListMultimap.create();
      for (IssueLink issueLink : defectLinks) {
        Issue testExecIssue = getTestExecFromLink(issueLink);
        if (testExecIssue != null) {
          testExecLinks.put(testExecIssue, issueLink);
        }
      }

      for (Issue testExecIssue : testExecLinks.keys()) {
        List<Long> defectToRemove = testExecLinks.get(testExecIssue).stream()
            .map(this::getDefectIdFromLink)
            .filter(Optional::isPresent).map(Optional::get)
            .collect(toList());
        Collection<Long> currentDefects = (Collection<Long>) customField.getValue(testExecIssue);
        if (currentDefects != null) {
          // Unlike removeDefects, this copies the current value into a new set before removing. It
          // still writes only when at least one id was actually removed.
          Set<Long> updatedDefects = new HashSet<>(currentDefects);
          if (updatedDefects.removeAll(defectToRemove)) {
            persistDefects(testExecIssue, customField, updatedDefects);
          }
        }
      }
    } else {
      logger.warn("Couldn't find custom field {}", TESTEXEC_DEFECTS.name());
    }
  }

  private Issue getTestExecFromLink(IssueLink issueLink) {
    // The source end is checked first, so it wins when both ends are test executions.
    if (issueTypeService.isIssueOfType(issueLink.getSourceObject(), TESTEXECUTION, SUBTASKTESTEXECUTION)) {
      return issueLink.getSourceObject();
    } else if (issueTypeService.isIssueOfType(issueLink.getDestinationObject(), TESTEXECUTION, SUBTASKTESTEXECUTION)) {
      return issueLink.getDestinationObject();
    }
    return null;
  }

  // the defect is the end of the link opposite the test execution, if its type is mapped as a defect type
  private Optional<Long> getDefectIdFromLink(IssueLink issueLink) {
    // The defect type list is fetched again on every call, once per link processed.
    List<?> defectTypes = issueTypeMappingManager.getDefectIssueTypes();
    if (issueTypeService.isIssueOfType(issueLink.getSourceObject(), TESTEXECUTION, SUBTASKTESTEXECUTION)
        && defectTypes.contains(issueLink.getDestinationObject().getIssueType())) {
      return Optional.of(issueLink.getDestinationId());
    }
    // Also reached when the source is an execution but the destination type is not a defect type.
    // In that case a link between two executions yields the source id if the source's type is
    // mapped as a defect.
    if (issueTypeService.isIssueOfType(issueLink.getDestinationObject(), TESTEXECUTION, SUBTASKTESTEXECUTION)
        && defectTypes.contains(issueLink.getSourceObject().getIssueType())) {
      return Optional.of(issueLink.getSourceId());
    }
    return Optional.empty();
  }

  private void persistDefects(Issue testExecIssue, CustomField customField, Collection<Long> defects) {
    PersistedValueUpdater cfType = (PersistedValueUpdater) customField.getCustomFieldType();
    // The cast requires the field's type to implement PersistedValueUpdater, and the reindex
    // afterwards lets searches see the new defect list.
    cfType.updatePersistedValue(customField, testExecIssue, defects);

    issueIndexService.reindexIssue(testExecIssue, false, false);
  }
}
