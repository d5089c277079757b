/*
 * Form data that carries a template ID on top of the base form fields, built through the nested
 * builder. Its build() forwards to buildTemplateUpdateForm so that a generic FormBuilder caller
 * gets this subtype, and an ID that is never set stays 0.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;

@DoNotObfuscate
public class TemplateUpdateFormBean extends BaseFormBean
{

	@XmlElement
	private int id;

	protected TemplateUpdateFormBean(TemplateUpdateFormBeanBuilder builder)
	{
		super(builder);

		this.id = builder.id;

	}

	public int getID()
	{
		return id;
	}

	public static class TemplateUpdateFormBeanBuilder extends BaseFormBean.FormBuilder
	{

		private int id = 0;

		public TemplateUpdateFormBeanBuilder withId(int id)
		{
			this.id = id;
			return this;
		}

		public TemplateUpdateFormBean buildTemplateUpdateForm()
		{
			return new TemplateUpdateFormBean(this);
		}

		@Override
		public BaseFormBean build()
		{
			return buildTemplateUpdateForm();
		}

	}
}
