/*
 * Pairs an ImportResponse of HPQCTestObject items with a count of items created, both fixed at
 * construction and only readable afterwards.
 */
package com.soldara.raven.hpqcimport;

import com.soldara.raven.hpqcimport.connector.ImportResponse;
import com.soldara.raven.hpqcimport.model.HPQCTestObject;

public class HPQCImportResponseBean {

    private final ImportResponse<HPQCTestObject> importResponse;
    /**
     * A boxed Integer, and the constructor does not check it, so it may be null.
     */
    private final Integer totalCreated;

    public HPQCImportResponseBean(ImportResponse<HPQCTestObject> importResponse, Integer totalCreated) {
        this.importResponse = importResponse;
        this.totalCreated = totalCreated;
    }

    public Integer getTotalCreated() {
        return totalCreated;
    }

    public ImportResponse<HPQCTestObject> getImportResponse() {
        return importResponse;
    }
}
