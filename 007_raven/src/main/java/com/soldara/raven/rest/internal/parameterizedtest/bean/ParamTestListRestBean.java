/*
 * REST form of a parameter test list that Jackson fills from JSON and that toParamTestListBean
 * converts into the domain ParamTestListBean. The conversion supplies defaults and checks. A null
 * id becomes -1, a null option list becomes empty, and null options are dropped. The entity id is
 * forced to -1 for GLOBAL scope and required for every other scope.
 */
package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamTestListRestBean {

    @JsonProperty
    private Integer id;

    @JsonProperty
    private String name;

    @JsonProperty
    private Long entityId;

    @JsonProperty
    private CreationScope scope;

    @JsonProperty
    private List<ParamTestListOptRestBean> options;

    public ParamTestListRestBean() {
        //Default constructor for jackson
    }

    public ParamTestListRestBean(Integer id, String name, Long entityId,
                                 CreationScope scope, List<ParamTestListOptRestBean> options) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.scope = scope;
        this.options = options;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public CreationScope getScope() {
        return scope;
    }

    public void setScope(CreationScope scope) {
        this.scope = scope;
    }

    public List<ParamTestListOptRestBean> getOptions() {
        return options;
    }

    public void setOptions(List<ParamTestListOptRestBean> options) {
        this.options = options;
    }

    public ParamTestListBean toParamTestListBean() {
        // A request without an id produces a domain bean whose id is -1.
        var id = Optional.ofNullable(this.id).orElse(-1);
        // Null entries are filtered out before conversion, so toParamTestListOptBean never
        // receives null; for example [a, null, b] yields two options.
        var options = Optional.ofNullable(this.options)
                .orElseGet(Collections::emptyList)
                .stream()
                .filter(Objects::nonNull)
                .map(ParamTestListOptRestBean::toParamTestListOptBean)
                .collect(Collectors.toList());
        // Because convertEntityId can throw, the whole conversion fails rather than returning a
        // bean without an entity id.
        return new ParamTestListBean(id, name, convertEntityId(), scope, options);
    }

    /**
     * GLOBAL scope ignores any sent entityId and returns -1. Any other scope, including a null
     * scope, needs entityId, and a null entityId throws IllegalStateException; a present value is
     * unboxed to long.
     */
    private long convertEntityId() {
        if (scope == CreationScope.GLOBAL) {
            return -1L;
        }
        return Optional.ofNullable(entityId)
                .orElseThrow(() -> new IllegalStateException("Invalid entityId "));
    }
}
