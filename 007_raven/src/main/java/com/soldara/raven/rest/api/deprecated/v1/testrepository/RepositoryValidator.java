package com.soldara.raven.rest.api.deprecated.v1.testrepository;

import com.soldara.raven.model.Folder;
import com.soldara.raven.util.OperationResult;

import java.util.Collection;
import java.util.Set;

/**
 * Checks requests on the test repository of one owner (a project or a test plan) against its
 * folders and the tests that belong in it, before anything is changed.
 */
public interface RepositoryValidator {

    /**
     * The folder with the id, when it belongs to this repository.
     */
    OperationResult<Folder> validateFolder(long folderId);

    /**
     * The folder at the path ("a/b/c"), when every folder of the path exists in this repository.
     */
    OperationResult<Folder> validateFolderPath(String folderPath);

    /**
     * The name as it is stored (trimmed), when a new folder may take it under the parent (null, 0
     * or -1 for the top level): not blank, no path separator, no sibling of the same name.
     */
    OperationResult<String> validateFolderName(String name, Long parentId);

    /**
     * The folder, when it may move under the new parent (null, 0 or -1 for the top level): both
     * in this repository, not into itself or one of its sub-folders, no sibling of the same name
     * there.
     */
    OperationResult<Folder> validateMove(long folderId, Long newParentId);

    /**
     * The ids of the tests with the keys, when every key names a test that belongs in this
     * repository; otherwise a failure naming each key that does not.
     */
    OperationResult<Set<Long>> validateTests(Collection<String> testKeys);
}
