package com.soldara.raven.repository.parameterizedtests;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.soldara.raven.model.parameterizedtests.CreationScope;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamTestListRepositoryImpl implements ParamTestListRepository {

    private static final Logger logger = LoggerFactory.getLogger(ParamTestListRepositoryImpl.class);

    /**
     * The scope is compared through scope.name(), the enum's name, in both the find and the count.
     */
    private static final String NAME_AND_SCOPE = "NAME = ? AND CREATION_SCOPE = ?";

    private final ActiveObjects activeObjects;

    public ParamTestListRepositoryImpl(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public Optional<ParamTestListDBBean> findById(int id) {
        return Optional.ofNullable(activeObjects.get(ParamTestListDBBean.class, id));
    }

    @Override
    public List<ParamTestListDBBean> findByName(String name, CreationScope scope) {
        return Arrays.asList(activeObjects.find(ParamTestListDBBean.class,
                Query.select().where(NAME_AND_SCOPE, name, scope.name())));
    }

    @Override
    public int countByName(String name, CreationScope scope) {
        return activeObjects.count(ParamTestListDBBean.class, NAME_AND_SCOPE, name, scope.name());
    }

    @Override
    public ParamTestListDBBean createList(String name, CreationScope scope) {
        // The scope is stored from the enum here, while the queries compare CREATION_SCOPE with
        // scope.name(). Both must stay in the same form for lookups to match.
        return activeObjects.create(ParamTestListDBBean.class, new DBParam("NAME", name),
                new DBParam("CREATION_SCOPE", scope));
    }

    @Override
    public ParamTestListDBBean createAdHocList(String name, int scopeEntityId) {
        logger.debug("Creating the ad hoc list {} of parameter {}", name, scopeEntityId);
        // The scope entity id is only logged. The list stands apart from other lists only through
        // its PARAMETER_AD_HOC scope.
        return createList(name, CreationScope.PARAMETER_AD_HOC);
    }
}
