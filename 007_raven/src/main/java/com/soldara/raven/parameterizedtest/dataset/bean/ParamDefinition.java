package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * A parameter of a dataset: id (-1 when not stored), name, rank (its column), whether it takes part in
 * combinations, and its type information.
 */
public class ParamDefinition {

    private final long id;
    private final String name;
    private final int rank;
    private final boolean combinatorial;
    private final IssueLinkHelper typeInfo;

    public ParamDefinition(long id, String name, int rank, boolean combinatorial, IssueLinkHelper typeInfo) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.combinatorial = combinatorial;
        this.typeInfo = typeInfo;
    }

    /**
     * For a definition not yet stored: the id is -1.
     */
    public ParamDefinition(String name, int rank, boolean combinatorial, IssueLinkHelper typeInfo) {
        this(-1, name, rank, combinatorial, typeInfo);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public boolean isCombinatorial() {
        return combinatorial;
    }

    public IssueLinkHelper getTypeInfo() {
        return typeInfo;
    }

    /** True for a list parameter. */
    public boolean isComplex() {
        // This goes by the declared type, not by the class of typeInfo, and null typeInfo is not
        // complex. ParamType's list handling instead needs a ListParamBean.
        return typeInfo != null && typeInfo.getType() == ParamType.LIST;
    }
}
