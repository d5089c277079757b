package com.soldara.raven.repository.document.generator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.jiraxporter.commons.document.builder.api.progress.ExportProgressStatus;
import com.soldara.raven.model.document.generator.Process;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class ExportProcessRepositoryImpl implements ExportProcessRepository {

    private final ActiveObjects activeObjects;

    public ExportProcessRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public List<Process> findByTemplate(int templateId) {
        return Arrays.asList(activeObjects.find(Process.class,
                Query.select().where(Process.TEMPLATE_ID + " = ?", templateId)));
    }

    @Override
    public int countByTemplateAndStatus(int templateId, ExportProgressStatus... statuses) {
        // The statuses are matched by their string form, which is how the stored status has to be
        // written. With no statuses given, the count is 0.
        Set<String> names = Arrays.stream(statuses).map(String::valueOf).collect(Collectors.toSet());
        // Loads all of the template's processes and counts them in memory.
        return (int) findByTemplate(templateId).stream().filter(process -> names.contains(process.getStatus())).count();
    }

    @Override
    public void deleteByTemplate(int templateId) {
        activeObjects.deleteWithSQL(Process.class, Process.TEMPLATE_ID + " = ?", templateId);
    }
}
