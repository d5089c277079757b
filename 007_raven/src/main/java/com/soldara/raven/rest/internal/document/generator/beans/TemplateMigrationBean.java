/*
 * Describes one template for migration: its identity, file, scopes, entities, output formats,
 * break type, store link, creator, last editor and creation date, marshalled by JAXB from the
 * annotated fields. Instances come either from the all-arguments constructor or from the nested
 * builder, whose build() forwards every collected value to that constructor. The constructor
 * copies the three lists and clones the date, so null input fails there.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@DoNotObfuscate
public class TemplateMigrationBean
{

	@XmlElement
	private int id;

	@XmlElement
	private String name;

	@XmlElement
	private String description;

	@XmlElement
	private List<String> scopes;

	@XmlElement
	private String filename;

	@XmlElement
	private boolean includeAttachments;

	@XmlElement
	private String installationType;

	@XmlElement
	private String lastEditor;

	@XmlElement
	private long projectID;

	@XmlElement
	private List<String> entities;

	@XmlElement
	private String defaultOutputFormat;

	@XmlElement
	private List<String> outputFormats;

	@XmlElement
	private String creator;

	@XmlElement
	private String defaultBreakType;

	@XmlElement
	private long templateStoreID;

	@XmlElement
	private Date created;

	/**
	 * Requires non-null scopes, entities, outputFormats and created, because each is copied with
	 * new ArrayList or clone and throws NullPointerException on null. The strings may be null.
	 */
	public TemplateMigrationBean(int id, String name, String description, List<String> scopes, String filename,
								 boolean includeAttachments, String installationType, String lastEditor,
								 long projectID, List<String> entities, String defaultOutputFormat,
								 List<String> outputFormats, String creator, String defaultBreakType,
								 long templateStoreID, Date created)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.scopes = new ArrayList<>(scopes);
		this.filename = filename;
		this.includeAttachments = includeAttachments;
		this.installationType = installationType;
		this.lastEditor = lastEditor;
		this.projectID = projectID;
		this.entities = new ArrayList<>(entities);
		this.defaultOutputFormat = defaultOutputFormat;
		this.outputFormats = new ArrayList<>(outputFormats);
		this.creator = creator;
		this.defaultBreakType = defaultBreakType;
		this.templateStoreID = templateStoreID;
		this.created = (Date) created.clone();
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

	public List<String> getScopes()
	{
		return scopes;
	}

	public String getFilename()
	{
		return filename;
	}

	public boolean isIncludeAttachments()
	{
		return includeAttachments;
	}

	public String getInstallationType()
	{
		return installationType;
	}

	public String getLastEditor()
	{
		return lastEditor;
	}

	public long getProjectID()
	{
		return projectID;
	}

	public List<String> getEntities()
	{
		return entities;
	}

	public String getDefaultOutputFormat()
	{
		return defaultOutputFormat;
	}

	public List<String> getOutputFormats()
	{
		return new ArrayList<>(outputFormats);
	}

	public String getCreator()
	{
		return creator;
	}

	public String getDefaultBreakType()
	{
		return defaultBreakType;
	}

	public long getTemplateStoreID()
	{
		return templateStoreID;
	}

	/**
	 * Returns a clone so a caller changing the Date cannot alter the stored creation time,
	 * matching the clone taken in the constructor.
	 */
	public Date getCreated()
	{
		return (Date) created.clone();
	}

	public static TemplateMigrationBeanBuilder builder()
	{
		return new TemplateMigrationBeanBuilder();
	}

	/**
	 * Mutable builder in which every field starts at Java's default (0, false or null) until its
	 * with-method is called, and each with-method returns this for chaining. Because build() goes
	 * through the constructor, withScopes, withEntities, withOutputFormats and withCreated must
	 * all be called first, or build() throws NullPointerException. For example, a builder given
	 * only withId(5) and withName fails when the constructor copies scopes.
	 */
	public static final class TemplateMigrationBeanBuilder
	{
		private int id;
		private String name;
		private String description;
		private List<String> scopes;
		private String filename;
		private boolean includeAttachments;
		private String installationType;
		private String lastEditor;
		private long projectID;
		private List<String> entities;
		private String defaultOutputFormat;
		private List<String> outputFormats;
		private String creator;
		private String defaultBreakType;
		private long templateStoreID;
		private Date created;

		public TemplateMigrationBeanBuilder withId(int id)
		{
			this.id = id;
			return this;
		}

		public TemplateMigrationBeanBuilder withName(String name)
		{
			this.name = name;
			return this;
		}

		public TemplateMigrationBeanBuilder withDescription(String description)
		{
			this.description = description;
			return this;
		}

		/**
		 * Stores the caller's list itself, and the copy is made only when build() runs, so edits
		 * to the list between this call and build() are still picked up.
		 */
		public TemplateMigrationBeanBuilder withScopes(List<String> scopes)
		{
			this.scopes = scopes;
			return this;
		}

		public TemplateMigrationBeanBuilder withFilename(String filename)
		{
			this.filename = filename;
			return this;
		}

		public TemplateMigrationBeanBuilder withIncludeAttachments(boolean includeAttachments)
		{
			this.includeAttachments = includeAttachments;
			return this;
		}

		public TemplateMigrationBeanBuilder withInstallationType(String installationType)
		{
			this.installationType = installationType;
			return this;
		}

		public TemplateMigrationBeanBuilder withLastEditor(String lastEditor)
		{
			this.lastEditor = lastEditor;
			return this;
		}

		public TemplateMigrationBeanBuilder withProjectID(long projectID)
		{
			this.projectID = projectID;
			return this;
		}

		public TemplateMigrationBeanBuilder withEntities(List<String> entities)
		{
			this.entities = entities;
			return this;
		}

		public TemplateMigrationBeanBuilder withDefaultOutputFormat(String defaultOutputFormat)
		{
			this.defaultOutputFormat = defaultOutputFormat;
			return this;
		}

		/**
		 * Copies at once, so unlike scopes and entities, later edits to the passed list are not
		 * seen; the constructor copies it a second time. A null list throws here rather than at
		 * build().
		 */
		public TemplateMigrationBeanBuilder withOutputFormats(List<String> outputFormats)
		{
			this.outputFormats = new ArrayList<>(outputFormats);
			return this;
		}

		public TemplateMigrationBeanBuilder withCreator(String creator)
		{
			this.creator = creator;
			return this;
		}

		public TemplateMigrationBeanBuilder withDefaultBreakType(String defaultBreakType)
		{
			this.defaultBreakType = defaultBreakType;
			return this;
		}

		public TemplateMigrationBeanBuilder withTemplateStoreID(long templateStoreID)
		{
			this.templateStoreID = templateStoreID;
			return this;
		}

		/**
		 * Clones immediately, so a null Date throws here, and a Date changed by the caller
		 * afterwards does not affect the built bean.
		 */
		public TemplateMigrationBeanBuilder withCreated(Date created)
		{
			this.created = (Date) created.clone();
			return this;
		}

		/**
		 * Can be called more than once, and each call yields an independent bean because the
		 * constructor copies the lists and the date.
		 */
		public TemplateMigrationBean build()
		{
			return new TemplateMigrationBean(id, name, description, scopes, filename, includeAttachments,
					installationType, lastEditor, projectID, entities, defaultOutputFormat, outputFormats,
					creator, defaultBreakType, templateStoreID, created);
		}
	}
}
