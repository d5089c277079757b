/*
 * Project importer analytics action types, each with a title. The analytics map comes from the
 * static convertBeanToMap, which takes no constant.
 */
package com.soldara.raven.event.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public enum ProjectImporterEventType {

    PROJECT_IMPORTER_STARTED("Import Jira Project",
    		ProjectImporterEventType::convertBeanToMap);

    private static final String CATEGORY = "Project Importer";
    private String title;
    private Supplier<Map<String, Object>> beanToMapConverter;

    ProjectImporterEventType(String title, Supplier<Map<String, Object>> beanToMapConverter) {
        this.title = title;
        this.beanToMapConverter = beanToMapConverter;
    }

   /**
    * Builds a new mutable map on each call, holding only {"Category": "Project Importer"}.
    */
   public static Map<String, Object> convertBeanToMap() {

    	Map<String, Object> projectImporterMap = new HashMap<>();

        projectImporterMap.put("Category", CATEGORY);
        return  projectImporterMap;
    }

    public String getTitle() {
    	
        return title;
    }
}
