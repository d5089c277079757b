package com.soldara.raven.model;

/**
 * The kind of a node in a test repository tree; Folder.FolderKind is the one in use.
 */
public interface NodeType {

    /**
     * Enums implement this through their own name(), as Folder.FolderKind does.
     */
    String name();
}
