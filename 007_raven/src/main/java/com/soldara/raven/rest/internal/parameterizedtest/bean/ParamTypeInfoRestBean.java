/*
 * Describes a parameter's type over REST: the ParamType and, for list parameters, the option
 * strings, the list id and the list's creation scope. ofTextParam leaves the three list fields
 * null, while ofListParam fills them. Jackson uses the no-arg constructor and the setters instead.
 * equals and hashCode use type, options and scope but not listId, so two beans that differ only in
 * list id count as equal. toString renders the bean as JSON through Gson.
 */
package com.soldara.raven.rest.internal.parameterizedtest.bean;

import com.google.gson.Gson;
import com.soldara.raven.DoNotObfuscate;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DoNotObfuscate
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParamTypeInfoRestBean {

    @JsonProperty
    private ParamType type;

    @Nullable
    @JsonProperty
    private List<String> options;

    @Nullable
    @JsonProperty
    private CreationScope paramTestListScope;

    @Nullable
    @JsonProperty
    private Integer listId;

    public ParamTypeInfoRestBean() {
        //Used in Jackson deserialization.
    }

    public static ParamTypeInfoRestBean ofTextParam(ParamType type) {
        // Text parameters carry no options, list id or scope.
        return new ParamTypeInfoRestBean(type, null, null, null);
    }

    /**
     * Only listId is marked nullable here, and the arguments are passed through in the same order
     * the private constructor expects.
     */
    public static ParamTypeInfoRestBean ofListParam(ParamType type, List<String> options,
                                                    @Nullable Integer listId, CreationScope paramTestListScope) {
        return new ParamTypeInfoRestBean(type, options, listId, paramTestListScope);
    }

    private ParamTypeInfoRestBean(ParamType type, @Nullable List<String> options,
                                  @Nullable Integer listId, @Nullable CreationScope paramTestListScope) {
        this.type = type;
        this.options = options;
        this.listId = listId;
        this.paramTestListScope = paramTestListScope;
    }

    public ParamType getType() {
        return type;
    }

    /**
     * Despite the annotation, this never returns null: a null field yields an empty list. The
     * result is an unmodifiable view that callers cannot change, but it still reflects later
     * changes to the list that was stored.
     */
    @Nullable
    public List<String> getOptions() {
        return Collections.unmodifiableList(
                Optional.ofNullable(options)
                        .orElse(Collections.emptyList())
        );
    }

    public void setType(ParamType type) {
        this.type = type;
    }

    public void setOptions(@Nullable List<String> options) {
        this.options = options;
    }

    @Nullable
    public CreationScope getParamTestListScope() {
        return paramTestListScope;
    }

    public void setParamTestListScope(@Nullable CreationScope paramTestListScope) {
        this.paramTestListScope = paramTestListScope;
    }

    @Nullable
    public Integer getListId() {
        return listId;
    }

    public void setListId(@Nullable Integer listId) {
        this.listId = listId;
    }

    /**
     * Compares the stored options field rather than getOptions(), so a bean with null options and
     * one with an empty list count as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParamTypeInfoRestBean that = (ParamTypeInfoRestBean) o;
        return type == that.type &&
                paramTestListScope == that.paramTestListScope &&
                Objects.equals(options, that.options);
    }

    /**
     * Hashes the same three fields that equals compares, which keeps the two consistent and leaves
     * listId out of both.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, options, paramTestListScope);
    }

    @Override
    public String toString() {
        // Creates a new Gson on each call, and Gson's default settings leave null fields out of
        // the output.
        return new Gson().toJson(this);
    }
}
