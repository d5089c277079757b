/*
 * Builds one Lucene query from a field name and a text phrase.
 */
package com.soldara.raven.query;

import org.apache.lucene.search.Query;

interface FieldQueryFactory {

    Query build(String key, String phrase);
}
