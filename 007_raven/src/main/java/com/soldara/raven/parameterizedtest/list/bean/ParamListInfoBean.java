package com.soldara.raven.parameterizedtest.list.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The dataset parameters that use one or more value lists, and the options of the list.
 */
@DoNotObfuscate
public class ParamListInfoBean {

    /**
     * The fields are private and final, and are serialized through these annotations.
     */
    @JsonProperty
    private final List<ParamInfo> parameters;

    @JsonProperty
    private final List<ParamListOptionBean> options;

    public ParamListInfoBean(List<ParamDBBean> parameters, List<ParamListOptionBean> options) {
        // Both lists are copied, so later changes to the arguments do not reach the bean. Neither
        // argument may be null.
        this.parameters = parameters.stream().map(ParamInfo::new).collect(Collectors.toList());
        this.options = new ArrayList<>(options);
    }

    public List<ParamInfo> getParameters() {
        return parameters;
    }

    public List<ParamListOptionBean> getOptions() {
        return options;
    }

    /**
     * One parameter: its id, name and the entity whose dataset holds it.
     */
    @DoNotObfuscate
    public static class ParamInfo {

        @JsonProperty
        private final int id;

        @JsonProperty
        private final String name;

        @JsonProperty
        private final String entityType;

        @JsonProperty
        private final long entityId;

        ParamInfo(ParamDBBean param) {
            this.id = param.getID();
            this.name = param.getName();
            // A parameter without an entity type is serialized with a null type instead of failing
            // on name().
            this.entityType = param.getParamEntityType() == null ? null : param.getParamEntityType().name();
            this.entityId = param.getEntityId();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEntityType() {
            return entityType;
        }

        public long getEntityId() {
            return entityId;
        }
    }
}
