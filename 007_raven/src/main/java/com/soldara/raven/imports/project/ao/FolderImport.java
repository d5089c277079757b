package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.imports.project.core.ProjectImportResults;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.testrepository.FolderBean;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.Folder;
import com.soldara.raven.repository.FolderRepository;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.UserUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = com.soldara.raven.model.Folder.class)
@RavenComponent
public class FolderImport extends AbstractEntityImport {

  private static final Logger logger = LoggerFactory.getLogger(FolderImport.class);
  private static final String unknownFolderTypeMessage = "Unknown folder type.";

  private final FolderRepository folderRepository;
  private final IssueManager issueManager;
  private final RavenIssueTypeService issueTypeService;
  private final I18nHelper i18nHelper;

  private final AtomicLong testFolderCount = new AtomicLong();
  private final AtomicLong testPlanFolderCount = new AtomicLong();

  /**
   * Holds mappings only for folders created by this import; leaf import uses it for folders that
   * belong to the imported project or to a mapped Test Plan.
   */
  static final String newFolderTableName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(Folder.class)
      + "-new-folder";
  /**
   * Holds mappings for created folders and for pending Test Plan folders matched by name in
   * endTable, so it is a superset of the new-folder mapping.
   */
  static final String folderTableName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(Folder.class)
      + "-folder";

  /**
   * Keyed by backup folder id; cleared at the end of each table so pending entries never leak into
   * a later import.
   */
  private Map<Long, PendingFolder> pendingFolders = new HashMap<>();
  /**
   * Backup parent id mapped to created folders that were saved without a parent because that
   * parent had not been imported yet. Cleared at the end of each table.
   */
  private Map<Long, List<Folder>> childFolders = new HashMap<>();

  public FolderImport(final FolderRepository folderRepository, final IssueManager issueManager, final RavenIssueTypeService issueTypeService, final I18nHelper i18nHelper) {
    super(com.soldara.raven.model.Folder.class);
    this.folderRepository = folderRepository;
    this.issueManager = issueManager;
    this.issueTypeService = issueTypeService;
    this.i18nHelper = i18nHelper;
  }

  /**
   * Counts folder errors for the current table; reset at the end of each table.
   */
  private AtomicLong errorCount = new AtomicLong();

