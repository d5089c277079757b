/*
 * Carries a folder import's result: a map from source folder ID to repository folder ID, plus the
 * error messages gathered, both held as the references passed in.
 */
package com.soldara.raven.hpqcimport.connector;

import java.util.List;
import java.util.Map;

public class FolderImportResponse {
    private final Map<Long, Integer> folderMap;
    private final List<String> errors;

    public FolderImportResponse(Map<Long, Integer> folderMap, List<String> errors) {
        this.folderMap = folderMap;
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }

    public Map<Long, Integer> getFolderMap() {
        return folderMap;
    }
}
