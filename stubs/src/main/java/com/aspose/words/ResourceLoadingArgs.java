// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class ResourceLoadingArgs {
    private final String originalUri;
    private final int resourceType;
    private byte[] data;

    public ResourceLoadingArgs(String originalUri, int resourceType) {
        this.originalUri = originalUri;
        this.resourceType = resourceType;
    }

    public String getOriginalUri() { return originalUri; }
    public int getResourceType() { return resourceType; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
