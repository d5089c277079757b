/*
 * Maps one testcase element of a JUnit XML report onto a plain bean. JAXB binds the fields
 * directly through field access: classname, name and time come from attributes, and error,
 * failure, skipped and properties come from optional child elements. Jackson ignores unknown JSON
 * properties. Any child element missing from the input leaves its field null, so callers tell
 * outcomes apart by which of error, failure or skipped is non-null.
 */
package com.soldara.raven.beans.junit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 *
 * Java entity for deserialization of incoming JUnit XML
 *
 *
 */

@JsonIgnoreProperties(ignoreUnknown=true)
@XmlAccessorType(XmlAccessType.FIELD)
public class TestCaseBean {
	
	@XmlAttribute(required=true)
	private String classname;
	@XmlAttribute(required=true)
	private String name;
	/**
	 * Kept as the raw attribute text rather than parsed as a number, so the report's own format
	 * passes through unchanged.
	 */
	@XmlAttribute(required=false)
	private String time;
	@XmlElement(required = false)
	private ErrorBean error;
	@XmlElement(required = false)
	private FailureBean failure;
	@XmlElement(required = false)
	private SkipBean skipped;
	/**
	 * Has only a getter; field access lets JAXB fill it without a setter.
	 */
	@XmlElement(required = false)
	private PropertiesBean properties;

	public PropertiesBean getProperties() {
		return properties;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public ErrorBean getError() {
		return error;
	}

	public void setError(ErrorBean error) {
		this.error = error;
	}

	public FailureBean getFailure() {
		return failure;
	}

	public void setFailure(FailureBean failure) {
		this.failure = failure;
	}

	public SkipBean getSkipped() {
		return skipped;
	}

	public void setSkipped(SkipBean skipped) {
		this.skipped = skipped;
	}


}
