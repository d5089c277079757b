package com.soldara.raven.service.impl;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.google.common.collect.Lists;
import com.soldara.raven.archiving.entityfilter.ArchivableEntityFilter;
import com.soldara.raven.archiving.entityfilter.ArchiveFilterMode;
import com.soldara.raven.dao.RavenIssueLinkDAO;
import com.soldara.raven.exception.LinkException;
import com.soldara.raven.issuetype.RavenIssueType;
import com.soldara.raven.model.RavenIssueLink;
import com.soldara.raven.model.TestPreCondLink;
import com.soldara.raven.model.testversion.TestVersion;
import com.soldara.raven.repository.IssueLinkRepository;
import com.soldara.raven.service.LinkQueryResult;
import com.soldara.raven.service.RavenIssueLinkManager;
import com.soldara.raven.service.RavenIssueLinkType;
import com.soldara.raven.service.RavenIssueTypeService;
import com.soldara.raven.service.testversion.TestVersionManager;
import com.soldara.raven.util.BulkQueryUtil;
import com.soldara.raven.util.TestPreConditionTypeMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Default implementation of the {@link RavenIssueLinkManager} interface
 * </p>
 *
 */
public class RavenIssueLinkManagerImpl implements RavenIssueLinkManager
{
	private final static Logger logger = LoggerFactory.getLogger(RavenIssueLinkManagerImpl.class);

    /**
     * The collaborators are: the repository, which reads and writes link rows; the DAO, used only
     * for sets of unarchived linked issue ids; the issue manager, which loads Issue objects from
     * ids; the type service, used by the validators; the publisher for created and deleted events;
     * the archive filter for issue lists; and the version manager for default, missing and known
     * test versions.
     */
    private final IssueLinkRepository issueLinkRepository;
    private final RavenIssueLinkDAO issueLinkDAO;
    private final IssueManager issueManager;
    private final RavenIssueTypeService issueTypeService;
    private final EventPublisher eventPublisher;
    private final ArchivableEntityFilter archivableEntityFilter;
    private final TestVersionManager testVersionManager;

    /**
     * Each collaborator is stored as given, with no null checks.
     */
    public RavenIssueLinkManagerImpl(IssueLinkRepository issueLinkRepository,
                                     RavenIssueLinkDAO issueLinkDAO,
                                     IssueManager issueManager,
                                     RavenIssueTypeService issueTypeService,
                                     EventPublisher eventPublisher,
                                     ArchivableEntityFilter archivableEntityFilter,
                                     TestVersionManager testVersionManager) {
        this.issueLinkRepository = issueLinkRepository;
        this.issueLinkDAO = issueLinkDAO;
        this.issueManager = issueManager;
        this.issueTypeService = issueTypeService;
        this.eventPublisher = eventPublisher;
        this.archivableEntityFilter = archivableEntityFilter;
        this.testVersionManager = testVersionManager;
    }

    /**
     * @see com.soldara.raven.service.RavenIssueLinkManager#createIssueLink(com.atlassian.jira.issue.Issue, com.atlassian.jira.issue.Issue, RavenIssueLinkType)
     */
    @Override
    public RavenIssueLink createIssueLink(final Issue sourceIssue, final Issue targetIssue,
                                          final RavenIssueLinkType linkType)
    {
    	// Validation comes before any repository call. A null issue throws
    	// IllegalArgumentException, while a type mismatch or an issue that is not yet created or
    	// has no id returns null without touching the repository or publishing an event.
    	if(!isValidLinkPair(linkType, sourceIssue, targetIssue)) {
            return null;
        }

        // The creation timestamp is taken here rather than in the repository. A null return means
        // no row was created, so the method publishes no event and passes that null on to the
        // caller.
        RavenIssueLink link = issueLinkRepository
                .createLink(sourceIssue.getId(), targetIssue.getId(), new Date(), linkType);
        if (link != null)
            eventPublisher.publish(RavenIssueLinkType.createCreatedLinkEvent(Collections.singletonList(link), linkType));

        return link;
    }

    @Override
    public TestPreCondLink createTestPreCondLink(Issue sourceIssue, Integer testVersionId, Issue targetIssue) {
        // Same flow as createIssueLink, but the link is also keyed by testVersionId. That id is
        // not checked, so a null version id reaches the repository as is.
        if (!isValidLinkPair(RavenIssueLinkType.TEST_PRECONDITION, sourceIssue, targetIssue)) {
            return null;
        }

        TestPreCondLink link = issueLinkRepository.createPreCondLink(sourceIssue.getId(), testVersionId, targetIssue.getId(), new Date());
        if (link != null) {
            eventPublisher.publish(RavenIssueLinkType
                    .createCreatedLinkEvent(Collections.singletonList(link), RavenIssueLinkType.TEST_PRECONDITION));
        }

        return link;
    }

	@Override
	public List<TestPreCondLink> createTestPreCondLink(final Issue source, final Integer testVersionId, final List<Issue> targets) {
		// Each target is validated on its own, so a target of the wrong type or one not yet
		// created is skipped without failing the batch, and each valid pair gets its own Date.
		// Example: three targets, where one is not a precondition and one insert returns null,
		// give a one-element list. A null target throws IllegalArgumentException part way through,
		// after the inserts for earlier targets have already run.
		List<TestPreCondLink> createdLinks = targets.stream()
				// filter invalid link pairs
				.filter(target -> isValidLinkPair(RavenIssueLinkType.TEST_PRECONDITION, source, target))
				// create link on database
				.map(target ->
						issueLinkRepository
								.createPreCondLink(source.getId(), testVersionId, target.getId(), new Date()))
				// only non null links
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

		// fire creation event
        if (CollectionUtils.isNotEmpty(createdLinks))
            eventPublisher.publish(RavenIssueLinkType
                    .createCreatedLinkEvent(new ArrayList<RavenIssueLink>(createdLinks), RavenIssueLinkType.TEST_PRECONDITION));

        // Holds only the links actually created. The single event above is published for a
        // non-empty batch and wraps a copy typed as List<RavenIssueLink>, because a list of the
        // subtype is not assignable to a list of the base type.
        return createdLinks;
	}

	/**
     * @see com.soldara.raven.service.RavenIssueLinkManager#uncheckedCreateIssueLink(java.lang.Long, java.lang.Long, RavenIssueLinkType)
     */
    @Override
    public RavenIssueLink uncheckedCreateIssueLink(final Long sourceIssueId, final Long targetIssueId,
                                                   final RavenIssueLinkType linkType)
    {
        // Skips every type and existence check, so the ids go straight to the repository. Only the
        // null-result rule and the single-link event remain from createIssueLink.
        RavenIssueLink link = issueLinkRepository.createLink(sourceIssueId, targetIssueId, new Date(), linkType);
        if (link != null)
            eventPublisher.publish(RavenIssueLinkType.createCreatedLinkEvent(Collections.singletonList(link), linkType));

        return link;


    }

    /**
     * @see RavenIssueLinkManager#softCreateIssueLink(Long, List, RavenIssueLinkType)
     */
    @Override
    public List<RavenIssueLink> softCreateIssueLink(final Long sourceIssueId, final List<Long> targetIssueIds,
                                                    final RavenIssueLinkType linkType) {
        // Unlike the other bulk creators, this keeps null results in the list, with one entry per
        // target id in input order. It publishes no created event and passes a null source id to
        // the repository unchanged.
        return targetIssueIds
                .stream()
                .map(targetId -> issueLinkRepository.createLink(sourceIssueId, targetId, new Date(), linkType))
                .collect(Collectors.toList());
    }

