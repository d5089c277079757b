/*
 * Builds the custom field values shown for one test step from three kinds of project fields:
 * native fields read from the step itself, data fields with stored values, and option fields.
 * buildFieldValues joins the three streams and orders the beans by field rank. populateValueBeans
 * then renders the wiki markup of native values to HTML for a given entity. Disabled native fields
 * are left out, and a step id with no stored step gives no native values at all.
 */
package com.soldara.raven.service.impl;

import com.soldara.raven.beans.customfields.CustomFieldValueBean;
import com.soldara.raven.beans.customfields.NativeCustomFieldValueBean;
import com.soldara.raven.beans.customfields.ProjectFields;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.FieldConfig2;
import com.soldara.raven.model.customfields.FieldExtCfg;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.NativeField;
import com.soldara.raven.repository.CustomFieldRepository;
import com.soldara.raven.repository.TestStepRepository;
import com.soldara.raven.service.CustomFieldBeanFactory;
import com.soldara.raven.service.RavenTestStepWikiRendererService;
import com.soldara.raven.service.TestStepValueProvider;
import com.soldara.raven.util.TextUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TestStepValueProviderImpl implements TestStepValueProvider {

    private final CustomFieldRepository customFieldRepository;
    private final TestStepRepository testStepRepository;
    private final CustomFieldBeanFactory customFieldBeanFactory;
    private final RavenTestStepWikiRendererService wikiRendererService;

    public TestStepValueProviderImpl(CustomFieldRepository customFieldRepository,
                                     TestStepRepository testStepRepository,
                                     CustomFieldBeanFactory customFieldBeanFactory,
                                     RavenTestStepWikiRendererService wikiRendererService) {
        this.customFieldRepository = customFieldRepository;
        this.testStepRepository = testStepRepository;
        this.customFieldBeanFactory = customFieldBeanFactory;
        this.wikiRendererService = wikiRendererService;
    }

    /**
     * The beans are changed in place. Only native beans get a rendered value; the other beans are
     * returned as built.
     */
    @Override
    public List<CustomFieldValueBean> populateValueBeans(ProjectFields projectFields, long entityId, int entityType, int stepId) {
        List<CustomFieldValueBean> valueBeans = buildFieldValues(projectFields, stepId);
        valueBeans.stream()
                .filter(this::isNativeBean)
                .map(NativeCustomFieldValueBean.class::cast)
                .forEach(bean -> renderWikiField(bean, entityId, entityType));
        return valueBeans;
    }

    /**
     * The instanceof check guards the cast in populateValueBeans, so a bean with a NATIVE field
     * but another class is skipped rather than failing.
     */
    private boolean isNativeBean(CustomFieldValueBean bean) {
        return bean.getCustomField().getType() == CustomFieldType2.NATIVE && bean instanceof NativeCustomFieldValueBean;
    }

    /**
     * The raw text is rendered with the caller's entity id and type plus the bean's own entity id,
     * and the HTML is stored back on the same wiki field.
     */
    private void renderWikiField(NativeCustomFieldValueBean bean, long entityId, int entityType) {
        String rendered = TextUtils.renderWikiFieldToHTML(bean.getWikiField().getRaw(), entityId, entityType, bean.getEntityId(), wikiRendererService);
        bean.getWikiField().setRendered(rendered);
    }

    @Override
    public List<CustomFieldValueBean> buildFieldValues(ProjectFields projectFields, int stepId) {
        Stream<CustomFieldValueBean> nativeStream = streamNativeValues(projectFields.getNativeFields(), stepId);
        Stream<CustomFieldValueBean> dataFieldStream = streamDataValues(projectFields.getDataFields(), stepId);
        Stream<CustomFieldValueBean> optionStream = streamOptionValues(projectFields.getOptionFields(), stepId);
        List<CustomFieldValueBean> values = mergeSorted(nativeStream, dataFieldStream, optionStream);
        // List.sort is stable, so this keeps the merged order for equal ranks; beans with the same
        // rank stay in native, data, option order.
        values.sort(Comparator.comparingLong(bean -> bean.getCustomField().getRank()));
        return values;
    }

    /**
     * An unknown step id gives an empty stream, so native fields are missing from the list rather
     * than shown empty.
     */
    private Stream<CustomFieldValueBean> streamNativeValues(List<FieldConfig2> nativeFields, int stepId) {
        return testStepRepository.findById(stepId)
                .map(testStep -> streamStepValues(testStep, nativeFields)).orElseGet(Stream::empty);
    }

    private Stream<CustomFieldValueBean> streamStepValues(TestStep step, List<FieldConfig2> fields) {
        return fields.stream()
                .map(fieldConfig -> createStepValue(step, fieldConfig.getExtCfg(), fieldConfig.getNativeField().getValue(step), fieldConfig.getNativeField()))
                .filter(Optional::isPresent).map(Optional::get);
    }

    /**
     * A null or empty value becomes "". A disabled field gives an empty Optional and is dropped,
     * although its value was already read from the step.
     */
    private Optional<CustomFieldValueBean> createStepValue(TestStep step, FieldExtCfg extCfg, @Nullable String fieldValue, NativeField nativeField) {
        String value = StringUtils.defaultIfEmpty(fieldValue, "");

        return Optional.of(extCfg.getEnabled()).filter(enabled -> enabled)
                .map(ignored -> customFieldBeanFactory.createNativeBean(step, value, extCfg, nativeField));
    }

    private Stream<CustomFieldValueBean> streamDataValues(List<Field> fields, int stepId) {
        return fields.stream().map(field -> dataValue(field, stepId));
    }

    private CustomFieldValueBean dataValue(Field field, int stepId) {
        return dataValueOrDefault(field, stepId);
    }

    /**
     * Every data field yields exactly one bean; when the step has no stored value, the factory's
     * empty data bean stands in.
     */
    private CustomFieldValueBean dataValueOrDefault(Field field, int stepId) {
        return customFieldRepository.findDataFieldValue(stepId, field.getID())
                .map(dataFieldValue -> customFieldBeanFactory.createDataBean(dataFieldValue, field))
                .orElseGet(() -> customFieldBeanFactory.createEmptyDataBean(field, stepId));
    }

    private Stream<CustomFieldValueBean> streamOptionValues(List<Field> fields, int stepId) {
        return fields.stream().map(field -> optionValue(field, stepId));
    }

    /**
     * Option beans are built from the field and step id only, with no repository lookup here.
     */
    private CustomFieldValueBean optionValue(Field field, int stepId) {
        return customFieldBeanFactory.createOptionBean(field, stepId);
    }

    /**
     * Streams are joined in argument order starting from an empty stream, then sorted by ascending
     * rank. For example, ranks native 2, data 1 and option 3 give data, native, option.
     */
    @SafeVarargs
    private final List<CustomFieldValueBean> mergeSorted(Stream<CustomFieldValueBean>... streams) {
        return Stream.of(streams)
                .reduce(Stream.empty(), Stream::concat)
                .sorted(Comparator.comparingLong(bean -> bean.getCustomField().getRank()))
                .collect(Collectors.toList());
    }
}
