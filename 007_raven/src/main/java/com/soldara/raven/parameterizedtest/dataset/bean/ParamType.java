package com.soldara.raven.parameterizedtest.dataset.bean;

import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.rest.internal.parameterizedtest.bean.ParamTypeInfoRestBean;
import com.soldara.raven.service.ParamTypeManager;

import java.util.Optional;

/**
 * The types of dataset parameters: free text, or a value of a list.
 */
public enum ParamType {

    TEXT {
        @Override
        public Optional<? extends ParamDBBean> createParam(ParamTypeManager manager, DatasetParam param) {
            // A text parameter has no list, so no list id is passed.
            return manager.createParam(param, null);
        }

        @Override
        public IssueLinkHelper toTypeInfo(ParamTypeManager manager, ParamTypeInfoRestBean info) {
            return new IssueLinkHelper(TEXT);
        }

        @Override
        public Optional<ParamTypeInfoRestBean> toTypeInfoRestBean(ParamTypeManager manager, ParamDefinition definition) {
            return Optional.of(ParamTypeInfoRestBean.ofTextParam(TEXT));
        }
    },

    LIST {
        @Override
        public Optional<? extends ParamDBBean> createParam(ParamTypeManager manager, DatasetParam param) {
            // Nothing is stored, and the result is empty, when the definition is null or its type
            // info is not a ListParamBean, even if that type info is typed LIST.
            return listInfo(param.getDefinition()).flatMap(list -> manager.createParam(param, list.getListId()));
        }

        @Override
        public IssueLinkHelper toTypeInfo(ParamTypeManager manager, ParamTypeInfoRestBean info) {
            // Takes the list id and options from the REST form. Null options become an empty list,
            // as ListParamBean defines.
            return new ListParamBean(info.getListId(), info.getOptions());
        }

        // Empty when listInfo finds no list, or when a shared list's scope cannot be found.
        @Override
        public Optional<ParamTypeInfoRestBean> toTypeInfoRestBean(ParamTypeManager manager, ParamDefinition definition) {
            // A list of the parameter's own has no id; a shared list gives the scope it was made in.
            return listInfo(definition).flatMap(list -> (list.getListId() == null
                    ? Optional.of(CreationScope.PARAMETER_AD_HOC)
                    : manager.findListScope(list.getListId()))
                    .map(scope -> ParamTypeInfoRestBean.ofListParam(LIST, list.getValues(), list.getListId(), scope)));
        }
    };

    /** Stores the parameter of a dataset; empty when it cannot be stored. */
    public abstract Optional<? extends ParamDBBean> createParam(ParamTypeManager manager, DatasetParam param);

    /** The type information of a parameter read from the REST form. */
    public abstract IssueLinkHelper toTypeInfo(ParamTypeManager manager, ParamTypeInfoRestBean info);

    /** The REST form of the parameter's type information; empty when it cannot be resolved. */
    public abstract Optional<ParamTypeInfoRestBean> toTypeInfoRestBean(ParamTypeManager manager, ParamDefinition definition);

    /**
     * Empty for a null definition, null type info, or type info of any class other than
     * ListParamBean.
     */
    private static Optional<ListParamBean> listInfo(ParamDefinition definition) {
        return Optional.ofNullable(definition)
                .map(ParamDefinition::getTypeInfo)
                .filter(ListParamBean.class::isInstance)
                .map(ListParamBean.class::cast);
    }
}
