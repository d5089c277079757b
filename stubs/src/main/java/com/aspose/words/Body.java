// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class Body extends Story {
    public Body(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.BODY;
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        return cloneChildren(new Body(target), target, deep);
    }
}
