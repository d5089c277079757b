/*
 * Stores, reads, updates and deletes CI/CD configurations by pairing two repositories.
 * CICDConfigurationRepository holds each configuration's main record, and
 * CICDConfigurationParametersRepository holds its parameter map keyed by that record's ID. Writes
 * use the main record to obtain the ID and then create, update or delete the parameters. Reads
 * load each entity, fetch its parameters and build the tool-specific DTO picked by the tool name.
 * updateCICDConfigurationStatus combines the list read and the update path to switch a
 * configuration on or off under a cap of six active ones.
 */
package com.soldara.raven.remotejobstrigger.impl;

import com.soldara.raven.model.remotejobstrigger.CICDEntity;
import com.soldara.raven.remotejobstrigger.CICDConfigurationManager;
import com.soldara.raven.remotejobstrigger.dto.AzureDevopsConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.BambooConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.CICDConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.CICDToolEnum;
import com.soldara.raven.remotejobstrigger.dto.GithubConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.GitlabConfigurationDTO;
import com.soldara.raven.remotejobstrigger.dto.JenkinsConfigurationDTO;
import com.soldara.raven.repository.remotejobstrigger.CICDConfigurationParametersRepository;
import com.soldara.raven.repository.remotejobstrigger.CICDConfigurationRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * It implements all the calls to CICD repositories that allow the CICD configuration to be creates, removed,
 * updated or get. It intermediates with the database layer allowing to access and modify the CICD
 * configuration DTO's to be used across the Raven Addon.
 */
public class CICDConfigurationManagerImpl implements CICDConfigurationManager {

  private final CICDConfigurationRepository cicdConfigurationRepository;

  /**
   * Parameter maps, addressed in this class only by the ID of a record from
   * cicdConfigurationRepository.
   */
  private final CICDConfigurationParametersRepository cicdConfigurationParametersRepository;

  public CICDConfigurationManagerImpl(
      CICDConfigurationRepository cicdConfigurationRepository,
      CICDConfigurationParametersRepository cicdConfigurationParametersRepository) {
    this.cicdConfigurationRepository = cicdConfigurationRepository;
    this.cicdConfigurationParametersRepository = cicdConfigurationParametersRepository;
  }

  @Override
  public CICDEntity createCICDConfiguration(CICDConfigurationDTO cicdConfigurationDTO) {
    // The main record is created first because its ID is the key under which the next call stores
    // the parameter map.
    CICDEntity cicdEntity = this.cicdConfigurationRepository.createCICDConfiguration(cicdConfigurationDTO);
    this.cicdConfigurationParametersRepository.createParameters(cicdEntity.getID(),
        cicdConfigurationDTO.getParameters());
    return cicdEntity;
  }


  @Override
  public CICDConfigurationDTO getCICDConfiguration(String projectKey, String cicdToolName,
                                                   String configurationName) {
    Optional<CICDEntity> cicdEntity =
        this.cicdConfigurationRepository.getCICDConfiguration(projectKey, cicdToolName,
            configurationName);
    if (cicdEntity.isPresent()) {
      // The DTO subclass is chosen from the caller's cicdToolName, not from anything read off the
      // entity.
      return getCICDConfigurationDTO(cicdEntity.get(), cicdToolName);
    }
    return null;
  }

  @Override
  public List<CICDConfigurationDTO> getCICDConfigurationList(String projectKey,
                                                             String cicdToolName) {
    Optional<List<CICDEntity>> cicdEntity =
        this.cicdConfigurationRepository.getCICDConfigurationList(projectKey, cicdToolName);
    // Starting from an empty list means a missing result yields an empty list, not null, so
    // updateCICDConfigurationStatus can stream it directly.
    List<CICDEntity> cicdEntityList = new ArrayList<>();
    if (cicdEntity.isPresent()) {
      cicdEntityList = cicdEntity.get();
    }
    return getCICDConfigurationDTO(cicdEntityList, cicdToolName);
  }

