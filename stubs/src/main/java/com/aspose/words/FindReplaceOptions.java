// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class FindReplaceOptions {
    private IReplacingCallback replacingCallback;
    private int direction = FindReplaceDirection.FORWARD;
    private boolean legacyMode;
    private boolean useLegacyOrder;

    public FindReplaceOptions() {
    }

    public FindReplaceOptions(IReplacingCallback replacingCallback) {
        this.replacingCallback = replacingCallback;
    }

    public IReplacingCallback getReplacingCallback() { return replacingCallback; }
    public void setReplacingCallback(IReplacingCallback replacingCallback) { this.replacingCallback = replacingCallback; }
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public boolean getLegacyMode() { return legacyMode; }
    public void setLegacyMode(boolean legacyMode) { this.legacyMode = legacyMode; }
    public boolean getUseLegacyOrder() { return useLegacyOrder; }
    public void setUseLegacyOrder(boolean useLegacyOrder) { this.useLegacyOrder = useLegacyOrder; }
}
