/*
 * Describes a requested field by name, with nested child fields and flags asking for first, last
 * and per-iteration output. Instances with the same name are equal and can be merged. The name
 * helpers strip an index suffix, whitespace or a dotted prefix for the different lookups the
 * mappers make.
 */
package com.soldara.raven.document.generator.mapping;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MappingField {

    private final String fieldName;

    private final Set<MappingField> children;

    private boolean hasFirst;

    private boolean hasLast;

    private boolean isIteration;

    public MappingField(String fieldName, Set<MappingField> children) {
        this.fieldName = fieldName;
        // Children are copied here and in getChildren, so callers can change this set only through
        // merge.
        this.children = new HashSet<>(children);
        this.hasFirst = false;
        this.hasLast = false;
        this.isIteration = false;
    }

    public MappingField(String fieldName) {
        this.fieldName = fieldName;
        this.children = new HashSet<>();
        this.hasFirst = false;
        this.hasLast = false;
        this.isIteration = false;
    }

    public MappingField(String fieldName, boolean hasFirst, boolean hasLast, boolean isIteration) {
        this.fieldName = fieldName;
        this.children = new HashSet<>();
        this.hasFirst = hasFirst;
        this.hasLast = hasLast;
        this.isIteration = isIteration;
    }

    public MappingField(String fieldName, Set<MappingField> children, boolean hasFirst, boolean hasLast, boolean isIteration) {
        this.fieldName = fieldName;
        this.children = new HashSet<>(children);
        this.hasFirst = hasFirst;
        this.hasLast = hasLast;
        this.isIteration = isIteration;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Set<MappingField> getChildren() {
        return new HashSet<>(children);
    }

    public boolean hasFirst() {
        return hasFirst;
    }

    public boolean hasLast() {
        return hasLast;
    }

    /**
     * Equality and hash use only fieldName, so a set keeps one entry per name whatever its
     * children or flags.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MappingField && this.fieldName.equals(((MappingField) obj).getFieldName());
    }

    @Override
    public int hashCode() {
        return fieldName.hashCode();
    }

    public boolean isIteration() {
        return isIteration;
    }

    /**
     * Returns the text before the first '[' when the name holds a bracketed part, so "Links[2]"
     * gives "Links"; otherwise the whole name is returned.
     */
    public String getProcessingFieldName() {
        Matcher iteratorMatcher = Pattern.compile("(.*)\\[(.*?)]").matcher(fieldName);

        return iteratorMatcher.find() ? fieldName.substring(0, fieldName.indexOf('[')) : fieldName;
    }

    /**
     * "Due Date" becomes "DueDate".
     */
    public String getSimpleFieldName() {
        return fieldName.replaceAll("\\s+", "");
    }

    /**
     * With no '.', indexOf gives -1 and the whole name is returned; "Steps.Action" gives "Action".
     */
    public String getSimpleInnerFieldName() {
        return fieldName.substring(fieldName.indexOf('.') + 1);
    }

    public boolean hasChildren() {
        return !this.children.isEmpty();
    }

    /**
     * Unequal names are rejected with false; otherwise the children are unioned and each flag is
     * ORed.
     */
    public boolean merge(MappingField mappingField) {
        if (!mappingField.equals(this)) {
            return false;
        }
        this.children.addAll(mappingField.getChildren());
        this.hasFirst = this.hasFirst || mappingField.hasFirst();
        this.hasLast = this.hasLast || mappingField.hasLast();
        this.isIteration = this.isIteration || mappingField.isIteration();
        return true;
    }
}
