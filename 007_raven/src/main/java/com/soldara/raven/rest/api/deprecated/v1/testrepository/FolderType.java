package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.soldara.raven.model.Folder;
import com.soldara.raven.util.OperationResult;

import java.util.Set;

/**
 * The owner of a test repository: a project (TEST) or a test plan (TEST_PLAN).
 */
public enum FolderType {
    /**
     * Each constant maps to its folder kind and picks the helper methods for its tests: project
     * key and id for TEST, test plan key and id for TEST_PLAN.
     */
    TEST(Folder.FolderKind.TEST) {
        @Override
        public String getJql(FolderTypeHelper helper, String key) {
            return helper.getTestsJqlForProject(key);
        }

        @Override
        public OperationResult<Set<Long>> getTestIds(FolderTypeHelper helper, long id) {
            return helper.getProjectTestIds(id);
        }
    },
    TEST_PLAN(Folder.FolderKind.TESTPLAN) {
        @Override
        public String getJql(FolderTypeHelper helper, String key) {
            return helper.getTestPlanTestsJql(key);
        }

        @Override
        public OperationResult<Set<Long>> getTestIds(FolderTypeHelper helper, long id) {
            return helper.getTestPlanTestIds(id);
        }
    };

    /**
     * The folder kind stored for this owner type.
     */
    private final Folder.FolderKind folderKind;

    FolderType(Folder.FolderKind folderKind) {
        this.folderKind = folderKind;
    }

    public Folder.FolderKind getFolderKind() {
        return folderKind;
    }

    /**
     * The JQL of the tests that belong in the repository of the entity with the key.
     */
    public abstract String getJql(FolderTypeHelper helper, String key);

    /**
     * The ids of the tests that belong in the repository of the entity with the id.
     */
    public abstract OperationResult<Set<Long>> getTestIds(FolderTypeHelper helper, long id);
}
