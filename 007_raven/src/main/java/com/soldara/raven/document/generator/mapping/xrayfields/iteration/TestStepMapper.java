/*
 * Builds the document mapping for the steps of a test issue, either from the test's own step
 * definitions or from a test run's step results. getMapping takes the run path only when both the
 * run entry bean and the run are set. Otherwise it takes the definition path, and a non-test issue
 * gives an empty map. Both paths walk the steps by zero-based index and resolve each requested
 * field through a TestStepEnum switch, falling back to a custom-field lookup. The value then goes
 * through handleFirstLastMappings together with the index and the step count. The run path may
 * assign testRunIteration on its first call, and later calls on the same instance reuse it.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration;

import com.atlassian.jira.issue.Issue;
import com.soldara.jiraxporter.commons.document.builder.api.dto.AttachmentDto;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.beans.ServiceResultBean;
import com.soldara.raven.beans.TestRunDefectBean;
import com.soldara.raven.beans.TestStepAttachmentBean;
import com.soldara.raven.beans.TestStepFieldValuesBean;
import com.soldara.raven.beans.TestStepResultWikiBean;
import com.soldara.raven.beans.customfields.FieldValuesBean;
import com.soldara.raven.beans.testversion.TestVersionBean;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.helper.DatasetHelper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.simple.ImagesMapper;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;
import com.soldara.raven.document.generator.mapping.xrayfields.XrayFieldEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums.TestStepEnum;
import com.soldara.raven.document.generator.mapping.xrayfields.simple.ParametersCountMapper;
import com.soldara.raven.export.beans.TestRunEntryBean;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.parameterizedtests.TestRunIteration;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetIteration;
import com.soldara.raven.statuses.NativeTestRunStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class TestStepMapper extends MultiFieldMapper implements FieldMapper {

	/**
	 * When null, getMapping never takes the run path, even if testRun is set.
	 */
	private final TestRunEntryBean testRunEntryBean;
	/**
	 * Not final because mapTestRunFields fills it in when the constructor left it null.
	 */
	private DatasetIteration testRunIteration;
	private final TestRun testRun;
	/**
	 * Passed unchanged to getOrInheritStepResults on the run path.
	 */
	private final Map<Integer, FieldValuesBean> steps;
	/**
	 * Set only by the third constructor and passed to ImagesMapper for run-step images. It stays
	 * null for the other constructors.
	 */
	private final List<AttachmentDto> issueAttachments;

	/**
	 * When non-null, the definition steps are read for this version's id instead of the current
	 * step values.
	 */
	private TestVersionBean testVersion;

	/**
	 * Definition-only constructor: every run field is null, so getMapping always takes
	 * mapTestFields for a test issue.
	 */
	public TestStepMapper(Issue issue, TestVersionBean testVersion, Set<MappingField> fields, MappingManagerService mappingManagerService) {
		super(issue, fields, mappingManagerService);
		this.testRunEntryBean = null;
		this.testRunIteration = null;
		this.testRun = null;
		this.steps = null;
		this.issueAttachments = null;
		this.testVersion = testVersion;
	}

	/**
	 * Run constructor without a dataset iteration, so mapTestRunFields has to resolve one itself.
	 */
	public TestStepMapper(Issue issue, Set<MappingField> fields, TestRunEntryBean testRunEntryBean, TestRun testRun,
						  MappingManagerService mappingManagerService, Map<Integer, FieldValuesBean> steps) {
		super(issue, fields, mappingManagerService);
		this.testRunEntryBean = testRunEntryBean;
		this.testRunIteration = null;
		this.testRun = testRun;
		this.steps = steps;
		this.issueAttachments = null;
	}

	/**
	 * Run constructor with a known dataset iteration, which skips the lookup in mapTestRunFields.
	 * It also takes the issue attachments used for step images.
	 */
	public TestStepMapper(Issue issue, Set<MappingField> fields, TestRunEntryBean testRunEntryBean, DatasetIteration testRunIteration,
						  TestRun testRun, MappingManagerService mappingManagerService, Map<Integer, FieldValuesBean> steps, List<AttachmentDto> issueAttachments) {
		super(issue, fields, mappingManagerService);
		this.testRunEntryBean = testRunEntryBean;
		this.testRunIteration = testRunIteration;
		this.testRun = testRun;
		this.steps = steps;
		this.issueAttachments = issueAttachments;
	}

	@Override
	public Map<String, Object> getMapping() {
		if(mappingManagerService.getRavenIssueTypeService().isTest(issue))  {
            if(Objects.nonNull(testRunEntryBean) && Objects.nonNull(testRun)) {
                return mapTestRunFields();
            } else  {
                return mapTestFields();
            }
        }
		return new HashMap<>();
	}

	private Map<String, Object> mapTestRunFields() {
		if(Objects.isNull(testRunIteration)) {
			if (Objects.nonNull(testRun) && Objects.nonNull(testRun.getStartDate())) {
				List<TestRunIteration> testRunIterations = mappingManagerService.getDatasetMementoManager().getTestRunIterations(testRun.getID());
				if (!testRunIterations.isEmpty()) {
					TestRunIteration firstIteration = testRunIterations.get(0);
					testRunIteration = mappingManagerService.getDatasetMementoManager().getDatasetIteration(testRun.getID(), firstIteration);
				}
			} else if (Objects.nonNull(testRun)) {
				// Not started yet: build an iteration from the first parameter set
				List<DatasetIteration> iterations = DatasetHelper.getParameters(mappingManagerService, testRun).values().stream().map(p -> new DatasetIteration(0L, testRun.getID(), NativeTestRunStatus.TODO, p)).collect(Collectors.toList());
				testRunIteration = !iterations.isEmpty() ? iterations.get(0) : null;
			}
		}
		// Optional.ofNullable(x).orElse(null) gives back x, so a null iteration reaches the
		// service as null.
		ServiceResultBean serviceResultBean = mappingManagerService.getTestRunService().getOrInheritStepResults(testRun, Optional.ofNullable(testRunIteration).orElse(null), steps);

		// Any error gives an empty map, so the document gets no step keys at all rather than
		// partial ones.
		if(serviceResultBean.hasErrors()) {
			return Collections.emptyMap();
		}

		// Unchecked cast: the service result is treated as a list of step-result beans.
		@SuppressWarnings("unchecked")
		List<TestStepResultWikiBean> testSteps = (List<TestStepResultWikiBean>) serviceResultBean.getResult();

		// Each step index is paired with every requested field. Every key produced across all
		// steps and fields must be distinct, or toMap throws IllegalStateException.
		return IntStream.range(0, testSteps.size())
				.boxed()
				.flatMap(index -> {
					TestStepResultWikiBean testStep = testSteps.get(index);
					return fields.stream()
							.flatMap(field -> handleFirstLastMappings(XrayFieldEnum.TEST_STEPS.getName(), index, field, getFieldFromTestRun(field, testStep), testSteps.size()));
				})
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

    private Map<String, Object> mapTestFields() {
		List<FieldValuesBean> testSteps = getTestStepsList();
		return IntStream.range(0, testSteps.size())
			.boxed()
			.flatMap(index -> {
				FieldValuesBean step = testSteps.get(index);
				return fields.stream()
					.flatMap(field -> handleFirstLastMappings(XrayFieldEnum.TEST_STEPS.getName(), index, field, getFieldFromTest(step, field), testSteps.size()));
			})
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * A version's id goes through Integer.valueOf. An empty service result becomes an empty list,
	 * which leads to an empty mapping.
	 */
	private List<FieldValuesBean> getTestStepsList() {
		return testVersion != null
				? mappingManagerService.getRavenFieldService().getStepValuesOfIssue(issue, Integer.valueOf(testVersion.getId()))
				.mapToOptional()
				.map(TestStepFieldValuesBean::getFieldValuesBeans)
				.orElse(Collections.emptyList())
				:  mappingManagerService.getRavenFieldService().getCurrentStepValues(issue)
				.mapToOptional()
				.map(TestStepFieldValuesBean::getFieldValuesBeans)
				.orElse(Collections.emptyList());
	}

	/**
	 * Maps one field of one run step. A processing name unknown to TestStepEnum falls back to
	 * getCustomFieldValue. A case either sets a single value keyed by the field name or returns
	 * several entries directly.
	 */
	private Map<String, Object> getFieldFromTestRun(MappingField field, TestStepResultWikiBean testStep) {
		return TestStepEnum.getByName(field.getProcessingFieldName())
				.<Stream<Map.Entry<String, Object>>>map(tse -> {
					final Object value;
					switch (tse) {
						case ACTION:
						case DATA:
						case EXPECTED_RESULT:
						case EXPECTED_RESULT_XPORTER:
							// A step field matches if any one of these holds: its name equals the
							// enum name, it contains the native field's display name, or its
							// untranslated name contains the enum name once whitespace is removed
							// from both. With whitespace removed, "Expected Result" and
							// "ExpectedResult" compare equal. The first enabled match is read at
							// the enum name and turned into text, and "" is used when there is
							// none.
							value = testStep.getFieldValuesBean().getFields().stream()
									.filter(cfvb -> cfvb.getCustomField().getName().equals(tse.getName()) ||
											cfvb.getCustomField().getName().contains(tse.getNativeStepField().getDisplayName()) ||
											StringUtils.deleteWhitespace(cfvb.getCustomField().getUntranslatedName()).contains(StringUtils.deleteWhitespace(tse.getName())))
									.filter(cfvb -> cfvb.getCustomField().getEnabled())
									.findFirst()
									.map(cfvb -> cfvb.getCustomField().getType().toPropertyMap(mappingManagerService.getFieldTypeHelper(), cfvb))
									.map(map -> map.get(tse.getName()))
									.map(Object::toString)
									.orElse("");
							break;
						case STEP_NUMBER:
							value = Optional.of(testStep.getIndex()).orElse(0);
							break;
						case ATTACHMENTS:
							// Run-step attachments are mapped with the field's children, and an
							// empty list gives no entries.
							return getAttachmentsMapping(field.getChildren(), testStep.getAttachments()).entrySet().stream();
						case ATTACHMENTS_COUNT:
							value = Optional.ofNullable(testStep.getAttachments()).map(List::size).orElse(0);
							break;
						case IMAGES:
							// The copy lets evidences be appended without touching the step's own
							// attachment list. Images are built from both lists plus the issue
							// attachments.
							List<AttachmentBean> attachments = new ArrayList<>(testStep.getAttachments());
							attachments.addAll((testStep.getEvidences()));
							value = Optional.ofNullable(new ImagesMapper(issue, field, mappingManagerService, attachments, issueAttachments).getMapping().get("Images")).orElse("");
							break;
						case COMMENT:
							value = Optional.ofNullable(testStep.getComment().getRaw()).orElse("");
							break;
						case DEFECTS:
							// Only the defect keys are handed to DefectsMapper, which maps them
							// using the field's children.
							return new DefectsMapper(field.getChildren(), mappingManagerService, testStep.getDefects().stream().map(TestRunDefectBean::getKey).collect(Collectors.toList()))
									.getMapping().entrySet().stream();
						case DEFECTS_COUNT:
							value = Optional.ofNullable(testStep.getDefects()).map(List::size).orElse(0);
							break;
						case EVIDENCES:
							// Evidences always go through XrayAttachmentMapper, unlike
							// attachments, which skip it when empty.
							return getTestStepEvidences(field.getChildren(), testStep.getEvidences()).entrySet().stream();
						case EVIDENCES_COUNT:
							value = Optional.ofNullable(testStep.getEvidences()).map(List::size).orElse(0);
							break;
						case STATUS:
							value = Optional.ofNullable(testStep.getStatus().getName()).orElse("");
							break;
						case ACTUAL_RESULT:
							value = Optional.ofNullable(testStep.getActualResult().getRaw()).orElse("");

							break;
						default:
							return Stream.empty();
					}
					// The key is the field's name, not its processing name.
					Map<String, Object> mappings = Collections.singletonMap(field.getFieldName(), value);
					return mappings.entrySet().stream();
				})
				.orElseGet(() -> getCustomFieldValue(testStep.getFieldValuesBean(), field).entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Definition-step counterpart of getFieldFromTestRun, with its own cases for called tests and
	 * parameters.
	 */
	private Map<String, Object> getFieldFromTest(FieldValuesBean step, MappingField field) {
		return TestStepEnum.getByName(field.getProcessingFieldName())
				.<Stream<Map.Entry<String, Object>>>map(tse -> {
					final Object value;
					switch (tse) {
						case ACTION:
						case DATA:
						case EXPECTED_RESULT:
							// Native columns are matched by id prefix: the native field's enum
							// name, '_', the NATIVE type name, '_'. The value is read at the
							// processing field name and kept as is, without turning it into text.
							value = step.getFields().stream()
									.filter(cfvb -> cfvb.getCustomField().getId().startsWith(tse.getNativeStepField().name() + '_' + CustomFieldType2.NATIVE.name() + '_'))
									.filter(cfvb -> cfvb.getCustomField().getEnabled())
									.findFirst()
									.map(cfvb -> cfvb.getCustomField().getType().toPropertyMap(mappingManagerService.getFieldTypeHelper(), cfvb))
									.map(map -> map.get(field.getProcessingFieldName()))
									.orElse("");
							break;
						case STEP_NUMBER:
							value = Optional.of(step.getRank()).orElse(0L);
							break;
						case ATTACHMENTS:
							List<AttachmentBean> attachments = step.getAttachments().stream().map(TestStepAttachmentBean::getAttachment).collect(Collectors.toList());
							// Definition steps wrap each attachment in a TestStepAttachmentBean,
							// so the attachments are unwrapped before mapping.
							return getAttachmentsMapping(field.getChildren(), attachments).entrySet().stream();
						case ATTACHMENTS_COUNT:
							value = step.getAttachments().size();
							break;
						case IMAGES:
							List<AttachmentBean> stepAttachments = step.getAttachments().stream().map(TestStepAttachmentBean::getAttachment).collect(Collectors.toList());
							// Unlike the run path, this adds no evidences or issue attachments.
							value = Optional.ofNullable(new ImagesMapper(issue, field, mappingManagerService, stepAttachments).getMapping().get("Images")).orElse("");
							break;
						case IS_CALLED_TEST:
							value = step.isCallToTest();
							break;
						case IS_DELETED_CALLED_TEST:
							// Each of these flags is false unless the step is a call to a test and
							// carries a call bean.
							value = step.isCallToTest() &&
								step.getTestCallBean() != null &&
								step.getTestCallBean().isDeletedIssue();
							break;
						case IS_INVALID_ISSUE_TYPE_CALLED_TEST:
							value = step.isCallToTest() &&
								step.getTestCallBean() != null &&
								step.getTestCallBean().isInvalidIssueType();
							break;
						case CALLED_TEST:
							// Only a call to an existing issue with a valid issue type is
							// expanded. Otherwise the field adds no entries.
							if(step.isCallToTest() &&
							   step.getTestCallBean() != null &&
							   !step.getTestCallBean().isDeletedIssue() &&
							   !step.getTestCallBean().isInvalidIssueType()) {
								Issue calledTestIssue = mappingManagerService.getIssueManager().getIssueObject(step.getTestCallBean().getIssueKey());
								Map<String, Object> mapping = FieldMapperFactory.getMapping(calledTestIssue, field.getChildren(), mappingManagerService);

								// The called test's keys get the enum name and a dot as a prefix,
								// so a child key "Summary" becomes "<name>.Summary" and cannot
								// clash with the calling test's own keys.
								mapping = mapping.entrySet().stream()
									.collect(Collectors.toMap(entry -> tse.getName() + '.' + entry.getKey(), Map.Entry::getValue));

								return mapping.entrySet().stream();
							} else {
								return Stream.empty();
							}
						case CALLED_TEST_PARAMETERS_COUNT:
							return new ParametersCountMapper(step, field, mappingManagerService).getMapping().entrySet().stream();
						case CALLED_TEST_PARAMETERS:
							// With children, this uses the iteration ParametersMapper in this
							// package. Without children, it uses the simple one.
							if (field.hasChildren()) {
								return new ParametersMapper(step, field.getChildren(), mappingManagerService).getMapping().entrySet().stream();
							} else {
								return new com.soldara.raven.document.generator.mapping.xrayfields.simple.ParametersMapper(step, field, mappingManagerService).getMapping().entrySet().stream();
							}
						default:
							return Stream.empty();
					}
					Map<String, Object> mappings = Collections.singletonMap(field.getFieldName(), value);
					return mappings.entrySet().stream();
				})
				.orElseGet(() -> getCustomFieldValue(step, field).entrySet().stream())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Matches a non-native, enabled step field whose name equals the mapping field's name. The
	 * whole property map of the first match is returned, so one field can add several entries. No
	 * match gives an empty map.
	 */
	private Map<String, Object> getCustomFieldValue(FieldValuesBean step, MappingField field) {
		return step.getFields().stream()
				.filter(cfvb -> cfvb.getCustomField().getType() != CustomFieldType2.NATIVE)
				.filter(cfvb -> field.getFieldName().equals(cfvb.getCustomField().getName()))
				.filter(cfvb -> cfvb.getCustomField().getEnabled())
				.findFirst()
				.map(cfvb -> cfvb.getCustomField().getType().toPropertyMap(mappingManagerService.getFieldTypeHelper(), cfvb))
				.orElse(Collections.emptyMap());
	}

	private Map<String, Object> getAttachmentsMapping(Set<MappingField> attachmentFields, List<AttachmentBean> attachments) {
		// Skipping the mapper for an empty list means no attachment keys are emitted at all.
		if (!attachments.isEmpty()) {
			return new XrayAttachmentMapper(issue, mappingManagerService, attachmentFields, attachments, TestStepEnum.ATTACHMENTS.getName(), IssueFieldEnum.ATTACHMENTS.getName()).getMapping();
		}
		return Collections.emptyMap();
	}

	private Map<String, Object> getTestStepEvidences(Set<MappingField> evidenceFields, List<AttachmentBean> evidences) {
		// The evidences name is passed for both name arguments, while attachments pass the step
		// name and the issue attachments name.
		return new XrayAttachmentMapper(issue, mappingManagerService, evidenceFields, evidences, TestStepEnum.EVIDENCES.getName(), TestStepEnum.EVIDENCES.getName()).getMapping();
	}
}
