// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public final class ResourceLoadingAction {
    public static final int DEFAULT = 0;
    public static final int SKIP = 1;
    public static final int USER_PROVIDED = 2;

    private ResourceLoadingAction() {
    }
}
