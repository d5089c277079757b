/*
 * Kinds that getFieldType assigns, each selecting a mapper in FieldMapperFactory.
 */
package com.soldara.raven.document.generator.mapping;

public enum FieldType {

	XrayCustomField,
	CustomField,
	XrayField,
	IssueField,
	SimpleField,
	Ignore

}