  @Override
  public void deleteCICDConfiguration(CICDConfigurationDTO cicdConfigurationDTO) {
    // The lookup key is rebuilt from the DTO: its Jira project key, the tool enum's name string
    // and the configuration name.
    Optional<CICDEntity> cicdEntity =
        this.cicdConfigurationRepository.getCICDConfiguration(cicdConfigurationDTO.getXrayProjectKey(),
            cicdConfigurationDTO.getCICDConfigurationType().getName(),
            cicdConfigurationDTO.getConfigurationName());
    // Parameters are removed only when the main record is found, since their key is its ID. The
    // main record's delete below runs either way.
    if (cicdEntity.isPresent()) {
      CICDEntity cicdEntityVal = cicdEntity.get();
      this.cicdConfigurationParametersRepository.deleteParameters(cicdEntityVal.getID());
    }
    this.cicdConfigurationRepository.deleteCICDConfiguration(cicdConfigurationDTO);
  }

  @Override
  public void updateCICDConfiguration(CICDConfigurationDTO cicdConfigurationDTO,
                                      String confName) {
    // Updates the main record first, with confName naming the record to change. The lookup below
    // uses the DTO's own configuration name, so if the two differ, parameters are found under the
    // DTO's name.
    this.cicdConfigurationRepository.updateCICDConfiguration(cicdConfigurationDTO, confName);
    Optional<CICDEntity> cicdEntity =
        this.cicdConfigurationRepository.getCICDConfiguration(cicdConfigurationDTO.getXrayProjectKey(),
            cicdConfigurationDTO.getCICDConfigurationType().getName(),
            cicdConfigurationDTO.getConfigurationName());
    // If no record matches the DTO's keys, the stored parameter map is left as it was.
    if (cicdEntity.isPresent()) {
      CICDEntity cicdEntityVal = cicdEntity.get();
      this.cicdConfigurationParametersRepository.updateParameters(cicdEntityVal.getID(),
          cicdConfigurationDTO.getParameters());
    }
  }

  @Override
  public Boolean updateCICDConfigurationStatus(String projectKey, String cicdToolName,
                                               String configurationName, Boolean active) {
    // Reads every configuration of this project and tool, each with its parameters, so both the
    // active count and the later update work on full DTOs.
    List<CICDConfigurationDTO> list = getCICDConfigurationList(projectKey, cicdToolName);
    // At most 6 configurations may be active at the same time
    if (active && list.stream().filter(CICDConfigurationDTO::isActive).count() >= 6) {
      // Example: with six configurations of this project and tool already active, a request with
      // active true returns false and writes nothing. A request with active false skips this
      // check.
      return false;
    }
    // Picks the configuration named configurationName. If none matches, nothing is written, yet
    // true is still returned.
    Optional<CICDConfigurationDTO> confOptional = list.stream()
        .filter(conf -> conf.getConfigurationName().equals(configurationName)).findAny();
    if (confOptional.isPresent()) {
      CICDConfigurationDTO dto = confOptional.get();
      // The flag is set on the DTO and saved through updateCICDConfiguration, which also writes
      // back the parameter map just read.
      dto.setActive(active);
      updateCICDConfiguration(dto, configurationName);
    }
    return true;
  }

  /**
   * Method responsible for converting CICDEntity list from the DB layer to a CICDConfigurationDTO
   * list to be returned to the outer layer of the system.
   *
   * @param cicdEntityList It is the Entity list to be converted.
   * @param cicdToolName It is the name of the CI/CD configuration enumerator value.
   * @return A CICDConfiguration Data Transfer Object list.
   */
  private List<CICDConfigurationDTO> getCICDConfigurationDTO(List<CICDEntity> cicdEntityList,
                                                             String cicdToolName) {
    // Each entity costs one parameter-repository call inside the per-entity conversion. An empty
    // input list gives an empty result.
    return cicdEntityList.stream()
        .map(cicdEntity -> getCICDConfigurationDTO(cicdEntity, cicdToolName))
        .collect(Collectors.toList());
  }

