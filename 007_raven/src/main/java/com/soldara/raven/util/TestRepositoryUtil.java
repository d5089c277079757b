/*
 * Helpers for slash-separated test repository paths and for ordering the folders and tests of a
 * repository tree. Trees arrive as child-to-parent maps. reverseIntoMultiMap turns them into
 * parent-to-children lists, filing a null parent under 0 as the root key. flatAndSortTree walks
 * from those roots depth-first, placing each folder before its children, and getSortedTests lists
 * each folder's tests in that folder order.
 */
package com.soldara.raven.util;

import com.soldara.raven.beans.testrepository.FolderBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

public class TestRepositoryUtil {

    private TestRepositoryUtil() {
        throw new Error();
    }

    public static String trimRepositoryPath(String path) {
        // Paths made only of "/" are returned unchanged instead of being joined to "". split drops
        // trailing empty parts, so " a / b /" becomes "a/b".
        if (StringUtils.isNotBlank(path) && StringUtils.countMatches(path, "/") < path.length()) {
            path = Stream.of(path.split("/"))
                    .map(String::trim)
                    .collect(joining("/"));
        }
        return path;
    }

    public static List<String> splitPath(String parentRepoPath) {
        if (StringUtils.isBlank(parentRepoPath)) {
            return new ArrayList<>();
        }
        // Empty segments are dropped before trimming, so whitespace-only segments stay as "": "a/
        // /b" gives ["a", "", "b"].
        return Stream.of(parentRepoPath.split("/"))
                .filter(StringUtils::isNotEmpty)
                .map(String::trim).collect(toList());
    }

    public static boolean isPathValid(String repositoryPath) {
        // Blank counts as valid; otherwise at least one character other than "/" is needed, so
        // "//" is invalid.
        return StringUtils.isBlank(repositoryPath)
                || repositoryPath.replaceAll("/", "").length() > 0;
    }

    public static String getRepositoryPath(FolderBean folder, FolderBean parentFolder) {
        if (folder.getTestRepositoryPath() != null) {
            return folder.getTestRepositoryPath();
        }

        if (parentFolder != null) {
            // The parent's path gets a trailing "/" so a child name can be appended; with no
            // parent path, "" is returned.
            return parentFolder.getTestRepositoryPath() != null ? parentFolder.getTestRepositoryPath() + "/" : "";
        }
        return "";
    }

    public static List<Long> getSortedTests(Map<Long/*folder*/, Long/*parent*/> folderTree, Map<Long/*test*/, Long/*folder*/> tests) {
        List<Long> sortedFolders = flatAndSortTree(folderTree);
        Map<Long/*folder*/, List<Long/*test*/>> testsByFolder = reverseIntoMultiMap(tests);

        // Folders without tests add nothing, and tests whose folder is not reachable in the tree
        // are left out. With tree {1→null, 2→1} and tests {10→2, 11→1}, the result is [11, 10].
        return sortedFolders.stream()
                .map(folderId -> testsByFolder.getOrDefault(folderId, emptyList()))
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }

    static List<Long> flatAndSortTree(Map<Long/*folder*/, Long/*parent*/> folderTree) {
        Map<Long/*parent*/, List<Long/*folder*/>> treeChildren = reverseIntoMultiMap(folderTree);
        // Only folders with a null or 0 parent are roots, taken in input iteration order. With no
        // roots the result is empty, and folders not reachable from a root are omitted.
        List<Long/*rootFolderId*/> roots = treeChildren.getOrDefault(0L, emptyList());

        if (CollectionUtils.isEmpty(roots)) {
            return emptyList();
        }

        List<Long> sorted = new ArrayList<>();
        roots.forEach(rootId -> sortChildren(rootId, treeChildren, sorted));
        return sorted;
    }

    /**
     * Recursion assumes the tree has no cycles reachable from a root.
     */
    static void sortChildren(Long parentId, Map<Long/*parent*/, List<Long/*child*/>> treeChildren, List<Long> sortedFolders){
        sortedFolders.add(parentId);
        List<Long> children = treeChildren.getOrDefault(parentId, emptyList());
        children.forEach(childId -> sortChildren(childId, treeChildren, sortedFolders));
    }

    public static Map<Long/*parentId*/, List<Long/*childId*/>> reverseIntoMultiMap(final Map<Long/*childId*/, Long/*parentId*/> childHasParent) {
        final Map<Long, List<Long>> parentHasChildren = new LinkedHashMap<>();
        childHasParent.entrySet().forEach(entry -> insert(entry, parentHasChildren));
        return parentHasChildren;
    }

    private static void insert(final Map.Entry<Long /*childId*/, Long /*parentId*/> entry, final Map<Long, List<Long>> parentHasChildren) {
        // A LinkedHashMap in the caller keeps parents, and children within each list, in the
        // input's iteration order.
        parentHasChildren.computeIfAbsent(entry.getValue() == null ? 0L : entry.getValue(), k -> { return new ArrayList<>(); })
                .add(entry.getKey());
    }

    /**
     * treeParent maps a parent to its children, as reverseIntoMultiMap returns. The result starts
     * with folderId, followed by each subtree in the same way, e.g. {1:[2,3], 2:[4]} from 1 gives
     * [1, 2, 4, 3].
     */
    public static List<Long> getDescendantFolders(Map<Long, List<Long>> treeParent, long folderId) {
        List<Long> descendantFolders = new ArrayList<>();
        descendantFolders.add(folderId);

        descendantFolders.addAll(
                treeParent.getOrDefault(folderId, Collections.emptyList()).stream()
                        .map(id->getDescendantFolders(treeParent, id))
                        .flatMap(Collection::stream)
                        .collect(toList())
        );
        return descendantFolders;
    }
}
