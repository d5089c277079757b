/*
 * Gathers the parameter value lists for a cloud migration: every list of each selected project,
 * plus the global lists. Each list becomes a MigrationParamTestListBean, with its options reduced
 * to their string values. Project lists carry their project id, while lists from
 * getGlobalParamLists are tagged with project id "-1". All beans go out together as one global
 * data export when there is at least one, and the PARAMETER_VALUES_LIST manifest is exported in
 * every case.
 */
package com.soldara.raven.appmigration.service;

import com.atlassian.jira.project.Project;
import com.soldara.raven.appmigration.ExportContext;
import com.soldara.raven.appmigration.ExportWriter;
import com.soldara.raven.appmigration.MigrationProjectParamListProvider;
import com.soldara.raven.appmigration.ManifestSession;
import com.soldara.raven.appmigration.model.MigrationDataType;
import com.soldara.raven.appmigration.model.ExportType;
import com.soldara.raven.appmigration.export.ManifestStorage;
import com.soldara.raven.appmigration.beans.paramtestlist.MigrationParamTestListBean;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.parameterizedtest.list.bean.ParamListOptionBean;
import com.soldara.raven.parameterizedtest.list.bean.ParamTestListBean;
import com.soldara.raven.service.CloudMigrationService;
import com.soldara.raven.util.XrayCloudMigrationUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamListMigrationService implements CloudMigrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParamListMigrationService.class);

    private final MigrationProjectParamListProvider paramListProvider;

    public ParamListMigrationService(MigrationProjectParamListProvider paramListProvider) {
        this.paramListProvider = paramListProvider;
    }

    @Override
    public void migrate(ManifestStorage manifestStorage, String exportId, ManifestSession manifestSession, Set<Project> projects) {
        LOGGER.warn("Starting Param List migration {}", exportId);
        long startTime = System.currentTimeMillis();

        // Project lists come first, then global lists; the collect call is where the global stream
        // is actually consumed and converted.
        List<MigrationParamTestListBean> paramTestLists = Stream.concat(listProjectParamLists(projects).stream(), globalParamListBeans())
                .collect(Collectors.toList());


        // When both sources are empty nothing is written, but the manifest below is still
        // exported.
        if (CollectionUtils.isNotEmpty(paramTestLists)) {
            ExportWriter exportWriter = new ExportWriter(exportId, manifestStorage, manifestSession);

            // The whole combined list is passed in a single context, with its size given as the
            // count.
            ExportContext<List<MigrationParamTestListBean>> exportContext = new ExportContext<>(0, paramTestLists, paramTestLists.size(), MigrationDataType.PARAM_TEST_LITS);

            XrayCloudMigrationUtil.exportGlobalData(exportContext, exportWriter);
        }

        XrayCloudMigrationUtil.exportServiceManifest(manifestSession, ExportType.PARAMETER_VALUES_LIST, manifestStorage);

        long finishTime = System.currentTimeMillis();
        LOGGER.warn("Finish Param List migration {} Took: {}", exportId,  XrayCloudMigrationUtil.formatElapsedTime(finishTime - startTime));
    }

    private List<MigrationParamTestListBean> listProjectParamLists(Set<Project> projects) {
        long startTime = System.currentTimeMillis();

        // The provider map is keyed by project id and holds that project's lists. Each list
        // becomes one bean, and all of them are flattened into a single list.
        List<MigrationParamTestListBean> paramListBeans = paramListProvider.getProjectParamLists(projects).entrySet().stream()
                .map(o -> toBeans(o.getValue(), o.getKey()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        long finishTime = System.currentTimeMillis();
        LOGGER.warn("Exporting project lists Took: {} ms", finishTime - startTime);

        return paramListBeans;
    }

    private List<MigrationParamTestListBean> toBeans(List<ParamTestListBean> paramTestListBeans, long projectId) {
        return paramTestListBeans.stream()
                .map(it -> toProjectBean(it, projectId))
                .collect(Collectors.toList());
    }


    /**
     * A list with GLOBAL scope that the provider returned for a project is built with
     * createProjectGlobalListBean and that project's id; any other scope uses createListBean.
     */
    private MigrationParamTestListBean toProjectBean(ParamTestListBean it, long projectId) {
        List<String> options = it.getOptions().stream()
                .map(ParamListOptionBean::getValue)
                .collect(Collectors.toList());

        if (it.getScope() == CreationScope.GLOBAL) {
            return MigrationParamTestListBean
                    .createProjectGlobalListBean(String.valueOf(it.getId()), it.getName(), String.valueOf(projectId), options);
        } else {
            return MigrationParamTestListBean
                    .createListBean(String.valueOf(it.getId()), it.getName(), String.valueOf(projectId), options);
        }
    }

    /**
     * getGlobalParamLists is called here, but the conversion to beans is lazy and only runs when
     * the caller collects the stream. The logged time therefore covers the fetch and not the
     * conversion.
     */
    private Stream<MigrationParamTestListBean> globalParamListBeans() {
        long startTime = System.currentTimeMillis();

       Stream<MigrationParamTestListBean> paramTestListBeanStream =  paramListProvider.getGlobalParamLists().stream()
               .map(this::toGlobalBean);

        long finishTime = System.currentTimeMillis();
        LOGGER.warn("Exporting global lists Took: {} ms", finishTime - startTime);

        return paramTestListBeanStream;
    }

    /**
     * Global lists belong to no project, so they are written with the project id "-1".
     */
    private MigrationParamTestListBean toGlobalBean(ParamTestListBean it) {
        List<String> options = it.getOptions().stream()
                .map(ParamListOptionBean::getValue)
                .collect(Collectors.toList());
        return MigrationParamTestListBean
                .createListBean(String.valueOf(it.getId()), it.getName(), "-1", options);
    }

}
