// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

public class GroupShape extends CompositeNode {
    public GroupShape(DocumentBase document) {
        super(document);
    }

    @Override
    public int getNodeType() {
        return NodeType.GROUP_SHAPE;
    }

    @Override
    Node cloneTo(DocumentBase target, boolean deep) {
        return cloneChildren(new GroupShape(target), target, deep);
    }
}
