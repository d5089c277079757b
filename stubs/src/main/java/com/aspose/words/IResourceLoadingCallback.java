// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

/** Asked for each outside resource a loaded document links; returns a {@link ResourceLoadingAction}. */
public interface IResourceLoadingCallback {
    int resourceLoading(ResourceLoadingArgs args) throws Exception;
}
