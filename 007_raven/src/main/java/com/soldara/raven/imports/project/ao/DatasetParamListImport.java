/*
 * Recreates parameter lists from backup rows and records old-to-new list ids under newParamListKey
 * for the link importers. A row needs ID, NAME and a CREATION_SCOPE matching an enum constant. It
 * is skipped when a mapping for its id already points at a list that still exists, so a repeated
 * import does not create the list twice. Global lists get a name made unique by appending the old
 * id; a new list is created if that name is free, otherwise the existing list is reused. Lists of
 * other scopes are created directly, and ad hoc lists get a random name and scope entity id.
 */
package com.soldara.raven.imports.project.ao;

import com.google.common.collect.Iterables;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.repository.parameterizedtests.ParamTestListRepository;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.EnumUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.Entity;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ParamTestListDBBean.class)
@RavenComponent
public class DatasetParamListImport extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetParamListImport.class);
    private final ParamTestListRepository paramTestListRepository;
    /**
     * Package-visible so DatasetListProjectLinkImporter and DatasetParamListLinkImporter can
     * translate old list ids; it is built from the table name of ParamTestListDBBean.
     */
    static final String newParamListKey =
        "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(ParamTestListDBBean.class) + "-new-param-list";

    public DatasetParamListImport(ParamTestListRepository paramTestListRepository) {
        super(ParamTestListDBBean.class);
        this.paramTestListRepository = paramTestListRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes) {
        if (!handlesEntity(entityName)) {
            return;
        }
        Number id = ClassUtil.safeCast(attributes.get("ID"), Number.class).orElse(null);
        String name = ClassUtil.safeCast(attributes.get("NAME"), String.class).orElse(null);
        String creationScope = ClassUtil.safeCast(attributes.get("CREATION_SCOPE"), String.class).orElse(null);
        if (id == null || name == null || creationScope == null) {
            logger.error("Incorrect entry: {}, {}, {}", id, name, creationScope);
            return;
        }
        Optional<CreationScope> scopeOptional = EnumUtils.safeValueOfIgnoreCase(CreationScope.class, creationScope);
        if (!scopeOptional.isPresent()) {
            logger.error("Creation scope not valid: {}", creationScope);
            return;
        }

        // A mapping whose list has been deleted does not count, so that row is created and mapped
        // again.
        if (isAlreadyImported(id.intValue())) {
            return;
        }

        if (scopeOptional.get() == CreationScope.GLOBAL) {
            // A new global list is created only when its unique name is still free, otherwise the existing one is used
            final Integer listId = Optional.of(name)
                .map(n -> buildUniqueName(id.intValue(), name))
                .filter(this::isNameUnused)
                .map(uniqueName -> findOrCreateList(uniqueName, CreationScope.GLOBAL))
                .map(Entity::getID)
                .orElseGet(() -> findGlobalListId(id.intValue(), name));
            saveMapping(newParamListKey, id, listId);
        } else {
            final ParamTestListDBBean paramTestListDBBean = findOrCreateList(name, scopeOptional.get());
            saveMapping(newParamListKey, id, paramTestListDBBean.getID());
        }
    }

    /**
     * Returns the id of the first global list carrying the unique name, or null when there is
     * none.
     */
    private Integer findGlobalListId(int id, String name) {
        String uniqueName = buildUniqueName(id, name);
        final List<Integer> collect = paramTestListRepository.findByName(uniqueName, CreationScope.GLOBAL).stream().map(Entity::getID).collect(Collectors.toList());
        return Iterables.<Integer>getFirst( collect, null);
    }

    // Appends the original id as a suffix, keeping the result within 64 characters
    private String buildUniqueName(int id, String name) {
        // Example: id 42 gives the suffix "_pi_42" (6 chars), so at most 58 chars of the name are
        // kept. A 70-char name is cut to 58, making a 64-char result, while "Browsers" stays
        // whole. An int id keeps the suffix at 15 chars at most, so the limit never goes negative.
        String suffix = "_pi_" + id;
        int nameLength = Math.min(name.length(), 64 - suffix.length());
        return name.substring(0, nameLength) + suffix;
    }

    private boolean isAlreadyImported(int oldId) {
        // The old id is widened to long for the mapping lookup, and the new id is narrowed back to
        // int for the repository.
        Optional<Long> newIdOpt = findMappedId(newParamListKey, (long) oldId);
        return newIdOpt.isPresent() && paramTestListRepository.findById(newIdOpt.get().intValue()).isPresent();
    }

    private boolean isNameUnused(String name) {
        return paramTestListRepository.countByName(name, CreationScope.GLOBAL) == 0;
    }

    private ParamTestListDBBean findOrCreateList(String name, CreationScope creationScope) {
        // Despite the name, this method only calls the repository's create methods. Reuse of an
        // existing global list is decided by the caller before this is reached.
        if (creationScope == CreationScope.PARAMETER_AD_HOC) {
            final String uniqueName = RandomStringUtils.randomAlphabetic(12);
            // RandomUtils.nextInt(1, Integer.MAX_VALUE) returns a value from 1 up to, but not
            // including, Integer.MAX_VALUE.
            final int scopeEntityId = RandomUtils.nextInt(1, Integer.MAX_VALUE);
            return paramTestListRepository.createAdHocList(uniqueName, scopeEntityId);
        } else {
            return paramTestListRepository.createList(name, creationScope);
        }
    }

}
