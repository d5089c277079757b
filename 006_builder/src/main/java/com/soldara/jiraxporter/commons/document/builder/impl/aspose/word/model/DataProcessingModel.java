/*
 * Carries the mutable state of a single document-processing pass: the input data and field maps,
 * plus nesting counters for each kind of block (for, same-line, table, shape, group shape, if, and
 * so on). It also tracks per-loop iterator positions, local variables, JQL iteration markers and
 * the names of images inserted so far. Callers pair each add* counter call with its matching
 * remove* call, so the isIn* checks report whether processing is currently inside that kind of
 * block. For first and last iteration checks, addIteratorVar and addMaxIteratorVar must both have
 * been called for the active variable.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.word.model;

import com.soldara.jiraxporter.commons.document.builder.api.components.ComponentContainer;
import com.soldara.jiraxporter.commons.document.builder.impl.common.utils.XporterDocumentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataProcessingModel {

    /**
     * Appended to a loop variable's name to form the key that stores that loop's last index in
     * iteratorVars.
     */
    private static final String MAXSUFIX = "_MAX";
    
    /**
     * Nesting depths. Each add* call raises one counter and each remove* call lowers it, and the
     * isIn* checks test for a value above zero, so unbalanced calls can leave a counter at zero or
     * below.
     */
    private int countShape;
    private int countGroupShape;
    private int countSameLine;
    private int countFor;
    private int countJqlFor;
    private int countForObjects;
    private int countForAggregator;
    private int countTable;
    private int countIf;
    
    private Map<String, Object> data;
    private Map<String, Object> fields;
    private Map<String, Object> staticFields;
    /**
     * Maps a variable name to the issues returned by addToClauseIssues, which are themselves keyed
     * by a string, each with its own map of values.
     */
    private Map<String, Map<String, Map<String, Object>>> clauseIssues;
    /**
     * Holds each loop variable's current index under its own name and the loop's last index under
     * name + "_MAX".
     */
    private Map<String, Integer> iteratorVars;
    private Map<String, Object> localVars;
    /**
     * Names the loop that isFirstIteration and isLastIteration test. When it is null, both of
     * those methods return true.
     */
    private String actualIteratorVar;
    private ComponentContainer componentContainer;
    
    private boolean deleteHtmlNode;
    private String lastJqlIssuesVariable;
    private String currentJqlIssuesVariableIterating;
    private int lastJqlIssuesForIndex;
    /**
     * Collects the names of inserted images. Callers receive copies of this list, so they must
     * change it through addInsertedImage and clearInsertedImages.
     */
    private List<String> insertedImages = new ArrayList<>();
    
    private Map<String, String> exportInfo;
    

    /**
     * Stores the three given maps and the container, and starts every counter at zero with empty
     * iterator, local variable, clause and export maps.
     */
    public DataProcessingModel(Map<String, Object> data, Map<String, Object> fields, Map<String, Object> staticFields,
            ComponentContainer componentContainer) {
        this.data = data;
        this.fields = fields;
        this.staticFields = staticFields;
        iteratorVars = new HashMap<>();
        localVars = new HashMap<>();
        actualIteratorVar = null;
        countSameLine = 0;
        countFor = 0;
        countJqlFor = 0;
        countForObjects = 0;
        countTable = 0;
        countIf = 0;
        countShape = 0;
        countGroupShape = 0;
        this.componentContainer = componentContainer;
        clauseIssues = new HashMap<>();
        exportInfo = new HashMap<>();
    }

    /**
     * Leaves data, fields, staticFields and the container null, so the matching setters must run
     * before anything reads them.
     */
    public DataProcessingModel() {
        data = null;
        fields = null;
        staticFields = null;
        iteratorVars = new HashMap<>();
        localVars = new HashMap<>();
        actualIteratorVar = null;
        countSameLine = 0;
        countFor = 0;
        countJqlFor = 0;
        countForObjects = 0;
        countTable = 0;
        countIf = 0;
        countShape = 0;
        countGroupShape = 0;
        componentContainer = null;
        clauseIssues = new HashMap<>();
        exportInfo = new HashMap<>();
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
    
    public Map<String, Map<String, Map<String, Object>>> getClauseIssues() {
        return clauseIssues;
    }
    /**
     * Passes the argument and this model's fields map to the utility. The map returned by
     * getClauseIssues is filled only by addToClauseIssues.
     */
    public void setClauseIssues(Map<String, Map<String, Object>> clauseIssues) {
        XporterDocumentUtils.setClauseIssues(clauseIssues, fields);
    }
    
    public void addToClauseIssues(String variableName, Map<String, Map<String, Object>> issues) {
        // A second call with the same variable name replaces the earlier issues.
        clauseIssues.put(variableName, issues);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getStaticFields() {
        return staticFields;
    }

    public void setStaticFields(Map<String, Object> staticFields) {
        this.staticFields = staticFields;
    }

    public Map<String, Integer> getIteratorVars() {
        return iteratorVars;
    }
    
    public Map<String, Object> getLocalVars() {
        return localVars;
    }
    
    public ComponentContainer getComponentContainer() {
        return componentContainer;
    }
    public void setComponentContainer(ComponentContainer componentContainer) {
        this.componentContainer = componentContainer;
    }

    public int getSameLine() {
        return countSameLine;
    }

    public void addSameLine() {
        countSameLine++;
    }
    
    public void removeSameLine() {
        countSameLine--;
    }
    
    public void addFor() {
        countFor++;
    }
    
    public void removeFor() {
        countFor--;
    }
    
    public void addForObjects() {
        countForObjects++;
    }
    
    public void removeForObjects() {
        countForObjects--;
    }
    
    public void addForAggregator() {
        countForAggregator++;
    }
    
    public void removeForAggregator() {
        countForAggregator--;
    }
    
    public void addTable() {
        countTable++;
    }
    
    public void removeTable() {
        countTable--;
    }

    public void addShape() {
        countShape++;
    }

    public void addGroupShape() {
        countGroupShape++;
    }

    public void removeGroupShape() {
        countGroupShape--;
    }

    public void removeShape() {
        countShape--;
    }
    
    public void addIf() {
        countIf++;
    }
    
    public void removeIf() {
        countIf--;
    }
    
    /**
     * Returns true while at least one same-line block is open.
     */
    public boolean isInSameLine() {
        return countSameLine > 0;
    }
    
    public boolean isInFor() {
        return (countFor > 0);
    }
    
    /**
     * Returns the raw depth of for blocks, for example 2 inside a for nested within another for.
     */
    public int getForLevel() {
        return countFor;
    }
    
    public int getForAggregatorLevel(){
        return countForAggregator;
    }

    public boolean isInForObjects() {
        return (countForObjects > 0);
    }
    
    public boolean isInTable() {
        return (countTable > 0);
    }

    public boolean isInShape() {
        return (countShape > 0);
    }

    public boolean isInGroupShape() {
        return (countGroupShape > 0);
    }
    
    public boolean isInIf() {
        return (countIf > 0);
    }
    
    public void addIteratorVar(String varName, Integer value) {
        // Sets or overwrites the current index of a loop variable. Call this for each pass,
        // starting at 0, so that isFirstIteration can match it.
        iteratorVars.put(varName, value);
    }
    
    /**
     * Removes both the index key and the "_MAX" key, and also clears actualIteratorVar even if it
     * named a different loop. After an inner loop ends, first and last checks therefore return
     * true until setActualIteratorVar is called again for the outer loop.
     */
    public void removeIteratorVar(String varName) {
        iteratorVars.remove(varName);
        iteratorVars.remove(varName + MAXSUFIX);
        actualIteratorVar = null;
    }
    
    public void setActualIteratorVar(String var) {
        this.actualIteratorVar = var;
    }
    
    public void addLocalVar(String var, Object value) {
        localVars.put(var, value);
    }
    
    /**
     * Makes this variable the active loop and stores its last index as count - 1. For example,
     * count 3 stores "i_MAX" = 2, and count 0 stores -1, which no index from 0 upward can ever
     * equal.
     */
    public void addMaxIteratorVar(String var, int count) {
        this.actualIteratorVar = var;
        iteratorVars.put(var + MAXSUFIX, count - 1);
    }
    
    /**
     * Compares the active loop's index with its stored maximum. With "i" = 2 and "i_MAX" = 2 this
     * returns true. If either key is missing while a variable is active, unboxing the null value
     * throws NullPointerException.
     */
    public boolean isLastIteration() {
        if (this.actualIteratorVar != null) {
            int actualCount = iteratorVars.get(this.actualIteratorVar).intValue();
            int maxCount = iteratorVars.get(this.actualIteratorVar + MAXSUFIX).intValue();
            return actualCount == maxCount;
        }
        return true;
    }

    /**
     * Returns true when the active loop's index is 0. It needs only the index key, not the "_MAX"
     * key.
     */
    public boolean isFirstIteration() {
        if (this.actualIteratorVar != null) {
            int actualCount = iteratorVars.get(this.actualIteratorVar).intValue();
            return actualCount == 0;
        }
        return true;
    }

    public boolean isDeleteHtmlNode() {
        return deleteHtmlNode;
    }
    
    public void setDeleteHtmlNode(boolean deleteHtmlNode) {
        this.deleteHtmlNode = deleteHtmlNode;
    }
    
    public String getLastJqlIssuesVariable() {
        return lastJqlIssuesVariable;
    }
    
    public void setLastJqlIssuesVariable(String lastJqlIssuesVariable) {
        this.lastJqlIssuesVariable = lastJqlIssuesVariable;
    }
    
    public String getCurrentJqlIssuesVariableIterating() {
        return currentJqlIssuesVariableIterating;
    }
    
    public void setCurrentJqlIssuesVariableIterating(String currentJqlIssuesVariableIterating) {
        this.currentJqlIssuesVariableIterating = currentJqlIssuesVariableIterating;
    }
    
    public int getLastJqlIssuesForIndex() {
        return lastJqlIssuesForIndex;
    }

    public void setLastJqlIssuesForIndex(int lastJqlIssuesForIndex) {
        this.lastJqlIssuesForIndex = lastJqlIssuesForIndex;
    }
    
    public int getCountJqlFor() {
        return countJqlFor;
    }
    
    public void addJqlFor() {
        countJqlFor++;
    }
    
    public void removeJqlFor() {
        countJqlFor--;
    }

    public List<String> getInsertedImages() {
        // Returns a copy, so changes the caller makes to the result do not reach this model.
        return new ArrayList<>(insertedImages);
    }

    public void clearInsertedImages() {
        insertedImages.clear();
    }

    public void addInsertedImage(String img) {
        insertedImages.add(img);
    }

    public Map<String, String> getExportInfo() {
        return exportInfo;
    }

    /**
     * Replaces the export map by reference, so later changes to the caller's map are visible
     * through getExportInfo.
     */
    public void setExportInfo(HashMap<String, String> exportInfo) {
        this.exportInfo = exportInfo;
    }
}
