/*
 * Renders the project sidebar HTML for a selected item. On Jira 9.0 or later it looks up the
 * platform's sidebar placeholder renderer by class name and calls its render method by reflection,
 * after registering the project's id, key, name and type as page data. On earlier versions it
 * calls the injected ProjectSidebarRenderer directly with the project and item id.
 */
package com.soldara.raven.service.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.projects.api.sidebar.ProjectSidebarRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredData;
import com.soldara.raven.service.SidebarRenderer;
import com.soldara.raven.util.PlatformUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SidebarRendererImpl implements SidebarRenderer {

    private final ProjectSidebarRenderer sidebarRenderer;

    private static final Logger logger = LoggerFactory.getLogger(SidebarRendererImpl.class);

    public SidebarRendererImpl(final ProjectSidebarRenderer sidebarRenderer) {
        this.sidebarRenderer = sidebarRenderer;
    }
    
    @Override
    public String renderSidebar(String selectedItemId, Project project) {
        // The version check picks the rendering path; only the 9.0+ path needs the reflective
        // lookup and the page data.
        if (PlatformUtils.isJiraVersionBiggerOrEqualThan(9, 0)) {
            try {
                // Loading the class by name means it is resolved at run time instead of being a
                // compile-time dependency of this code.
                Object placeholderRenderer = ComponentAccessor.getOSGiComponentInstanceOfType(
                        Class.forName("com.atlassian.jira.projects.api.sidebar.SidebarPlaceholderRenderer"));
                Method render = placeholderRenderer.getClass()
                    .getMethod("render", String.class);
                // Registered before render is invoked so the data is present for the page; if
                // invoke then throws, the data has already been required.
                requireProjectData(project);
                return (String) render.invoke(placeholderRenderer, selectedItemId);
            } catch (ClassNotFoundException e) {
                logger.error("Class SidebarRendererImpl not found", e);
                throw new RuntimeException("Error generating the Jira sidebar by Xray.", e);
            } catch (InvocationTargetException e) {
                logger.error("Error when invoke method at the SidebarRenderer", e);
                throw new RuntimeException("Error generating the Jira sidebar by Xray.", e);
            } catch (IllegalAccessException e) {
                logger.error("Error when try to access method at the SidebarRenderer", e);
                throw new RuntimeException("Error generating the Jira sidebar by Xray.", e);
            } catch (NoSuchMethodException e) {
                logger.error("Method not found at the SidebarRenderer", e);
                throw new RuntimeException("Error generating the Jira sidebar by Xray.", e);
            }
        }
        return sidebarRenderer.render(project, selectedItemId);
    }

    private void requireProjectData(Project project) {
        // Fetched from the OSGi container on each call; the four keys below are what this method
        // adds to the current page's assembler data.
        RequiredData data =
        ComponentAccessor.getOSGiComponentInstanceOfType(PageBuilderService.class).assembler().data();

        data.requireData("project-id", project.getId());
        data.requireData("project-key", project.getKey());
        data.requireData("project-name", project.getName());
        data.requireData("project-type", project.getProjectTypeKey().getKey());
    }
}
