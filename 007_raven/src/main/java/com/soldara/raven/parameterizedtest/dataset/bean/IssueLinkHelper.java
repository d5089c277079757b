package com.soldara.raven.parameterizedtest.dataset.bean;

/**
 * The type information of a dataset parameter: its type and, for list parameters (see
 * {@link ListParamBean}), its list.
 */
public class IssueLinkHelper {

    private final ParamType type;

    /**
     * Plain parameter types use this class directly. List types use ListParamBean.
     */
    public IssueLinkHelper(ParamType type) {
        this.type = type;
    }

    public ParamType getType() {
        return type;
    }
}
