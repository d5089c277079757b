/*
 * Describes a test folder as a node in a tree: id, rank, name, child folders of the same type, two
 * test counts, a user key and a list of test ids. Because children holds the same bean type,
 * serializing one folder writes its whole subtree. There are no setters, so values come from the
 * eight-argument constructor or from field deserialization.
 */
package com.soldara.raven.cmj.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.soldara.raven.DoNotObfuscate;

import java.util.List;

/**
 * A test folder bean.
 */
@DoNotObfuscate
public class TestFolderCMJBean {

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int id;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private long rank;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String name;

    /**
     * Nested folders of the same type. The list is stored and returned as passed, not copied, so
     * changes to the caller's list show through.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<TestFolderCMJBean> children;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int testCount;

    /**
     * Kept separately from testCount. Nothing in this class derives either count from the other or
     * from the children.
     */
    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private int totalTestCount;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private String userKey;

    @JsonProperty
    @org.codehaus.jackson.annotate.JsonProperty
    private List<Long> folderTestsIds;

    public TestFolderCMJBean() {
    }

    /**
     * Both counts are ints and sit next to each other, so swapping testCount and totalTestCount at
     * a call site still compiles without any warning.
     */
    public TestFolderCMJBean(final int id, final long rank, final String name, final List<TestFolderCMJBean> children,
                             final int testCount, final int totalTestCount, final String userKey, final List<Long> folderTestsIds) {
        this.id = id;
        this.rank = rank;
        this.name = name;
        this.children = children;
        this.testCount = testCount;
        this.totalTestCount = totalTestCount;
        this.userKey = userKey;
        this.folderTestsIds = folderTestsIds;
    }

    public int getId() {
        return id;
    }

    public long getRank() {
        return rank;
    }

    public String getName() {
        return name;
    }

    public List<TestFolderCMJBean> getChildren() {
        return children;
    }

    public int getTestCount() {
        return testCount;
    }

    public int getTotalTestCount() {
        return totalTestCount;
    }

    public String getUserKey() {
        return userKey;
    }

    public List<Long> getFolderTestsIds() {
        return folderTestsIds;
    }
}