    /**
     * @see RavenIssueLinkManager#uncheckedCreateIssueLink(Long, Collection, RavenIssueLinkType)
     */
    @Override
    public boolean uncheckedCreateIssueLink(final Long sourceIssueId, final Collection<Long> targetIssues,
                                            final RavenIssueLinkType linkType) {
        // A null or empty target collection returns false before any repository work is done.
        if (CollectionUtils.isEmpty(targetIssues)) {
            logger.debug("Empty issue targets");
            return false;
        }

        // A null or negative source id is rejected, while zero passes this check. Target ids are
        // not checked at all, so a null target id goes to the repository.
        if (sourceIssueId == null || sourceIssueId < 0) {
            logger.debug("Invalid source issue");
            return false;
        }

        List<RavenIssueLink> createdLinks = targetIssues.stream()
                .map(targetId -> issueLinkRepository.createLink(sourceIssueId, targetId, new Date(), linkType))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(createdLinks)) {
            eventPublisher.publish(RavenIssueLinkType.createCreatedLinkEvent(createdLinks, linkType));
        }

        // Success means that every target produced a link. With targets {10, 11, 12} and one null
        // result, two links are kept, the event still fires for those two, and the method returns
        // false.
        return createdLinks.size() == targetIssues.size();
    }

	/**
	 * Links many source issues to one target. Neither side is checked for type or existence, and
	 * every source issue must be non-null because getId is called on it.
	 */
	@Override
	public List<RavenIssueLink> createIssueLinks(final Collection<Issue> sourceIssues, final Issue targetIssue,
			final RavenIssueLinkType linkType) {

		// Null results are filtered out, so the list and the event payload hold only real links,
		// and the event fires only if a link was created. The single-target overload below
		// drops nulls too.
		List<RavenIssueLink> createdLinks = sourceIssues.stream()
                .map(sourceIssue -> issueLinkRepository.createLink(sourceIssue.getId(), targetIssue.getId(), new Date(), linkType))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

		if (!createdLinks.isEmpty()) {
            eventPublisher.publish(RavenIssueLinkType.createCreatedLinkEvent(createdLinks, linkType));
        }

		return createdLinks;
	}

	@Override
	public List<RavenIssueLink> createIssueLinks(final Issue sourceIssue, final Collection<Issue> targetIssues,
			final RavenIssueLinkType linkType) {
		// Presized to the target count, which is the upper bound on links that can be created.
		// Entries follow the iteration order of targetIssues, and sourceIssue and every target
		// must be non-null.
		final List<RavenIssueLink> createdLinks = new ArrayList<>(targetIssues.size());

		for (Issue targetIssue : targetIssues) {
			final RavenIssueLink issueLink = issueLinkRepository.createLink(sourceIssue.getId(), targetIssue.getId(), new Date(), linkType);
			if (issueLink != null)
				createdLinks.add(issueLink);
		}

		if (!createdLinks.isEmpty())
            eventPublisher.publish(RavenIssueLinkType.createCreatedLinkEvent(createdLinks, linkType));

		return createdLinks;
	}

    @Override
    public List<RavenIssueLink> createIssueLinksWithTargetIds(long issueID, Set<Long> targetIds, RavenIssueLinkType linkType) {

        // Null target ids are dropped before the insert and null insert results after it. Because
        // the input is a Set, one call cannot insert the same target twice. The source id is a
        // primitive long, so it cannot be null.
        List<RavenIssueLink> createdLinks = targetIds
                .stream()
                .filter(Objects::nonNull)
                .map(targetId -> issueLinkRepository.createLink(issueID, targetId, new Date(), linkType))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (!createdLinks.isEmpty())
            eventPublisher.publish(RavenIssueLinkType.createCreatedLinkEvent(createdLinks, linkType));

        return createdLinks;
    }

    @Override
    public RavenIssueLink getIssueLink(final Issue sourceIssue, final Issue targetIssue, final RavenIssueLinkType linkType)
    {
    	// An invalid pair gives null, which is the same result as a missing link, so callers
    	// cannot tell the two cases apart.
    	if(!isValidLinkPair(linkType, sourceIssue, targetIssue))
    		return null;

        // Precondition links are looked up under the source test's default version, so a link
        // stored under another version of the same test is not found here.
        if (linkType == RavenIssueLinkType.TEST_PRECONDITION) {
            return issueLinkRepository.getPreCondLink(
                    sourceIssue.getId(),
                    testVersionManager.getDefaultVersionId(sourceIssue.getId()),
                    targetIssue.getId());
        } else {
            return issueLinkRepository.getLink(sourceIssue.getId(), targetIssue.getId(), linkType);
        }
    }

    @Override
    public TestPreCondLink getTestPreCondIssueLink(final Issue sourceIssue, final Integer testVersionId, final Issue targetIssue) {
        if(!isValidLinkPair(RavenIssueLinkType.TEST_PRECONDITION, sourceIssue, targetIssue)) {
            return null;
        }

        // Uses the given version id as is, unlike getIssueLink, which picks the default version.
        return issueLinkRepository.getPreCondLink(sourceIssue.getId(), testVersionId, targetIssue.getId());
    }

    @Override
    public List<Issue> getOutwardLinkedUnarchivedIssues(Issue sourceIssue, RavenIssueLinkType linkType) {
        // Validation happens inside getOutwardIssueLinks. The archive filter then drops archived
        // issues from the resolved list.
        return archivableEntityFilter.filterUnarchived(getOutwardIssueLinks(sourceIssue, linkType));
    }

    @Override
    public List<Issue> getOutwardPreCondLinkedUnarchivedIssuesDefaultVersion(Issue sourceIssue) {
        // A test without a default version yields an empty list before any filtering is done.
        return archivableEntityFilter.filterUnarchived(getOutwardDefaultVersionPreCondLinkIssues(sourceIssue));
    }

    @Override
    public List<Issue> getOutwardPreCondLinkedUnarchivedIssuesWithVersion(Issue sourceIssue, Integer testVersionId) {
        return archivableEntityFilter.filterUnarchived(getOutwardPreCondLinkIssues(sourceIssue, testVersionId));
    }

    /**
     * @see com.soldara.raven.service.RavenIssueLinkManager#getOutwardIssueLinks(com.atlassian.jira.issue.Issue, RavenIssueLinkType)
     */
    @Override
    public List<Issue> getOutwardIssueLinks(final Issue originIssue, final RavenIssueLinkType linkType)
    {
    	// An invalid source gives the immutable empty list, so callers must not add to the result.
    	if(!isValidSourceIssue(linkType, originIssue))
			return Collections.emptyList();

		// Target ids are de-duplicated before loading, so an issue that is linked twice appears
		// once. distinct() keeps the first-seen order from the repository. No test version is
		// involved here, even for precondition links.
		final List<Long> targetObjects = issueLinkRepository.getOutwardLinks(originIssue.getId(), linkType)
				.stream()
				.map(RavenIssueLink::getTargetIssue)
				.distinct()
				.collect(Collectors.toList());
    	
		return issueManager.getIssueObjects(targetObjects);
    }

    @Override
    public List<Issue> getOutwardPreCondLinkIssues(Issue originIssue, Integer testVersionId) {
        if(!isValidSourceIssue(RavenIssueLinkType.TEST_PRECONDITION, originIssue)) {
            return Collections.emptyList();
        }

        // Validation runs here and again inside getOutwardPreCondLinks. Target ids are not
        // de-duplicated, unlike in getOutwardIssueLinks(Issue, type).
        List<TestPreCondLink> preCondLinks = getOutwardPreCondLinks(originIssue, testVersionId);
        return issueManager.getIssueObjects(preCondLinks
                .stream()
                .map(RavenIssueLink::getTargetIssue)
                .collect(Collectors.toList()));
    }

    @Override
    public List<Issue> getOutwardDefaultVersionPreCondLinkIssues(Issue originIssue) {
        if(!isValidSourceIssue(RavenIssueLinkType.TEST_PRECONDITION, originIssue)) {
            return Collections.emptyList();
        }

        // The Optional chain turns a null default version id into an empty list instead of passing
        // null further down. When a version id exists, that version's links are resolved to their
        // target issues.
        return Optional
                .ofNullable(testVersionManager.getDefaultVersionId(originIssue.getId()))
                .map(testVersionId -> getOutwardPreCondLinks(originIssue, testVersionId))
                .map(links -> issueManager
                        .getIssueObjects(links
                                .stream()
                                .map(RavenIssueLink::getTargetIssue)
                                .collect(Collectors.toList())))
                .orElseGet(Collections::emptyList);
    }

    @Override
    public List<TestPreCondLink> getOutwardPreCondLinks(Issue originIssue, Integer testVersionId) {
        if(!isValidSourceIssue(RavenIssueLinkType.TEST_PRECONDITION, originIssue)) {
            return Collections.emptyList();
        }

        // testVersionId may be null here and is passed to the repository unchanged.
        return issueLinkRepository.getOutwardPreCondLinks(originIssue.getId(), testVersionId);
    }

    @Override
    public List<TestPreCondLink> getOutwardPreCondLinks(final Issue originIssue) {
	    // originIssue.getId() is called before any validation, so a null originIssue throws
	    // NullPointerException rather than IllegalArgumentException. A null default version id is
	    // forwarded as is.
	    return getOutwardPreCondLinks(originIssue, testVersionManager.getDefaultVersionId(originIssue.getId()));
    }

    /**
     * @see com.soldara.raven.service.RavenIssueLinkManager#getOutwardIssueLinks(java.lang.Long, RavenIssueLinkType)
     */
    @Override
    public List<Issue> getOutwardIssueLinks(final Long sourceIssueId, final RavenIssueLinkType linkType)
    {
        try {
            // The lookup is inside the try so that, if the issue manager gives null,
            // isValidSourceIssue throws IllegalArgumentException and the catch turns it into an
            // empty list.
            Issue sourceIssue = issueManager.getIssueObject(sourceIssueId);
            if(!isValidSourceIssue(linkType, sourceIssue))
                return Collections.emptyList();
        } catch (IllegalArgumentException exception) {
            // The source issue may no longer exist; return an empty list instead of failing.
            // This is known to occur when cloning test executions that have test environments.
            logger.debug("Source Issue with id '{}' does not exist. " +
                    "This is known to occur when cloning Test Executions with Test Environments",
                    sourceIssueId, exception);
            return Collections.emptyList();
        }

        List<RavenIssueLink> links;

        // Precondition links are read for the source's default version and copied into a
        // List<RavenIssueLink>, since the repository returns the subtype. Other link types read
        // all outward links.
        if (linkType == RavenIssueLinkType.TEST_PRECONDITION) {
            links = new ArrayList<>(issueLinkRepository.getOutwardPreCondLinks(sourceIssueId, testVersionManager.getDefaultVersionId(sourceIssueId)));
        } else {
            links = issueLinkRepository.getOutwardLinks(sourceIssueId, linkType);
        }



        // Target ids are passed on without de-duplication, unlike in the Issue-based overload.
        return issueManager.getIssueObjects(links
                .stream()
                .map(RavenIssueLink::getTargetIssue)
                .collect(Collectors.toList()));
    }

	@Override
	public List<Long> getOutwardIssueIdLinks(final Long sourceIssueId, final RavenIssueLinkType linkType) {
        // Unlike getOutwardIssueLinks(Long, type), there is no try here. If the issue manager
        // gives null for this id, the IllegalArgumentException from isValidSourceIssue reaches the
        // caller.
        Issue sourceIssue = issueManager.getIssueObject(sourceIssueId);
        if(!isValidSourceIssue(linkType, sourceIssue))
			return Collections.emptyList();

        List<RavenIssueLink> links;
        if (linkType == RavenIssueLinkType.TEST_PRECONDITION) {
            links = new ArrayList<>(issueLinkRepository.getOutwardPreCondLinks(sourceIssueId, testVersionManager.getDefaultVersionId(sourceIssueId)));
        } else {
            links = issueLinkRepository.getOutwardLinks(sourceIssueId, linkType);
        }

        // Returns raw target ids in repository order, with duplicates kept.
        return links.stream()
                .map(RavenIssueLink::getTargetIssue)
                .collect(Collectors.toList());
	}

    @Override
    public List<Long> getOutwardLinkedUnarchivedIssues(Long sourceIssueId, RavenIssueLinkType linkType) {
        // The missing-issue behaviour is the same as in getOutwardIssueIdLinks: a null lookup
        // result makes the validator throw, and nothing catches it.
        Issue sourceIssue = issueManager.getIssueObject(sourceIssueId);
        if(!isValidSourceIssue(linkType, sourceIssue)) {
            return Collections.emptyList();
        }

        // The DAO answers with a set of unarchived target ids. Copying it into an ArrayList gives
        // the List the interface needs, in the set's iteration order.
        if (linkType == RavenIssueLinkType.TEST_PRECONDITION) {
            return new ArrayList<>(issueLinkDAO.getUnarchivedPreCondTargetIds(sourceIssueId, testVersionManager.getDefaultVersionId(sourceIssueId)));
        } else {
            return new ArrayList<>(issueLinkDAO.getUnarchivedTargetIds(sourceIssueId, linkType));
        }
    }

    @Override
    public Set<Long> uncheckGetOutwardIssueIdLinks(final Collection<Long> sourceIssueIds, final RavenIssueLinkType linkType) {
        List<RavenIssueLink> links;

	    // Handles many sources with one repository call per branch. Precondition links use each
	    // source's default version id, fetched in bulk, and no source issue is loaded or
	    // validated.
	    if (linkType == RavenIssueLinkType.TEST_PRECONDITION) {
	        links = new ArrayList<>(issueLinkRepository.getOutwardPreCondLinksBySources(sourceIssueIds, testVersionManager.getDefaultVersionIds(sourceIssueIds)));
        } else {
	        links = issueLinkRepository.getOutwardLinksBySources(sourceIssueIds, linkType);
        }

        // Collecting into a set merges targets that several sources share. For example, sources 1
        // and 2 both linking to 7 give {7}.
        return links.stream()
                .map(RavenIssueLink::getTargetIssue).collect(Collectors.toSet());
    }

    @Override
    public Set<Long> uncheckGetOutwardUnarchivedIssueIdLinks(Collection<Long> sourceIssueIds, RavenIssueLinkType linkType) {
        // Runs one DAO query per source id and merges the results into one set. There is no
        // precondition branch, so TEST_PRECONDITION goes through getUnarchivedTargetIds like any
        // other type, with no version id.
        return sourceIssueIds.stream()
                .map(sourceIssueID -> issueLinkDAO.getUnarchivedTargetIds(sourceIssueID, linkType))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Override
    public List<Issue> getSourceIssues(Issue targetIssue, RavenIssueLinkType linkType, ArchiveFilterMode archiveFilter) {
        // getInwardIssueLinks validates the target. An empty result returns early, so the archive
        // filter runs only on a non-empty list.
        List<Issue> inwardLinks = getInwardIssueLinks(targetIssue, linkType);
        if(CollectionUtils.isEmpty(inwardLinks))
            return Collections.emptyList();

        return archivableEntityFilter.filter(archiveFilter, inwardLinks);
    }

	/**
	 * @see com.soldara.raven.service.RavenIssueLinkManager#getInwardIssueLinks(com.atlassian.jira.issue.Issue, RavenIssueLinkType)
	 */
	@Override
	public List<Issue> getInwardIssueLinks(final Issue originIssue, final RavenIssueLinkType linkType)
	{
		// Inward queries validate the target side: for TESTSET_TEST it must be a test, for
		// TEST_PRECONDITION a precondition, and in every case a created issue with an id.
		if(!isValidTargetIssue(linkType, originIssue))
			return Collections.emptyList();

        List<RavenIssueLink> sourceIssueLinks = issueLinkRepository.getInwardLinks(originIssue.getId(), linkType);
        return issueManager.getIssueObjects(sourceIssueLinks
                .stream()
                .map(RavenIssueLink::getSourceIssue)
                .collect(Collectors.toList()));
	}

    @Override
    public List<TestPreCondLink> getInwardTestPreCondLinks(final Issue targetIssue) {
        if (!isValidTargetIssue(RavenIssueLinkType.TEST_PRECONDITION, targetIssue)) {
            return Collections.emptyList();
        }

        // Only links that really are TestPreCondLink instances are kept. Any other link object the
        // repository returns for this type is dropped instead of failing the cast.
        return issueLinkRepository
                .getInwardLinks(targetIssue.getId(), RavenIssueLinkType.TEST_PRECONDITION)
                .stream()
                .filter(link -> link instanceof TestPreCondLink)
                .map(TestPreCondLink.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public List<Issue> getInwardLinkedUnarchivedIssues(final Issue targetIssue, final RavenIssueLinkType linkType)
    {
        if(!isValidTargetIssue(linkType, targetIssue))
            return Collections.emptyList();

        // Source ids come straight from the DAO's unarchived query, so no separate archive filter
        // pass is needed.
        Set<Long> sourceIssueLinks = issueLinkDAO.getUnarchivedSourceIds(targetIssue.getId(), linkType);
        return issueManager.getIssueObjects(sourceIssueLinks);
    }
    
    @Override
    public long countInwardIssueLinks(final Issue targetIssue, final RavenIssueLinkType linkType) {
    	// An invalid target counts as zero links instead of raising an error, except for a null
    	// target, which throws.
    	if(!isValidTargetIssue(linkType, targetIssue))
        	return 0;
        
        return issueLinkRepository.countInwardLinks(targetIssue.getId(), linkType);
    }

    @Override
    public List<Issue> getInwardIssueLinks(List<Issue> targetIssues, RavenIssueLinkType linkType) {
        // No target is validated. Duplicate target ids are collapsed before querying, so each
        // target is read once, and duplicate source ids are collapsed before loading. Example:
        // targets [A, A, B] with links S1→A and S1→B query A and B once and load S1 once.
        List<Long> sourceIssues = targetIssues
                .stream()
                .map(Issue::getId)
                .distinct()
                .flatMap(targetId -> issueLinkRepository.getInwardLinks(targetId, linkType).stream())
                .map(RavenIssueLink::getSourceIssue)
                .distinct()
                .collect(Collectors.toList());

        return issueManager.getIssueObjects(sourceIssues);
    }

    @Override
    public Set<Long> getInwardIssueIdLinks(Issue targetIssue, RavenIssueLinkType linkType) {
        if(!isValidTargetIssue(linkType, targetIssue))
            return Collections.emptySet();

        // Collected into a mutable HashSet, whereas the invalid-target path returns the immutable
        // empty set, so callers cannot rely on being able to modify the result.
        return issueLinkRepository.getInwardLinks(targetIssue.getId(), linkType)
                .stream()
                .map(RavenIssueLink::getSourceIssue)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public Set<Long> getInwardIssueIdLinks(long originIssueId, RavenIssueLinkType linkType) {
        // No validation: the id goes straight to the repository for any link type.
        return issueLinkRepository.getInwardLinks(originIssueId, linkType)
                .stream().map(RavenIssueLink::getSourceIssue).collect(Collectors.toSet());
    }

    @Override
    public List<RavenIssueLink> getOutwardIssueLinkObjects(final Issue originIssue, RavenIssueLinkType linkType)
	{
		if(!isValidSourceIssue(linkType, originIssue))
			return Collections.emptyList();

		// Returns the repository's link objects unchanged, so callers get their ids and creation
		// dates, not resolved issues.
		return issueLinkRepository.getOutwardLinks(originIssue.getId(), linkType);
	}

    @Override
    public LinkQueryResult getLinksWithOutwardUnarchivedIssues(Issue sourceIssue, RavenIssueLinkType linkType) {
        if (!isValidSourceIssue(linkType, sourceIssue))
            return new LinkQueryResult(Collections.emptyList(), 0);

        // The same links are read twice. The DAO gives the set of unarchived target ids, the
        // repository gives every outward link, and only links whose target is in that set are
        // kept.
        Set<Long> unarchivedIssueIds = issueLinkDAO.getUnarchivedTargetIds(sourceIssue.getId(), linkType);
        List<RavenIssueLink> issueLinks = issueLinkRepository.getOutwardLinks(sourceIssue.getId(), linkType);
        List<RavenIssueLink> unarchivedIssueLinks = issueLinks
                .stream()
                .filter(issueLink -> unarchivedIssueIds.contains(issueLink.getTargetIssue()))
                .collect(Collectors.toList());

        // The second value is the link count minus the unarchived id count, floored at zero: 5
        // links with 3 unarchived target ids give 2. Links to targets A, A and B with both
        // unarchived give 3 − 2 = 1.
        return new LinkQueryResult(unarchivedIssueLinks, Math.max(issueLinks.size() - unarchivedIssueIds.size(), 0));
    }

    @Override
    public LinkQueryResult getPreCondLinksWithOutwardUnarchivedIssues(Issue sourceIssue, Integer testVersionId) {
        if (!isValidSourceIssue(RavenIssueLinkType.TEST_PRECONDITION, sourceIssue)) {
                return new LinkQueryResult(Collections.emptyList(), 0);
        }

        // Same split as getLinksWithOutwardUnarchivedIssues, but both reads are limited to the
        // given test version, and the remainder is computed the same way.
        Set<Long> unarchivedIssueIds = issueLinkDAO.getUnarchivedPreCondTargetIds(sourceIssue.getId(), testVersionId);
        List<TestPreCondLink> issueLinks = issueLinkRepository.getOutwardPreCondLinks(sourceIssue.getId(), testVersionId);
        List<TestPreCondLink> unarchivedIssueLinks = issueLinks
                .stream()
                .filter(issueLink -> unarchivedIssueIds.contains(issueLink.getTargetIssue()))
                .collect(Collectors.toList());

        return new LinkQueryResult(unarchivedIssueLinks, Math.max(issueLinks.size() - unarchivedIssueIds.size(), 0));
    }

    @Override
    public LinkQueryResult getPreCondLinksWithOutwardUnarchivedIssues(Issue sourceIssue) {
        // Delegates with the default version id. sourceIssue is dereferenced first, so a null
        // issue throws NullPointerException rather than the validator's IllegalArgumentException.
        return getPreCondLinksWithOutwardUnarchivedIssues(sourceIssue, testVersionManager.getDefaultVersionId(sourceIssue.getId()));
    }

    @Override
    public List<RavenIssueLink> getOutwardIssueLinkObjects(Issue originIssue, final RavenIssueLinkType linkType,
                                                           @Nullable Integer firstResult, @Nullable Integer maxResults,
                                                           boolean last)
            throws LinkException {

		if(!isValidSourceIssue(linkType, originIssue))
			return Collections.emptyList();

        // firstResult, maxResults and last are passed to the repository untouched; the paging
        // rules live there.
        return issueLinkRepository.getOutwardLinksPage(originIssue.getId(), linkType, firstResult, maxResults, last);

	}

    @Override
    public List<RavenIssueLink> getInwardIssueLinkObjects(Issue targetIssue, RavenIssueLinkType linkType){
        if(!isValidTargetIssue(linkType, targetIssue))
            return Collections.emptyList();

		return issueLinkRepository.getInwardLinks(targetIssue.getId(), linkType);
    }

    @Override
    public LinkQueryResult getLinksWithInwardUnarchivedIssues(Issue targetIssue, RavenIssueLinkType linkType){
        if(!isValidTargetIssue(linkType, targetIssue))
            return new LinkQueryResult(Collections.emptyList(), 0);

        // Unlike the outward variant, the remainder counts distinct source ids. Inward sources {1,
        // 1, 2, 3} with unarchived {1, 2} give 3 − 2 = 1.
        Set<Long> unarchivedIssueIds = issueLinkDAO.getUnarchivedSourceIds(targetIssue.getId(), linkType);
        List<RavenIssueLink> issueLinks = issueLinkRepository.getInwardLinks(targetIssue.getId(), linkType);
        List<RavenIssueLink> unarchivedIssueLinks = issueLinks
                .stream()
                .filter(issueLink -> unarchivedIssueIds.contains(issueLink.getSourceIssue()))
                .collect(Collectors.toList());

        return new LinkQueryResult(unarchivedIssueLinks,
                Math.max(issueLinks.stream().map(RavenIssueLink::getSourceIssue).collect(Collectors.toSet()).size() - unarchivedIssueIds.size(), 0));
    }

    @Override
    public List<Issue> getOutwardIssueLinksUntil(Issue originIssue, Date date, final RavenIssueLinkType linkType) {
        if(!isValidSourceIssue(linkType, originIssue))
            return Collections.emptyList();

        // Only links with a creation date strictly before the given date are kept, and links
        // without a date are excluded. A null date throws as soon as a dated link is compared.
        final List<RavenIssueLink> links = issueLinkRepository.getOutwardLinks(originIssue.getId(), linkType);
        return issueManager.getIssueObjects(links
                        .stream()
                        .filter(link -> link.getCreatedDate() != null && link.getCreatedDate().before(date))
                        .map(RavenIssueLink::getTargetIssue)
                        .collect(Collectors.toList()));
    }

    @Override
    public List<Issue> getInwardIssueLinksUntil(Issue targetIssue, Date date, RavenIssueLinkType linkType) {
        if(!isValidTargetIssue(linkType, targetIssue))
            return Collections.emptyList();

        // Source ids are collected into a set, so each source appears once, but link order is not
        // kept.
        final List<RavenIssueLink> links = issueLinkRepository.getInwardLinks(targetIssue.getId(), linkType);
        return issueManager.getIssueObjects(links
                .stream()
                .filter(link -> link.getCreatedDate() != null && link.getCreatedDate().before(date))
                .map(RavenIssueLink::getSourceIssue)
                .collect(Collectors.toSet()));
    }


    @Override
	public Optional<RavenIssueLink> deleteIssueLink(final Issue sourceIssue, final Issue targetIssue, final RavenIssueLinkType linkType)
	{
		// No validation is done. The repository reports the removed link if there was one, and
		// only a present result fires a delete event carrying that single link.
		final Optional<RavenIssueLink> link = issueLinkRepository.deleteLink(sourceIssue.getId(), targetIssue.getId(), linkType);
		link.ifPresent(ravenIssueLink -> eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(Collections.singletonList(ravenIssueLink), linkType)));
		return link;
	}

	@Override
	public Optional<RavenIssueLink> deletePreCondIssueLink(Long sourceId, Integer testVersionId, Issue target) {
		// Removes the precondition link for one test version. sourceId is a raw id, target is an
		// Issue, and the event fires only when a link was removed.
		final Optional<RavenIssueLink> link = issueLinkRepository.deletePreCondLink(sourceId, testVersionId, target.getId());
		link.ifPresent(ravenIssueLink -> eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(Collections.singletonList(ravenIssueLink), RavenIssueLinkType.TEST_PRECONDITION)));
		return link;
    }

    @Override
    public List<RavenIssueLink> bulkDeleteOutwardIssueLinks(final Issue source, final Collection<Long> targetIds, final RavenIssueLinkType type){
        // The links are read before deleting so the delete event can carry them. If none match,
        // nothing is deleted and no event fires. The returned list is what was found, not a count
        // of deleted rows.
        List<RavenIssueLink> linksToDelete = issueLinkRepository.getOutwardLinksToTargets(source.getId(), targetIds.toArray(new Long[0]), type);
        if(CollectionUtils.isNotEmpty(linksToDelete)) {
            // The delete uses the same target ids as the read, converted to an array again through
            // a list copy.
            issueLinkRepository.deleteOutwardLinksToTargets(source.getId(), Lists.newArrayList(targetIds).toArray(new Long[0]), type);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(linksToDelete, type));
        }
        return linksToDelete;
    }

    @Override
    public List<TestPreCondLink> bulkDeleteOutwardTestPreCondLinks(Issue source, Integer testVersionId, Collection<Long> targetIds){
        // A null version falls back to the unversioned bulk delete. Each returned link is cast to
        // TestPreCondLink, so the repository must return that subtype for precondition links.
        if (testVersionId == null) {
            return bulkDeleteOutwardIssueLinks(source, targetIds, RavenIssueLinkType.TEST_PRECONDITION)
                    .stream()
                    .map(TestPreCondLink.class::cast)
                    .collect(Collectors.toList());
        }

        // targetIds goes to the read as a collection and to the delete as an array. The delete and
        // the event run only when the read found something.
        List<TestPreCondLink> linksToDelete = issueLinkRepository
                .getOutwardPreCondLinksToTargets(source.getId(), testVersionId, targetIds);

        if(CollectionUtils.isNotEmpty(linksToDelete)) {
            issueLinkRepository.deleteOutwardPreCondLinksToTargets(source.getId(), testVersionId, Lists.newArrayList(targetIds).toArray(new Long[0]));
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(
                    linksToDelete.stream().map(RavenIssueLink.class::cast).collect(Collectors.toList()),
                    RavenIssueLinkType.TEST_PRECONDITION));
        }
        return linksToDelete;
    }

    @Override
    public List<TestPreCondLink> bulkDeleteOutwardTestPreCondLinks(Issue source, Collection<Integer> versionIds, Issue targetIds) {
        // Null version ids are ignored for this decision. If versionIds is empty or holds only
        // nulls, the one unversioned link between source and targetIds is deleted through
        // deleteIssueLink, and the result is that link or an empty list. versionIds itself must
        // not be null.
        if (CollectionUtils.isEmpty(versionIds.stream().filter(Objects::nonNull).collect(Collectors.toSet()))) {
            return deleteIssueLink(source, targetIds, RavenIssueLinkType.TEST_PRECONDITION)
                    .map(TestPreCondLink.class::cast)
                    .map(Collections::singletonList)
                    .orElseGet(Collections::emptyList);
        }

        // The full versionIds collection, nulls included, is passed to both the read and the
        // delete.
        List<TestPreCondLink> linksToDelete = issueLinkRepository
                .getPreCondLinksForVersions(source.getId(), versionIds, targetIds.getId());

        if(CollectionUtils.isNotEmpty(linksToDelete)) {
            issueLinkRepository.deletePreCondLinksForVersions(source.getId(), versionIds, targetIds.getId());
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(
                    linksToDelete.stream().map(RavenIssueLink.class::cast).collect(Collectors.toList()),
                    RavenIssueLinkType.TEST_PRECONDITION));
        }
        return linksToDelete;
    }

    @Override
    public void bulkDeleteInwardTestPreCondLinks(Issue targetIssue, Collection<Issue> sourceIssues) {
        // sourceIssues must contain only non-null issues. An empty collection matches no links, so
        // nothing is deleted and no event is published.
        List<Long> sourceIssuesIds = sourceIssues.stream().map(Issue::getId).collect(Collectors.toList());
        List<RavenIssueLink> links = issueLinkRepository.getInwardLinks(targetIssue.getId(), RavenIssueLinkType.TEST_PRECONDITION)
                .stream()
                .filter(link -> sourceIssuesIds.contains(link.getSourceIssue()))
                .collect(Collectors.toList());
        // The event carries only the inward precondition links from the given sources, which are
        // the ones deleted.
        if (CollectionUtils.isNotEmpty(links)) {
            issueLinkRepository.deleteInwardPreCondLinksFromSources(targetIssue.getId(), sourceIssuesIds);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(links, RavenIssueLinkType.TEST_PRECONDITION));
        }
    }

    @Override
    public void bulkDeleteInwardIssueLinks(Issue targetissue, Collection<Issue> sourceIssues, RavenIssueLinkType type) {
        // targetissue and every source must be non-null. The link type applies to both the read
        // and the delete.
        List<Long> sourceIssuesIds = sourceIssues.stream().map(Issue::getId).collect(Collectors.toList());
        List<RavenIssueLink> links = issueLinkRepository.getInwardLinks(targetissue.getId(), type)
                .stream()
                .filter(link -> sourceIssuesIds.contains(link.getSourceIssue()))
                .collect(Collectors.toList());
        // As above, the event lists only the inward links of this type from the given sources,
        // matching the delete.
        if (CollectionUtils.isNotEmpty(links)){
            issueLinkRepository.deleteInwardLinksFromSources(targetissue.getId(), sourceIssuesIds.toArray(new Long[0]), type);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(links, type));
        }
    }

    @Override
    public void bulkDeleteOutwardLinks(Issue source, Collection<Long> targets,
                                       RavenIssueLinkType type) {
        // Only a null source or empty targets skip the work. Unlike bulkDeleteOutwardIssueLinks,
        // the delete and the event run even when the read finds no links, so the event may carry
        // an empty list.
        if (CollectionUtils.isNotEmpty(targets) && source != null) {
            final Long[] targetArray = targets.toArray(new Long[0]);
            List<RavenIssueLink> deletedLinks = issueLinkRepository.getOutwardLinksToTargets(source.getId(), targetArray, type);
            issueLinkRepository.deleteOutwardLinksToTargets(source.getId(), targetArray, type);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(deletedLinks, type));
        }
    }

    @Override
    public void deleteOutwardIssueLinks(final Issue sourceIssue, final RavenIssueLinkType linkType, boolean fireEvent) {
        // Reading through getOutwardIssueLinkObjects applies source validation, so an invalid
        // source deletes nothing. With fireEvent set to false the links are removed without any
        // event.
        final List<RavenIssueLink> issueLinks = getOutwardIssueLinkObjects(sourceIssue, linkType);
        if(!issueLinks.isEmpty())
        {
            issueLinkRepository.deleteOutwardLinks(sourceIssue.getId(), linkType);

            if (fireEvent)
                eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(issueLinks, linkType));
        }
    }

    @Override
    public void deleteOutwardPreCondIssueLinks(final Issue sourceIssue, final int testVersionId, boolean fireEvent) {
        // Same pattern for a single test version. The links are cast to the base type only to
        // build the event.
        final List<TestPreCondLink> issueLinks = getOutwardPreCondLinks(sourceIssue, testVersionId);
        if(!issueLinks.isEmpty())
        {
            issueLinkRepository.deleteOutwardPreCondLinks(sourceIssue.getId(), testVersionId);
            if (fireEvent)
                eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(issueLinks
                        .stream()
                        .map(RavenIssueLink.class::cast)
                        .collect(Collectors.toList()), RavenIssueLinkType.TEST_PRECONDITION));
        }
    }

    @Override
    public List<RavenIssueLink> deleteOutwardIssueLinksEnforced(final Issue sourceIssue, final RavenIssueLinkType linkType) {
        // The Enforced variants skip validation and read straight from the repository. They delete
        // every link of the type on that issue id, whatever the issue types, and return the links
        // found before the delete.
        List<RavenIssueLink> sourceIssueLinks = issueLinkRepository.getOutwardLinks(sourceIssue.getId(), linkType);
        if(CollectionUtils.isNotEmpty(sourceIssueLinks)){
            issueLinkRepository.deleteOutwardLinks(sourceIssue.getId(), linkType);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(sourceIssueLinks, linkType));
        }
        return sourceIssueLinks;
    }

    @Override
    public void deleteInwardIssueLinks(Issue targetIssue, RavenIssueLinkType linkType) {
        // Reads through the validated getInwardIssueLinkObjects, so an invalid target leaves its
        // links in place. When links are found, all inward links of the type are deleted and one
        // event lists them.
        List<RavenIssueLink> inwardIssueLinks = getInwardIssueLinkObjects(targetIssue, linkType);

        if (CollectionUtils.isNotEmpty(inwardIssueLinks)){
            issueLinkRepository.deleteInwardLinks(targetIssue.getId(), linkType);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(inwardIssueLinks, linkType));
        }
    }

    @Override
    public List<RavenIssueLink> deleteInwardIssueLinksEnforced(final Issue targetIssue, final RavenIssueLinkType linkType) {
        // Same as deleteInwardIssueLinks without target validation; the returned list is what
        // existed before the delete.
        List<RavenIssueLink> targetIssueLinks = issueLinkRepository.getInwardLinks(targetIssue.getId(),linkType);
        if(CollectionUtils.isNotEmpty(targetIssueLinks)) {
            issueLinkRepository.deleteInwardLinks(targetIssue.getId(), linkType);
            eventPublisher.publish(RavenIssueLinkType.createDeleteLinkEvent(targetIssueLinks, linkType));
        }
        return targetIssueLinks;
    }

    @Override
    public int deleteInvalidIssueLinks() {
        logger.debug("     ~^~^~^~^ #### Finding invalid Xray issue links...");
        // Start time for a debug timing. Differences of System.nanoTime are converted to
        // milliseconds for the log lines.
        long fetchingLinksSW = System.nanoTime();
        List<RavenIssueLink> testSetTestIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TESTSET_TEST);
        // Only TestPreCondLink instances are kept, because their version ids are checked in the
        // version pass below.
        List<TestPreCondLink> testPrecondIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TEST_PRECONDITION)
                .stream()
                .filter(link -> link instanceof  TestPreCondLink)
                .map(TestPreCondLink.class::cast)
                .collect(Collectors.toList());
        List<RavenIssueLink> testPlanTestIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TESTPLAN_TEST);
        List<RavenIssueLink> testExecvTestPlanIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TESTEXECUTION_TESTPLAN);

        // The four lists are merged for the missing-issue scan. Links of any other type are not
        // examined.
        List<? extends RavenIssueLink> allRavenIssueLinks = Stream.of(testSetTestIssueLinks.stream(),
                    testPrecondIssueLinks.stream(),
                    testPlanTestIssueLinks.stream(),
                    testExecvTestPlanIssueLinks.stream())
                .<RavenIssueLink>flatMap(Function.identity())
                .collect(Collectors.toList());

        logger.debug("     ~^~^~^~^ #### Loaded all Xray issue links. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - fetchingLinksSW));
        logger.debug("     ~^~^~^~^ #### Finding missing issues...");

        long findIssuesSW = System.nanoTime();
        // Each link contributes its source and target id, collected into a set so each issue id is
        // checked once. BulkQueryUtil returns the ids that have no issue behind them.
        Set<Long> idsOfInvalidIssues = BulkQueryUtil.getIdsOfMissingIssues(allRavenIssueLinks.stream()
                .map(link -> Lists.newArrayList(link.getSourceIssue(), link.getTargetIssue()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));

        logger.debug("     ~^~^~^~^ #### Found {} missing issues in Xray link issues. Elapsed Time: {}",
                idsOfInvalidIssues.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - findIssuesSW));


        logger.debug("     ~^~^~^~^ #### Finding missing test versions...");
        long findVersionsSW = System.nanoTime();
        // The non-null version ids of precondition links go to the version manager, which returns
        // those whose test version is missing. Repeated ids are not removed first.
        List<Integer> missingTestVersionIds = testVersionManager
                .getMissingVersionIds(testPrecondIssueLinks
                        .stream()
                        .map(TestPreCondLink::getTestVersionId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));


        logger.debug("     ~^~^~^~^ #### Found {} missing test versions in Xray link issues. Elapsed Time: {}",
                missingTestVersionIds.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - findVersionsSW));

        int deleteResults = 0;
        if (!idsOfInvalidIssues.isEmpty())
        {
            logger.debug("     ~^~^~^~^ #### Started deleting invalid issue Links...");
            long removeIssueSW = System.nanoTime();
            // A link is invalid if either of its ends is among the missing issue ids.
            List<? extends RavenIssueLink> invalidLinks = allRavenIssueLinks.stream()
                    .filter(link -> idsOfInvalidIssues.contains(link.getSourceIssue()) || idsOfInvalidIssues.contains(link.getTargetIssue()))
                    .collect(Collectors.toList());

            // deleteResults adds up the counts reported by deleteLinks across both passes.
            deleteResults += issueLinkRepository.deleteLinks(invalidLinks);
            logger.debug("     ~^~^~^~^ #### Deleted '{}' Xray issue links. Elapsed Time: {}", deleteResults,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - removeIssueSW));


        }

        if (!missingTestVersionIds.isEmpty()){
            logger.debug("     ~^~^~^~^ #### Started deleting invalid test version Links...");
            long removeTestVersionSW = System.nanoTime();
            // The second pass covers precondition links only and selects those whose version id is
            // missing. It is built from the same loaded list as the first pass, so one link can be
            // selected in both passes.
            List<? extends RavenIssueLink> invalidLinks = testPrecondIssueLinks.stream()
                    .filter(link -> missingTestVersionIds.contains(link.getTestVersionId()))
                    .collect(Collectors.toList());

            int deletedTestVersions = issueLinkRepository.deleteLinks(invalidLinks);
            deleteResults += deletedTestVersions;
            logger.debug("     ~^~^~^~^ #### Deleted '{}' Xray test version links. Elapsed Time: {}", deletedTestVersions,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - removeTestVersionSW));

        }

        // Example: 4 links selected for missing issues and 2 for missing versions return the sum
        // of the two deleteLinks results, which is 6 when each call removes everything it is
        // given.
        return deleteResults;
    }

	@Override
	public void moveTo(final Issue sourceIssue, final Issue targetIssue, 
			final int targetSequence, final RavenIssueLinkType linkType) 
	{
		// Validation runs here and again inside getIssueLink. For precondition links, getIssueLink
		// uses the default test version, so only that version's link is reordered.
		if(!isValidLinkPair(linkType, sourceIssue, targetIssue))
    		return;
		
		final RavenIssueLink issueLink = getIssueLink(sourceIssue, targetIssue, linkType);

		if (issueLink != null)
		{
			// The link is found by its issue pair and updated by its own id; a missing link makes
			// this a silent no-op.
			issueLinkRepository.updateSequence(issueLink.getID(), targetSequence, linkType);
		}
	}

	/**
	 * Checks if the given link pair is valid
	 */
	private boolean isValidLinkPair(final RavenIssueLinkType linkType, final Issue sourceIssue, final Issue targetIssue) 
	{
		// Null issues throw here, while type mismatches only return false. A null linkType throws
		// NullPointerException at the switch below.
		if (sourceIssue == null) throw new IllegalArgumentException("null source issue");
        if (targetIssue == null) throw new IllegalArgumentException("null target issue");
			
		// first check if the link type is valid for the given sourceIssue and targetIssue
		switch(linkType)
		{
		    // Set links need a test set as the source and a test as the target. Precondition links
		    // need a test as the source and a precondition as the target.
		    case TESTSET_TEST:
                if(issueTypeService.getIssueTypeDef(sourceIssue.getIssueType()) != RavenIssueType.TESTSET) return false;
                if(issueTypeService.getIssueTypeDef(targetIssue.getIssueType()) != RavenIssueType.TEST) return false;
		        break;
            case TEST_PRECONDITION:
                if(issueTypeService.getIssueTypeDef(sourceIssue.getIssueType()) != RavenIssueType.TEST) return false;
                if(issueTypeService.getIssueTypeDef(targetIssue.getIssueType()) != RavenIssueType.PRECONDITION) return false;
                break;
		    // Every link type then reaches the existence check: both issues must be created and
		    // have ids, so an in-memory issue without an id makes the pair invalid.
		    default:
		        // other link types need no issue type check
		}
		
		//then check if both issues are already created
		return targetIssue.isCreated() 
						&& targetIssue.getId() != null 
						&& sourceIssue.isCreated() 
						&& sourceIssue.getId() != null;
	}

	/**
	 * Checks if the given link pair is valid, only checking the source issue
     * Basically checks if the sourceIssue is actually a "testset" or "test" issue
	 */
	private boolean isValidSourceIssue(final RavenIssueLinkType linkType, final Issue sourceIssue) 
	{
		// Source-side counterpart of isValidLinkPair: a test set for TESTSET_TEST, a test for
		// TEST_PRECONDITION, and for every type a created issue with an id.
		if (sourceIssue == null) throw new IllegalArgumentException("null source issue");
			
		switch(linkType)
		{
		    case TESTSET_TEST:
                if(issueTypeService.getIssueTypeDef(sourceIssue.getIssueType()) != RavenIssueType.TESTSET) return false;
                break;
            case TEST_PRECONDITION:
                if(issueTypeService.getIssueTypeDef(sourceIssue.getIssueType()) != RavenIssueType.TEST) return false;
                break;
		    default: 
		        // other link types need no issue type check
		}
		
		return sourceIssue.isCreated() && sourceIssue.getId() != null;
	}
	
	/**
	 * Checks if the given link pair is valid, only checking the target issue
     * Basically checks if the targetIssue is actually a "test" or "precondition" issue
	 */
	private boolean isValidTargetIssue(final RavenIssueLinkType linkType, final Issue targetIssue) 
	{
		// Target-side counterpart: a test for TESTSET_TEST, a precondition for TEST_PRECONDITION,
		// and for every type a created issue with an id.
		if (targetIssue == null) throw new IllegalArgumentException("null target issue");
			
		switch(linkType)
		{
		    case TESTSET_TEST:
                if(issueTypeService.getIssueTypeDef(targetIssue.getIssueType()) != RavenIssueType.TEST) return false;
                break;
            case TEST_PRECONDITION:
                if(issueTypeService.getIssueTypeDef(targetIssue.getIssueType()) != RavenIssueType.PRECONDITION) return false;
                break;
		    default:
		        // other link types need no issue type check
		}
		
		return targetIssue.isCreated() && targetIssue.getId() != null;
	}

    /**
     * note: this checks for only TESTSET_TEST, TEST_PRECONDITION, TESTPLAN_TEST, and TESTEXECUTION_TESTPLAN links
     *
     * return true if it encounters at least one invalid link
     */

    @Override
    public boolean hasInvalidIssueLinks() {

        // Runs the same loading and scanning as deleteInvalidIssueLinks but deletes nothing.
        logger.debug("     ~^~^~^~^ #### Finding invalid Xray issue links...");
        long fetchingLinksSW = System.nanoTime();
        List<RavenIssueLink> testSetTestIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TESTSET_TEST);
        List<TestPreCondLink> testPrecondIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TEST_PRECONDITION)
                .stream()
                .filter(link -> link instanceof  TestPreCondLink)
                .map(TestPreCondLink.class::cast)
                .collect(Collectors.toList());
        List<RavenIssueLink> testPlanTestIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TESTPLAN_TEST);
        List<RavenIssueLink> testExecvTestPlanIssueLinks = issueLinkRepository.getAllLinks(RavenIssueLinkType.TESTEXECUTION_TESTPLAN);

        // Every precondition link, versioned or not, takes part in the missing-issue scan here,
        // as in deleteInvalidIssueLinks.
        List<? extends RavenIssueLink> allRavenIssueLinks = Stream.of(
                testSetTestIssueLinks.stream(),
                testPrecondIssueLinks.stream(),
                testPlanTestIssueLinks.stream(),
                testExecvTestPlanIssueLinks.stream())
                .<RavenIssueLink>flatMap(Function.identity())
                .collect(Collectors.toList());

        logger.debug("     ~^~^~^~^ #### Loaded all Xray issue links. Elapsed Time: {}", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - fetchingLinksSW));

        logger.debug("     ~^~^~^~^ #### Finding missing issues...");

        long findIssuesSW = System.nanoTime();
        Set<Long> idsOfInvalidIssues = BulkQueryUtil.getIdsOfMissingIssues(allRavenIssueLinks.stream()
                .map(link -> Lists.newArrayList(link.getSourceIssue(), link.getTargetIssue()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()));

        logger.debug("     ~^~^~^~^ #### Found {} missing issues in Xray link issues. Elapsed Time: {}",
                idsOfInvalidIssues.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - findIssuesSW));


        logger.debug("     ~^~^~^~^ #### Finding missing test versions...");
        long findVersionsSW = System.nanoTime();
        List<Integer> missingTestVersionIds = testVersionManager
                .getMissingVersionIds(testPrecondIssueLinks
                        .stream()
                        .map(TestPreCondLink::getTestVersionId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));


        logger.debug("     ~^~^~^~^ #### Found {} missing test versions in Xray links. Elapsed Time: {}",
                missingTestVersionIds.size(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - findVersionsSW));

        // True if any issue id or test version id is missing. For example, one missing
        // precondition version with no missing issues gives true.
        return CollectionUtils.isNotEmpty(idsOfInvalidIssues) || CollectionUtils.isNotEmpty(missingTestVersionIds);
    }

	@Override
	public int countOutwardIssueLinks(long sourceId, RavenIssueLinkType linkType) {
		// This and the lookups below are direct repository calls with no validation of ids or
		// types.
		return issueLinkRepository.countOutwardLinks(sourceId, linkType);
	}

	@Override
	public RavenIssueLink getIssueLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType)
	{
		return issueLinkRepository.getLink(sourceIssueId, targetIssueId, linkType);
	}

	@Override
	public Optional<RavenIssueLink> safeGetIssueLink(Long sourceIssueId, Long targetIssueId, RavenIssueLinkType linkType)
	{
		// findLink already returns an Optional, so it is passed through as is.
		return issueLinkRepository.findLink(sourceIssueId, targetIssueId, linkType);
	}

	@Override
	public Optional<RavenIssueLink> safeGetIssueLink(int id, RavenIssueLinkType linkType) {
		// The repository may return null for an unknown id; Optional.ofNullable turns that into an
		// empty Optional.
		return Optional.ofNullable(issueLinkRepository.getLinkById(id, linkType));
	}

	@Override
	public int countTestPlanTestLinks(Long testPlanId, Set<Long> testIssueIds)
	{
		// Counting is left entirely to the repository, for the given plan id and set of test ids.
		return issueLinkRepository.countTestPlanTestLinks(testPlanId, testIssueIds);
	}

    @Override
    public void synchronizePreConditions(TestVersion testVersion){
        // The test issue is looked up from the version's entity id and later validated as a test
        // in getOutwardPreCondLinkIssues.
        final Issue testIssue = issueManager.getIssueObject(testVersion.getEntityId());

        // Collects the preconditions linked under this version whose type does not match it, as
        // judged by TestPreConditionTypeMatcher.
        final List<Issue> linksToRemove = getPreCondIssuesWithMismatchedVersion(testIssue, testVersion.getID());

        if (CollectionUtils.isNotEmpty(linksToRemove)) {
            final int inconsistentAssociations = linksToRemove.size();

            // Each mismatched precondition is removed through deletePreCondIssueLink, which
            // publishes one delete event per link.
            for (Issue precondition : linksToRemove) {
                logger.debug("Found {} inconsistent Test Version -> Pre-Condition associations", inconsistentAssociations);
                logger.error("Remove precondition {} from test {}.", precondition.getId(), testVersion.getEntityId());
                deletePreCondIssueLink(testIssue.getId(), testVersion.getID(), precondition);
            }
        }
    }

	private List<Issue> getPreCondIssuesWithMismatchedVersion(Issue testIssue, int testVersionId) {
		// An unknown version id yields no mismatches, so synchronizePreConditions removes nothing.
		final Optional<TestVersion> testVersion = testVersionManager.findVersion(testVersionId);

		if (!testVersion.isPresent()) {
			return Collections.emptyList();
		}

		return getOutwardPreCondLinkIssues(testIssue, testVersionId)
				.stream()
				.filter(preCond -> !TestPreConditionTypeMatcher.testVersionTypeMatches(testVersion.get(), preCond))
				.collect(Collectors.toList());
	}

	@Override
	public void migratePreCondLinkFromTestToVersion(Issue test, int testVersionId) {
		// Delegates entirely to the repository with the test's id and the target version id; no
		// event is published.
		issueLinkRepository.migratePreCondLinksToVersion(test.getId(), testVersionId);
    }
}