  /**
   * Method responsible for converting a CICDEntity from the DB layer to the configuration DTO of
   * the given CI/CD tool to be returned to the outer layer of the system.
   *
   * @param cicdEntity It is the Entity to be converted.
   * @param cicdToolName It is the name of the CI/CD configuration enumerator value.
   * @return CI/CD Configuration Data Transfer Object.
   */
  private CICDConfigurationDTO getCICDConfigurationDTO(CICDEntity cicdEntity,
                                                       String cicdToolName) {
    CICDConfigurationDTO cicdConfigurationDTO = null;
    // The parameter map is loaded by the entity's ID before the switch, so every DTO variant
    // carries it.
    Map<String, String> parameters =
        this.cicdConfigurationParametersRepository.getParameters(cicdEntity.getID());
    // valueOf needs the exact constant name, such as JENKINS. Any other string, including a
    // lower-case one, throws IllegalArgumentException, and null throws NullPointerException.
    CICDToolEnum cicdToolEnum = CICDToolEnum.valueOf(cicdToolName);
    switch (cicdToolEnum) {
      case JENKINS:
        // Arguments follow each subclass constructor's positional order, not the entity's. The
        // Jenkins API token comes from the apitoken column.
        cicdConfigurationDTO = new JenkinsConfigurationDTO(
            cicdEntity.getJenkinsjobname(),
            cicdEntity.getApitoken(),
            cicdEntity.getConfigname(),
            cicdEntity.getApiUrl(),
            parameters,
            cicdEntity.getUsername(),
            cicdEntity.getPassword(),
            cicdEntity.getXrayprojectkey(),
            cicdEntity.getActive(),
            cicdEntity.getDate());
        break;
      case GITLAB:
        // GitLab reads the same apitoken column as Jenkins for its apiToken, plus the separate
        // authentication token column.
        cicdConfigurationDTO = new GitlabConfigurationDTO(
            cicdEntity.getGitlabprojectid(),
            cicdEntity.getApitoken(),
            cicdEntity.getBranchname(),
            cicdEntity.getConfigname(),
            cicdEntity.getApiUrl(),
            parameters,
            cicdEntity.getUsername(),
            cicdEntity.getAuthenticationToken(),
            cicdEntity.getXrayprojectkey(),
            cicdEntity.getActive(),
            cicdEntity.getDate());
        break;
      case AZUREDEVOPS:
        // The pipeline ID from the pipelineid column is passed before the branch name, as this
        // constructor expects.
        cicdConfigurationDTO = new AzureDevopsConfigurationDTO(
            cicdEntity.getReponame(),
            cicdEntity.getPipelineid(),
            cicdEntity.getBranchname(),
            cicdEntity.getConfigname(),
            cicdEntity.getApiUrl(),
            parameters,
            cicdEntity.getUsername(),
            cicdEntity.getAuthenticationToken(),
            cicdEntity.getXrayprojectkey(),
            cicdEntity.getActive(),
            cicdEntity.getDate());
        break;
      case BAMBOO:
        // Bamboo takes no authentication token. It uses the password column and places the Bamboo
        // project key after the Jira project key.
        cicdConfigurationDTO = new BambooConfigurationDTO(
            cicdEntity.getBambooplankey(),
            cicdEntity.getPassword(),
            cicdEntity.getConfigname(),
            cicdEntity.getApiUrl(),
            parameters,
            cicdEntity.getUsername(),
            cicdEntity.getXrayprojectkey(),
            cicdEntity.getBambooprojectkey(),
            cicdEntity.getActive(),
            cicdEntity.getDate());
        break;
      case GITHUB:
        // The work ID comes from the workid column, which no other case reads.
        cicdConfigurationDTO = new GithubConfigurationDTO(
            cicdEntity.getReponame(),
            cicdEntity.getWorkid(),
            cicdEntity.getBranchname(),
            cicdEntity.getConfigname(),
            cicdEntity.getApiUrl(),
            parameters,
            cicdEntity.getUsername(),
            cicdEntity.getAuthenticationToken(),
            cicdEntity.getXrayprojectkey(),
            cicdEntity.getActive(),
            cicdEntity.getDate());
        break;
      // All five CICDToolEnum constants have a case above; a constant without one would land here
      // and leave the result null.
      default:
        break;
    }

    return cicdConfigurationDTO;
  }
}
