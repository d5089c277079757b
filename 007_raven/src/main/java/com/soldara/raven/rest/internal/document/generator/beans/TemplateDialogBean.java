/*
 * Holds what a template dialog shows: the template's id, name, description and project, the
 * allowed output formats with a default, and the page-break types with a default. It is an XML
 * root element whose annotated fields JAXB reads directly. All fields are final and set once in
 * the constructor, and the two lists are copied both on the way in and on the way out.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TemplateDialogBean
{
	@XmlElement
	private final int id;

	@XmlElement
	private final String name;

	@XmlElement
	private final String description;

	@XmlElement
	private final long projectID;

	@XmlElement
	private final List<String> outputFormats;

	@XmlElement
	private final String defaultOutputFormat;

	@XmlElement
	private final BreakTypeBean defaultPageBreak;

	@XmlElement
	private final List<BreakTypeBean> breakTypes;

	public TemplateDialogBean(int id, String name, String description, long projectID, List<String> outputFormats,
							  String defaultOutputFormat, BreakTypeBean defaultPageBreak,
							  List<BreakTypeBean> breakTypes)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.projectID = projectID;
		// Copying here, and again in getOutputFormats and getBreakTypes, means later edits to the
		// caller's list or to a returned list never reach this bean. Passing a null list throws
		// NullPointerException.
		this.outputFormats = new ArrayList<>(outputFormats);
		this.defaultOutputFormat = defaultOutputFormat;
		this.defaultPageBreak = defaultPageBreak;
		this.breakTypes = new ArrayList<>(breakTypes);
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public long getProjectID()
	{
		return projectID;
	}

	public List<String> getOutputFormats()
	{
		return new ArrayList<>(outputFormats);
	}

	public String getDefaultOutputFormat()
	{
		return defaultOutputFormat;
	}

	public BreakTypeBean getDefaultPageBreak()
	{
		return defaultPageBreak;
	}

	public List<BreakTypeBean> getBreakTypes()
	{
		return new ArrayList<>(breakTypes);
	}
}
