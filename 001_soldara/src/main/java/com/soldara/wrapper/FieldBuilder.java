package com.soldara.wrapper;

import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;

/**
 * Creates the Lucene fields that custom field indexers add to an issue document.
 */
public interface FieldBuilder {

    /**
     * An indexed, untokenized string field.
     */
    IndexableField createStringField(String name, String value, Field.Store store);

    /**
     * A doc-values field for sorting on one of several values.
     */
    IndexableField createSortedSetDocValuesField(String name, String value);

    /**
     * A stored field that is not indexed.
     */
    IndexableField createStoredField(String name, String value);
}