  /**
   * Folders whose entity is out of the import scope are kept as pending (Test Plan folders only)
   * and are resolved in endTable, once the folders they depend on have been mapped.
   */
  public void handleEntity(final String entityName, final Map<String, Object> entityValues) {
    if (handlesEntity(entityName)) {

      final Date createdDate = ClassUtil.safeCast(entityValues.get("CREATED_DATE"), Date.class).orElse(null);
      final Long entityId = ClassUtil.safeCast(entityValues.get("ENTITY_ID"), Long.class).orElse(null);
      final String folderType = ClassUtil.safeCast(entityValues.get("FOLDER_TYPE"), String.class).orElse(null);
      final Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
      final String name = ClassUtil.safeCast(entityValues.get("NAME"), String.class).orElse(null);
      final Long parentId = ClassUtil.safeCast(entityValues.get("PARENT_ID"), Long.class).orElse(null);
      final Long rank = ClassUtil.safeCast(entityValues.get("RANK"), Long.class).orElse(null);
      final String creator = ClassUtil.safeCast(entityValues.get("CREATOR"), String.class).orElse(null);

      if (id != null && entityId != null && rank != null) {
        // valueOf throws on a null or unknown FOLDER_TYPE, and the row is then not caught by the
        // incorrect-entry branch.
        final Folder.FolderKind folderKind = Folder.FolderKind.valueOf(folderType);

        // An out-of-scope entity is never created here; a Test Plan folder may still be mapped
        // later to an existing folder in the target.
        if (isEntityOutOfScope(entityId, folderKind)) {
          registerPendingFolder(entityId, folderKind, id, parentId, name);
          return;
        }

        final String mappedEntityId = resolveMappedId(entityId, folderKind);

        // To handle case of non XRAY issue as TestPlan Folders
        if (folderKind == Folder.FolderKind.TESTPLAN) {
          // Long.valueOf throws if the issue mapper returned null for this entity, so an unmapped
          // Test Plan issue aborts the row with an exception.
          if (!issueTypeService.isTestPlan(issueManager.getIssueObject(Long.valueOf(mappedEntityId)))) {
            errorCount.getAndIncrement();
            logger.error("Folder named '{}' will not be imported. Folder type is Test Plan but its entity is not a Test Plan", name);
            return;
          }
        }

        // A creator that cannot be mapped gives a null user rather than failing the row.
        final FolderBean newFolderData = buildFolderBean(name, parentId, rank, mappedEntityId, folderKind, UserUtil.getUserByKey(backupMappers.getUserMapper().getMappedUserKey(creator)).orElse(null));

        final Optional<Folder> newFolder = folderRepository.createFolder(newFolderData);
        if (newFolder.isPresent()) {
          if (folderKind.equals(Folder.FolderKind.TEST)) {
            testFolderCount.getAndIncrement();
          } else if (folderKind.equals(Folder.FolderKind.TESTPLAN)) {
            testPlanFolderCount.getAndIncrement();
          }
          // Both tables get the same mapping so either lookup finds a folder created here.
          registerMapping(newFolderTableName, id, newFolder.get().getID());
          registerMapping(folderTableName, id, newFolder.get().getID());
          // Created date and rank are set after creation and saved in a second write; rank is
          // always overwritten, while a null date keeps whatever creation set.
          updateFolder(createdDate, rank, newFolder.get());

          // This must run after registerMapping so children waiting on this folder can be linked,
          // and so later rows can resolve this folder as their parent.
          linkPendingChildren(id, parentId, newFolderData.getParent(), newFolder.get());
        } else {
          errorCount.getAndIncrement();
        }
      } else {
        logger.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}, {}",
            createdDate, entityId, folderType, id, name, parentId, rank, creator);
      }
    }
  }

  private boolean isEntityOutOfScope(final Long entityId, final Folder.FolderKind folderKind) {
    if (folderKind == Folder.FolderKind.TEST) {
      // A Test folder is in scope only when its entity id equals the imported project's backup id.
      return !importContext.getProject().getId().equals(entityId.toString());
    } else if (folderKind == Folder.FolderKind.TESTPLAN) {
      return !importContext.containsIssue(entityId.toString());
    } else {
      throw new NotImplementedException(unknownFolderTypeMessage);
    }
  }

  private void registerPendingFolder(final Long entityId, final Folder.FolderKind folderKind, final Long id, final Long parentId, final String name) {
    // Out-of-scope Test folders are silently dropped; only Test Plan folders can become pending.
    if (folderKind == Folder.FolderKind.TESTPLAN) {
      String entityKey = issueKeyResolver.getIssueKeyForId(entityId.toString());
      Issue issue = issueManager.getIssueObject(entityKey);
      // isIssueInScope comes from the base class; a Test Plan that is missing or not in scope
      // produces no pending entry.
      if (issueTypeService.isTestPlan(issue) && isIssueInScope(entityId)) {
        // Resolved in endTable, once the parent folders are mapped
        PendingFolder pendingFolder = new PendingFolder(parentId, issue.getId(), name);
        pendingFolders.put(id, pendingFolder);
      }
    } else if (folderKind != Folder.FolderKind.TEST) {
      throw new NotImplementedException(unknownFolderTypeMessage);
    }
  }

  private String resolveMappedId(final Long entityId, final Folder.FolderKind folderKind) {
    final String mappedEntityId;
    if (folderKind == Folder.FolderKind.TEST) {
      final String projectId = importContext.getProject().getId();
      mappedEntityId = backupMappers.getProjectMapper().getMappedId(projectId);
    } else if (folderKind == Folder.FolderKind.TESTPLAN) {
      mappedEntityId = backupMappers.getIssueMapper().getMappedId(entityId.toString());
    } else {
      throw new NotImplementedException(unknownFolderTypeMessage);
    }
    return mappedEntityId;
  }

  /**
   * Resolves the parent through the new-folder mapping only, so a parent that was matched by name
   * elsewhere is not used here.
   */
  @NotNull
  private FolderBean buildFolderBean(final String name, @Nullable final Long parentId, final Long rank,
      final String mappedEntityId, final Folder.FolderKind folderKind, @Nullable final ApplicationUser user) {
    FolderBean parent = null;
    Folder.FolderKind kind = folderKind;
    if (parentId != null) {
      final Optional<Long> mappedParentId = findMappedId(newFolderTableName, parentId);
      if (mappedParentId.isPresent()) {
        final Optional<Folder> parentFolder = folderRepository.findFolder(mappedParentId.get());
        if (parentFolder.isPresent()) {
          // A child inherits its parent's folder type, which replaces the kind read from its own
          // row.
          kind = parentFolder.get().getFolderType();
          parent = new FolderBean(parentFolder.get());
        }
      }
    }

    return new FolderBean(rank, name, parent, kind, Long.valueOf(mappedEntityId), user);
  }

  private void updateFolder(final Date createdDate, final Long rank, final Folder newFolder) {
    if (createdDate != null) {
      newFolder.setCreatedDate(createdDate);
    }
    newFolder.setRank(rank);
    folderRepository.saveFolder(newFolder);
  }

  /**
   * Remembers a folder whose parent was not imported yet and links the folders already waiting
   * for the current one as their parent.
   *
   * @param folderId id of the folder in the backup's folder table
   * @param parentId id of the parent folder in the backup's folder table
   * @param parent parent folder bean (for folders already imported into the target project)
   * @param createdFolder the current folder just imported
   */
  private void linkPendingChildren(final Long folderId, final Long parentId, final FolderBean parent,
      final Folder createdFolder) {
    // No parent was resolved in the target, so the folder is created as a root and queued to be
    // reparented once its backup parent is imported.
    if (parent == null && parentId != null) {
      childFolders.computeIfAbsent(parentId, id -> new ArrayList<>()).add(createdFolder);
    }

    if (childFolders.containsKey(folderId)) {
      reparentChildren(folderId, createdFolder);
    }
  }

  /**
   * Changes the parent of a group of folders from a given folder
   *
   * @param folderId the id of the parent folder to set
   * @param newParent the parent folder to set
   */
  private void reparentChildren(final Long folderId, final Folder newParent) {
    // Children keep their entry after being reparented, so they stay listed under this id.
    List<Folder> children = childFolders.get(folderId);
    for (Folder child : children) {
      child.setParent(newParent);
      folderRepository.saveFolder(child);
    }
  }

  @Override
  public void endTable(final String entityName) {
    if (handlesEntity(entityName)) {
      //Propagate possible IDs that could not exist when the folder was imported. See the comments in handleEntity
      Map<Long, List<Long>> mappedChildren = groupByParent(pendingFolders);
      // Root pending folders, grouped under -1, seed the walk; folders whose parent is neither
      // pending nor root are never reached.
      List<Long> children = mappedChildren.get(-1L);
      if (children != null) {
        for (Long folder : children) {
          propagateFolderId(folder, null, mappedChildren, pendingFolders);
        }
      }
      importResults.addResult(testFolderCount.get(), i18nHelper.getText("raven-import-results-test-repository-folders"));
      importResults.addResult(testPlanFolderCount.get(), i18nHelper.getText("raven-import-results-test-plan-folders"));
      testFolderCount.set(0);
      testPlanFolderCount.set(0);

      reportFailures(importResults, errorCount.get(), i18nHelper);
      // pendingFolders, childFolders and errorCount are reset here so they do not carry over to later tables.
      pendingFolders = new HashMap<>();
      childFolders = new HashMap<>();
      errorCount.set(0);
    }
  }

  /**
   * Given the set of pending folders, group them by their parents. Folders without
   * a parent are grouped under the key -1L.
   * 
   * @param folders the set of folders awaiting mapping
   * @return a HashMap where the key is the parent's ID, and the values are the pending folders
   *  of that parent.
   */
  private Map<Long, List<Long>> groupByParent(Map<Long, PendingFolder> folders) {
    Map<Long, List<Long>> parentIdMap = new HashMap<>();
    for (Map.Entry<Long, PendingFolder> entry : folders.entrySet()) {
      Long folderId = entry.getKey();
      // Uses -1 as the key for no parent, which assumes no backup folder has id -1.
      parentIdMap.computeIfAbsent(entry.getValue().parentId == null ? -1L : entry.getValue().parentId, parentId -> new ArrayList<>()).add(folderId);
    }
    return parentIdMap;
  }

  /**
   * Looks up the pending folder in the target and registers its mapping, then does the same
   * for its children, using the found folder as their parent.
   *
   * @param folderId the backup id of the pending folder
   * @param mappedParentId the id of the parent folder in the target, or null for a root folder
   * @param parentIdMap a map of folder IDs and their children
   * @param folders the set of folders that await mapping
   */
  private void propagateFolderId(Long folderId, Long mappedParentId, Map<Long, List<Long>> parentIdMap, Map<Long, PendingFolder> folders) {
    PendingFolder pendingFolder = folders.get(folderId);

    // Matches by name within the parent and Test Plan issue in the target; when nothing matches,
    // the whole subtree below this folder stays unmapped.
    Optional<Folder> folder = folderRepository.findFolderByName(pendingFolder.name, mappedParentId, pendingFolder.issueId);

    if (folder.isPresent()) {
      String targetName = folder.get().getName();
      String originName = pendingFolder.name;

      if (logger.isDebugEnabled() && Folder.FolderKind.TESTPLAN == folder.get().getFolderType()) {
        Optional.ofNullable(issueManager.getIssueObject(Long.valueOf(folder.get().getEntityId())))
            .map(Issue::getKey)
            .ifPresent(issueKey -> logger.debug("[Jira-Target dependency] Adding to mapper Folder old -> new id: TestPlan Key = {}, Folder Name in Jira-Origin = {}, Folder Name in Jira-Target = {}", issueKey, originName, targetName));
      }

      registerMapping(folderTableName, folderId, folder.get().getID());
      List<Long> children = parentIdMap.get(folderId);
      if (children != null) {
        for (Long child : children) {
          // Recursion depth follows the folder tree depth. A cycle in the backup's parent ids
          // would recurse without end.
          propagateFolderId(child, Long.valueOf(folder.get().getID()), parentIdMap, folders);
        }
      }
    }
  }

  private void reportFailures(ProjectImportResults projectImportResults, long errorCount, I18nHelper i18nHelper) {
    if (errorCount != 0) {
      projectImportResults.addError(i18nHelper.getText("raven-import-error", String.valueOf(errorCount), i18nHelper.getText("raven-import-error-folder")));
    }
  }

  /**
   * Backup parent id, target Test Plan issue id and name of a folder that will be looked up, not
   * created.
   */
  static class PendingFolder {
    private Long parentId;
    private Long issueId;
    private String name;

    PendingFolder(final Long parentId, final Long issueId, final String name) {
      this.parentId = parentId;
      this.issueId = issueId;
      this.name = name;
    }
  }

}
