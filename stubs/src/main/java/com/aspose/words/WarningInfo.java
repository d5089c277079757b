// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class WarningInfo {
    private final int warningType;
    private final String description;

    public WarningInfo(int warningType, String description) {
        this.warningType = warningType;
        this.description = description;
    }

    public int getWarningType() { return warningType; }
    public String getDescription() { return description; }
}
