// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class FieldHyperlink extends Field {
    private final String result;
    private String subAddress;

    FieldHyperlink(FieldStart start, Node end, String result) {
        super(start, end);
        this.result = result;
    }

    public String getResult() { return result; }
    public String getSubAddress() { return subAddress; }
    /**
     * This only stores the value, while Aspose.Words rewrites the field code.
     */
    public void setSubAddress(String subAddress) { this.subAddress = subAddress; }
}
