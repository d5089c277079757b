package com.soldara.raven.requirement;

import com.soldara.raven.dao.EnvironmentDAO;

import org.apache.commons.lang3.StringUtils;

/**
 * Answers questions about the test environments from the ones stored with test executions
 */
public class EnvironmentsServiceImpl implements EnvironmentsService {

  private final EnvironmentDAO environmentDAO;

  public EnvironmentsServiceImpl(EnvironmentDAO environmentDAO) {
    this.environmentDAO = environmentDAO;
  }

  @Override
  public boolean exists(String environment) {
    // A blank name never exists. The given name is trimmed and compared ignoring case, so " Prod "
    // matches a stored "prod".
    return StringUtils.isNotBlank(environment)
        && environmentDAO.getAllEnvironments().stream().anyMatch(e -> StringUtils.equalsIgnoreCase(e, environment.trim()));
  }
}
