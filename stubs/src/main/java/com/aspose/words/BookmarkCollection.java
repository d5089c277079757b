// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.util.ArrayList;

public class BookmarkCollection extends ArrayList<Bookmark> {
}
