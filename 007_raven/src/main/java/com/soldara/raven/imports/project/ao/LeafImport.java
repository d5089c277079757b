/*
 * Imports leaves, the placements of test issues inside test repository folders or Test Plan
 * folders, and then restores their order. For each row it checks scope and that the referenced
 * issue is a test, records the backup rank against the target folder, finds the target folder
 * through the ids FolderImport registered, and creates the leaf there. Ranks are gathered in
 * leafRanksByFolder, and folders that received leaves in affectedFolderIds. Both are applied in
 * endTable, which renumbers leaves per folder from 1 and then clears them, so the folder table has
 * to be imported before this one.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.beans.testrepository.LeafBean;
import com.soldara.raven.model.Folder;
import com.soldara.raven.model.Leaf;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ClassUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = com.soldara.raven.model.Leaf.class)
@RavenComponent
public class LeafImport extends AbstractEntityImport {

  private static final Logger logger = LoggerFactory.getLogger(LeafImport.class);

  private final FolderRepository folderRepository;
  private final IssueManager issueManager;
  private final RavenIssueTypeService issueTypeService;
  private final ArchivableEntityFilter archivableEntityFilter;
  private final I18nHelper i18nHelper;

  /**
   * Leaf counters by folder kind for the current table, reported and reset in endTable.
   */
  private final AtomicLong testLeafCount = new AtomicLong();
  private final AtomicLong testPlanLeafCount = new AtomicLong();

  public LeafImport(final FolderRepository folderRepository, final IssueManager issueManager, final RavenIssueTypeService issueTypeService,
      final ArchivableEntityFilter archivableEntityFilter, final I18nHelper i18nHelper) {

    super(Leaf.class);
    this.folderRepository = folderRepository;
    this.issueManager = issueManager;
    this.issueTypeService = issueTypeService;
    this.archivableEntityFilter = archivableEntityFilter;
    this.i18nHelper = i18nHelper;
  }

  /**
   * Target folder id mapped to backup rank and test issue key. The TreeMap keeps ranks sorted, so
   * iterating it follows backup order; two leaves with the same rank in one folder keep only the
   * later one.
   */
  private Map<Integer, TreeMap<Long, String>> leafRanksByFolder = new HashMap<>();
  /**
   * Target folders in which this table created at least one leaf; only these are re-ranked.
   */
  private Set<Integer> affectedFolderIds = new HashSet<>();

  @Override
  public void handleEntity(final String entityName, final Map<String, Object> entityValues) {
    if (!handlesEntity(entityName)) {
      return;
    }

    final Date createdDate = ClassUtil.safeCast(entityValues.get("CREATED_DATE"), Date.class).orElse(null);
    final Long entityId = ClassUtil.safeCast(entityValues.get("ENTITY_ID"), Long.class).orElse(null);
    final Long folderId = ClassUtil.safeCast(entityValues.get("FOLDER_ID"), Long.class).orElse(null);
    final Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
    final String leafType = ClassUtil.safeCast(entityValues.get("LEAF_TYPE"), String.class).orElse(null);
    final Long rank = ClassUtil.safeCast(entityValues.get("RANK"), Long.class).orElse(null);
    final Long testId = ClassUtil.safeCast(entityValues.get("TEST_ID"), Long.class).orElse(null);

    // Folder id and rank are not required here; a null rank only skips rank tracking.
    if (id != null && testId != null && entityId != null && leafType != null) {
      // valueOf throws IllegalArgumentException for a leaf type that matches no FolderKind
      // constant.
      final Folder.FolderKind folderKind = Folder.FolderKind.valueOf(leafType);
      if (isLeafOutOfScope(entityId, folderKind)) {
        return;
      }

      String testKey = issueKeyResolver.getIssueKeyForId(testId.toString());
      // Leaves whose issue is not a test in the target are logged and dropped before any rank is
      // recorded.
      if (!isTestIssueKey(testKey)) {
        logger.error("Issue type of Leaf not valid. Issue Key {}", testKey);
        return;
      }

      // The rank is recorded before the folder lookup, so it stays even when no leaf gets created;
      // assignRanks skips entries with no matching leaf.
      registerLeafRank(testId, folderId, rank);

      final Optional<Folder> folder = findFolderForLeaf(entityId, folderId, testId, folderKind);

      if (!folder.isPresent()) {
        return;
      }

      saveLeaf(createdDate, testId, folder.get());
    } else {
      logger.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", createdDate, entityId, folderId, id, leafType, rank, testId);
    }
  }

  private boolean isTestIssueKey(final String issueKey) {
    return issueTypeService.isTest(issueManager.getIssueObject(issueKey));
  }

  /**
   * Test repository leaves are in scope only when their entity is the imported project. Test Plan
   * leaves are out of scope only when no issue with the plan's key exists in the target.
   */
  private boolean isLeafOutOfScope(final Long entityId, final Folder.FolderKind folderKind) {
    if (folderKind == Folder.FolderKind.TEST) {
      return !importContext.getProject().getId().equals(entityId.toString());
    } else if (folderKind == Folder.FolderKind.TESTPLAN) {
      String entityKey = issueKeyResolver.getIssueKeyForId(entityId.toString());
      MutableIssue testPlanIssue = issueManager.getIssueObject(entityKey);
      return testPlanIssue == null;
    } else {
      throw new NotImplementedException("Unknown leaf type.");
    }
  }

  /**
   * Keys the rank by the target folder id from the folder table mapping, which also holds Test
   * Plan folders that FolderImport matched by name. The id is narrowed to int to compare with the
   * folder ids put in affectedFolderIds.
   */
  private void registerLeafRank(final Long testId, final Long folderId, final Long rank) {
    Optional<Long> newFolderId = findMappedId(FolderImport.folderTableName, folderId);
    if (!newFolderId.isPresent() || rank == null) {
      return;
    }

    String testKey = issueKeyResolver.getIssueKeyForId(testId.toString());

    leafRanksByFolder.computeIfAbsent(newFolderId.get().intValue(), id -> new TreeMap<>())
      .put(rank, testKey);
  }

  /**
   * When the Test Plan itself was imported, the folder must be one this import created (new-folder
   * table). When the plan is not mapped but the test is, the leaf goes into an existing plan
   * folder found through the folder table. Test repository leaves use the new-folder table. Any
   * other case returns empty and the leaf is skipped.
   */
  private Optional<Folder> findFolderForLeaf(final Long entityId, final Long folderId, final Long testId,
      final Folder.FolderKind folderKind) {
    if (folderKind == Folder.FolderKind.TESTPLAN) {
      final String mappedEntityId = backupMappers.getIssueMapper().getMappedId(entityId.toString());
      if (mappedEntityId != null) {
        final Issue issue = issueManager.getIssueObject(Long.valueOf(mappedEntityId));
        if (issueTypeService.isTestPlan(issue)) {
          return findMappedId(FolderImport.newFolderTableName, folderId)
              .flatMap(folderRepository::findFolder);
        }
      } else if (backupMappers.getIssueMapper().getMappedId(testId.toString()) != null) {
        String entityKey = issueKeyResolver.getIssueKeyForId(entityId.toString());
        MutableIssue testPlanIssue = issueManager.getIssueObject(entityKey);
        if (issueTypeService.isTestPlan(testPlanIssue)) {
          return findMappedId(FolderImport.folderTableName, folderId)
              .flatMap(folderRepository::findFolder);
        }
      }
    } else if (folderKind == Folder.FolderKind.TEST) {
      if (importContext.getProject().getId().equals(entityId.toString())) {
        return findMappedId(FolderImport.newFolderTableName, folderId)
            .flatMap(folderRepository::findFolder);
      }
    } else {
      throw new NotImplementedException("Unknown leaf type.");
    }
    return Optional.empty();
  }

  /**
   * Looks up the test again by key, because the leaf needs the target issue id and whether that
   * issue is archived.
   */
  private void saveLeaf(final Date createdDate, final Long testId, final Folder folder) {
    final FolderBean folderBean = new FolderBean(folder);
    String testKey = issueKeyResolver.getIssueKeyForId(testId.toString());
    final Issue testIssue = issueManager.getIssueObject(testKey);

    if (testIssue == null) {
      return;
    }

    final LeafBean leafBean = new LeafBean(testIssue.getId(), folderBean, folder.getFolderType(), archivableEntityFilter.isArchived(testIssue));
    final Optional<Leaf> newLeaf = folderRepository.createLeaf(leafBean);
    if (newLeaf.isPresent()) {
      // Without a created date the leaf keeps the date set by createLeaf, and no extra save
      // happens.
      if (createdDate != null) {
        newLeaf.get().setCreatedDate(createdDate);
        newLeaf.get().save();
      }

      affectedFolderIds.add(newLeaf.get().getFolder().getID());
    }

    // Counts by the folder's kind even when createLeaf returned empty.
    if (folder.getFolderType().equals(Folder.FolderKind.TEST)) {
      testLeafCount.getAndIncrement();
    } else if (folder.getFolderType().equals(Folder.FolderKind.TESTPLAN)) {
      testPlanLeafCount.getAndIncrement();
    }
  }

  /**
   * Runs only for this entity's table: it applies ranks, reports both counts, then clears the
   * per-table state.
   */
  @Override
  public void endTable(final String entityName) {
    if (handlesEntity(entityName)) {
      assignRanks(leafRanksByFolder, affectedFolderIds);
      importResults.addResult(testLeafCount.get(), i18nHelper.getText("raven-import-results-test-repository-leafs"));
      importResults.addResult(testPlanLeafCount.get(), i18nHelper.getText("raven-import-results-test-plan-leafs"));
      testLeafCount.set(0);
      testPlanLeafCount.set(0);
      leafRanksByFolder = new HashMap<>();
      affectedFolderIds = new HashSet<>();
    }
  }

  /**
   * For each affected folder, leaves missing from the recorded ranks are first moved to the end,
   * then the recorded ones get 1, 2, 3 in backup rank order. Example: backup ranks 5 and 9 plus
   * one untracked leaf give ranks 1 and 2, and 3 for the untracked one. Keys with no issue or no
   * leaf in the folder are skipped without using a number.
   */
  private void assignRanks(final Map<Integer, TreeMap<Long, String>> ranks, final Set<Integer> affectedFolderIds) {
    for (Map.Entry<Integer, TreeMap<Long, String>> folder : ranks.entrySet()) {
      Integer folderId = folder.getKey();

      if (!affectedFolderIds.contains(folderId)) {
        continue;
      }

      TreeMap<Long, String> folderRanks = ranks.get(folderId);

      rerankRemainingLeafs(folderId, folderRanks);

      int finalRank = 1;
      for (Map.Entry<Long, String> folderRank : folderRanks.entrySet()) {
        Issue issue = issueManager.getIssueObject(folderRank.getValue());
        if (issue == null) {
          continue;
        }

        Optional<Leaf> leaf = folderRepository.findLeaf(issue.getId(), Long.valueOf(folderId));
        if (leaf.isPresent()) {
          leaf.get().setRank(finalRank++);
          leaf.get().save();
        }
      }
    }
  }

  /**
   * Untracked leaves start right after the number of recorded ranks, in the order
   * findLeafsByFolder returns them. Membership is checked by issue key because the rank map stores
   * keys, not ids.
   */
  private void rerankRemainingLeafs(final Integer folderId, final TreeMap<Long, String> folderRanks) {
    Set<String> leafKeys = new HashSet<>(folderRanks.values());
    List<Leaf> leafesWithoutRank = folderRepository.findLeafsByFolder(folderId);
    int finalRank = folderRanks.size() + 1;
    for (Leaf leaf : leafesWithoutRank) {
      String leafIssueKey = issueManager.getIssueObject(Long.valueOf(leaf.getTestId())).getKey();

      if (!leafKeys.contains(leafIssueKey)) {
        leaf.setRank(finalRank++);
        leaf.save();
      }
    }

  }

}
