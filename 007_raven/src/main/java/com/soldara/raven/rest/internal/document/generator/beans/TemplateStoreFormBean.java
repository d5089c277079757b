/*
 * Form data for a template store action, created through the nested builder or a subclass because
 * the constructor is protected. The builder collects the store template ID, project ID, categories
 * and platforms on top of the base form fields. The constructor copies them across after
 * super(builder) fills the base part. Overriding build() to call buildTemplateStoreForm lets code
 * that holds only a BaseFormBean.FormBuilder still get this subtype.
 */
package com.soldara.raven.rest.internal.document.generator.beans;

import com.soldara.raven.DoNotObfuscate;
import com.soldara.xporter.store.services.rest.entities.CategoryBean;
import com.soldara.xporter.store.services.rest.entities.PlatformBean;

import java.util.List;

@DoNotObfuscate
public class TemplateStoreFormBean extends BaseFormBean
{

    private long templateStoreID;
    private long projectID;
    private List<CategoryBean> categories;
    private List<PlatformBean> platforms;

    protected TemplateStoreFormBean(TemplateStoreFormBeanBuilder builder)
    {
        super(builder);
        this.templateStoreID = builder.templateStoreID;
        this.projectID = builder.projectID;
        // Both lists are kept by reference, so the builder and every form it built share them.
        this.categories = builder.categories;
    	this.platforms = builder.platforms;
    }

    public long getTemplateStoreID()
    {
        return templateStoreID;
    }

    public long getProjectID()
    {
        return projectID;
    }

    public List<CategoryBean> getCategories() {
        return categories;
    }

	public List<PlatformBean> getPlatforms() {
		return platforms;
	}


    public static class TemplateStoreFormBeanBuilder extends BaseFormBean.FormBuilder
    {

        /**
         * The IDs default to 0 when their with-method is never called, and the lists then stay
         * null.
         */
        long templateStoreID = 0;
        long projectID = 0;
        private List<CategoryBean> categories;
		private List<PlatformBean> platforms;

        public TemplateStoreFormBeanBuilder withTemplateStoreID (long templateStoreID)
        {
            this.templateStoreID = templateStoreID;
            return this;
        }

        public TemplateStoreFormBeanBuilder withProjectID (long projectID)
        {
            this.projectID = projectID;
            return this;
        }
        
        public TemplateStoreFormBeanBuilder withCategories (List<CategoryBean> categories) {
        	this.categories = categories;
        	return this;
        }

		public TemplateStoreFormBeanBuilder withPlatforms (List<PlatformBean> platforms) {
			this.platforms = platforms;
			return this;
		}

        public TemplateStoreFormBean buildTemplateStoreForm()
        {
            return new TemplateStoreFormBean(this);
        }

        @Override
        public BaseFormBean build()
        {
            return buildTemplateStoreForm();
        }

    } // TemplateStoreFormBeanBuilder
    
} // TemplateStoreFormBean
