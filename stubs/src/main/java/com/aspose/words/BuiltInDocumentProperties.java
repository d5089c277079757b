// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** The built-in properties of a document: title, subject, author, keywords, comments and category. */
public class BuiltInDocumentProperties extends DocumentPropertyCollection {
    BuiltInDocumentProperties() {
        // Only six here; Aspose.Words has many more.
        for (String name : new String[] {"Title", "Subject", "Author", "Keywords", "Comments", "Category"}) {
            add(name, "");
        }
    }
}
