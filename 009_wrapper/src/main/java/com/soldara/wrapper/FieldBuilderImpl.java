package com.soldara.wrapper;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

/**
 * Creates the fields with the Lucene field classes of the index.
 */
public class FieldBuilderImpl implements FieldBuilder {

    @Override
    public IndexableField createStringField(String name, String value, Field.Store store) {
        // The whole value is indexed as one term without analysis, so only the exact value
        // matches.
        return new StringField(name, value, store);
    }

    @Override
    public IndexableField createSortedSetDocValuesField(String name, String value) {
        // This is doc values only, used for sorting and faceting; term queries on it find nothing.
        return new SortedSetDocValuesField(name, new BytesRef(value));
    }

    @Override
    public IndexableField createStoredField(String name, String value) {
        // The value is stored for reading back but not indexed, so no query matches on it.
        return new StoredField(name, value);
    }
}
