/*
 * Holds a chart expression, inherited from the base model, together with an OLE-format flag, a
 * progId string and a processed flag. Until a setter runs, the flags are false and progId is null.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

public class ChartModel extends BaseModel{

    private boolean isOleFormat;

    private String progId;

    private boolean processed;

    public ChartModel() {
    }

    public boolean isOleFormat() {
        return isOleFormat;
    }

    public void setisOleFormat(boolean isOleFormat) {
        this.isOleFormat = isOleFormat;
    }

    public String getProgId() {
        return progId;
    }

    public void setProgId(String progId) {
        this.progId = progId;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
