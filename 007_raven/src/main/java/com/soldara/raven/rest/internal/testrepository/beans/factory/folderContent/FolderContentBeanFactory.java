package com.soldara.raven.rest.internal.testrepository.beans.factory.folderContent;

import java.util.List;
import java.util.Set;

/**
 * Builds the beans of a test repository's folders and tests for one owner (a project or a test
 * plan).
 */
public interface FolderContentBeanFactory {

    /**
     * The folder tree below the folder with the id, holding the given tests (by key and id).
     */
    Object createTree(List<String> testKeys, Set<Long> testIds, int folderId);
}
