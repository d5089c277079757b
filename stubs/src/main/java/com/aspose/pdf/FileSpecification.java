// Stand-in for the Aspose.PDF API (com.aspose.pdf).
package com.aspose.pdf;

import java.io.InputStream;

public class FileSpecification {
    private InputStream contents;
    private boolean includeContents;
    private String description;
    private String name;

    public InputStream getContents() { return contents; }
    public void setContents(InputStream contents) { this.contents = contents; }
    public boolean getIncludeContents() { return includeContents; }
    public void setIncludeContents(boolean includeContents) { this.includeContents = includeContents; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
