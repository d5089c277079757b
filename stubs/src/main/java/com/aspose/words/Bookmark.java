// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** A bookmark: its start and end nodes share the name. */
public class Bookmark {
    private final BookmarkStart start;
    private final BookmarkEnd end;

    Bookmark(BookmarkStart start, BookmarkEnd end) {
        this.start = start;
        this.end = end;
    }

    public BookmarkStart getBookmarkStart() { return start; }
    public BookmarkEnd getBookmarkEnd() { return end; }
    public String getName() { return start.getName(); }

    public void setName(String name) {
        start.setName(name);
        if (end != null) {
            end.setName(name);
        }
    }
}
