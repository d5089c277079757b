/*
 * Maps the activity history of a test run into indexed field entries. getMapping asks the test-run
 * activity manager for the run's entries and wraps each as a transport bean together with its
 * creation time. For every index and requested field, it passes getField's map, the index and the
 * total count to handleFirstLastMappings. getField matches the processing field name against
 * ActivityEntriesTestRunEnum. Dates go through DatePickerMapper, the item list goes through
 * TestRunActivityItemMapper with the field's children, and the other cases store one value under
 * the field name.
 */
package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.raven.beans.TestRunActivityEntryBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.TestRunActivityAction;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.ActivityEntriesTestRunEnum;
import com.soldara.raven.document.generator.mapping.picker.DatePickerMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.rest.internal.document.generator.beans.TestRunActivityBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Activity entries test run mapper.
 */
public class ActivityEntriestTestRunMapper extends MultiFieldMapper implements FieldMapper {

    /**
     * The run whose activity is read; it is set in the constructor and read on each getMapping
     * call.
     */
    private TestRun testRun;

    public ActivityEntriestTestRunMapper(Issue issue, TestRun testRun, Set<MappingField> fields,
                                         MappingManagerService mappingManagerService) {
        super(issue, fields, mappingManagerService);
        this.testRun = testRun;
    }

    @Override
    public Map<String, Object> getMapping() {
        // The second argument 0 is passed as is to getActivityEntries. Each raw entry's creation
        // time is kept beside its transport bean in a TestRunActivityBean, so getField can read
        // both.
        List<TestRunActivityBean> activityBeans = mappingManagerService.getTestRunActivityManager().getActivityEntries(testRun, 0)
                .stream().map(
                        activityEntry -> {
                            TestRunActivityEntryBean activityEntryBean = mappingManagerService
                                    .getTransportBeanFactory()
                                    .createTestRunActivityEntryBean(activityEntry);
                            return new TestRunActivityBean(activityEntryBean, activityEntry.getCreated());
                        }
                ).collect(Collectors.toList());


        // An empty history gives an empty map. The index and size let handleFirstLastMappings
        // place each entry, and toMap throws if two produced keys coincide.
        return IntStream.range(0, activityBeans.size()).boxed()
                .flatMap((Integer i) -> {
                    TestRunActivityBean activityBean = activityBeans.get(i);

                    return fields.stream()
                            .flatMap((field) -> handleFirstLastMappings(
                                                    IssueFieldEnum.ACTIVITY_ENTRIES.getName(),
                                                    i,
                                                    field, getField(activityBean, field),
                                                    activityBeans.size())
                            );
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, Object> getField(TestRunActivityBean activityBean, MappingField field) {
        return ActivityEntriesTestRunEnum.getByName(field.getProcessingFieldName())
                .<Stream<Map.Entry<String, Object>>>map(aetre -> {
                    Object value;
                    TestRunActivityEntryBean activityEntryBean = activityBean.getTestRunActivityEntryBean();

                    switch (aetre) {
                        case AUTHOR:
                            // The value of getUser itself becomes the author, with null mapped to
                            // an empty string.
                            value = Optional.ofNullable(activityEntryBean.getUser()).orElse("");
                            break;
                        case CREATED:
                            return new DatePickerMapper(field.getFieldName(), activityBean.getCreated(),
                                    mappingManagerService).getMapping().entrySet().stream();
                        case ACTION:
                            // convertAction receives the user, the action, the items, the i18n
                            // helper and the sub-element. A null action skips it and yields an
                            // empty string.
                            value = Optional.ofNullable(activityEntryBean.getAction())
                                    .map(action -> TestRunActivityAction.convertAction(activityEntryBean.getUser(),
                                            action, activityEntryBean.getItems(), mappingManagerService.getI18nHelper(),
                                            activityEntryBean.getSubElement())
                                    ).orElse("");

                            break;
                        case ACTIVITY_ITEMS_COUNT:
                            // The item count is stored as an Integer, so three items give 3.
                            value = activityEntryBean.getItems().size();
                            break;
                        case ACTIVITY_ITEMS:
                            // Item entries come from TestRunActivityItemMapper, driven by the
                            // field's children rather than the field's own name.
                            return new TestRunActivityItemMapper(field.getChildren(), activityEntryBean.getItems())
                                    .getMapping().entrySet().stream();
                        default:
                            return Stream.empty();
                    }

                    // Every case that breaks out of the switch ends here with exactly one entry
                    // under the field name.
                    Map<String, Object> mapFormat = new HashMap<>(1);
                    mapFormat.put(field.getFieldName(), value);

                    return mapFormat.entrySet().stream();
                })
                .orElse(Stream.empty())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
