package com.soldara.raven.document.generator.mapping.issuefield.iteration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.plugin.issuelink.IssueLinkRendererModuleDescriptor;
import com.soldara.raven.document.generator.mapping.FieldMapper;
import com.soldara.raven.document.generator.mapping.FieldMapperFactory;
import com.soldara.raven.document.generator.mapping.MappingField;
import com.soldara.raven.document.generator.mapping.MultiFieldMapper;
import com.soldara.raven.document.generator.mapping.issuefield.IssueFieldEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.LinksEnum;
import com.soldara.raven.document.generator.mapping.issuefield.iteration.enums.RemoteLinksEnum;
import com.soldara.raven.document.generator.mapping.service.MappingManagerService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

/**
 * A mapper for linked issues
 */
public class LinksMapper extends MultiFieldMapper implements FieldMapper {

    private static final String EXTERNAL = "External";
    private static final String CONFLUENCE = "Confluence";
    private static final String EXTERNAL_JIRA = "External JIRA";
    private static final String LINKS_TO = "Links to";
    /**
     * List of descriptors to render external application issue links
     */
    private final List<IssueLinkRendererModuleDescriptor> descriptors = ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(IssueLinkRendererModuleDescriptor.class);

    /**
     * Constructor
     *
     * @param issue          - the issue to be mapped
     * @param fields         - the fields of the issue to be mapped
     * @param managerService - the service to use Jira Services
     */
    public LinksMapper(Issue issue, Set<MappingField> fields, MappingManagerService managerService) {
        super(issue, fields, managerService);
    }

    /**
     * Process the links and returns the resulting link map
     *
     * @return the mapped link
     */
    @Override
    public Map<String, Object> getMapping() {
        // Remote links come first, then inward links, then outward links; this order sets each
        // link's index.
        List<RemoteIssueLink> remoteLinks = mappingManagerService.getRemoteIssueLinkManager().getRemoteIssueLinksForIssue(issue);

        // Sub-task links are left out, so parent and child relations are not listed as links.
        List<IssueLink> inwardLinks = mappingManagerService.getIssueLinkManager().getInwardLinks(issue.getId())
                .stream()
                .filter(l -> !l.getIssueLinkType().isSubTaskLinkType())
                .collect(Collectors.toList());

        List<IssueLink> outwardLinks = mappingManagerService.getIssueLinkManager().getOutwardLinks(issue.getId())
                .stream()
                .filter(l -> !l.getIssueLinkType().isSubTaskLinkType())
                .collect(Collectors.toList());

        // Remote links and issue links are different types, so they are mixed as Object and sorted
        // out again by instanceof.
        List<Object> allLinks = Stream.concat(remoteLinks.stream(), Stream.concat(inwardLinks.stream(), outwardLinks.stream()))
                .collect(Collectors.toList());

        return IntStream.range(0, allLinks.size()).boxed()
                .flatMap(i -> processLinksFields(allLinks.get(i), i, IssueFieldEnum.LINKS.getName(), allLinks.size()))
                .collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Process the link containing the field and its data
     *
     * @param obj             - linked objects to be processed can be RemoteIssueLink or IssueLink
     * @param linkIndex       - index of iteration
     * @param issueFieldName  - field name, the Issue Mapping Field name in this case
     * @param linkListSize    - size of the linked list
     * @return the mapped fields of processed link, if other type than RemoteIssueLink or IssueLink returns Empty stream
     */
    private Stream<Map.Entry<String, Object>> processLinksFields(Object obj,
                                                                 Integer linkIndex,
                                                                 String issueFieldName,
                                                                 int linkListSize) {
        if (obj instanceof RemoteIssueLink) {
            RemoteIssueLink link = (RemoteIssueLink) obj;

            return fields.stream()
                    .flatMap(linkField -> handleFirstLastMappings(issueFieldName, linkIndex, linkField,
                            getRemoteLinkField(link, linkField), linkListSize));
        } else if (obj instanceof IssueLink) {
            IssueLink link = (IssueLink) obj;

            // True when the mapped issue is the link's destination; the linked issue is then the
            // source.
            boolean isOutwardLink = issue.equals(link.getDestinationObject());

            Issue linkedIssue = isOutwardLink ? link.getSourceObject() : link.getDestinationObject();

            // Fields are matched against LinksEnum by their processing name, the same name
            // getIssueLinkField uses to look them up.
            Set<MappingField> linkFields = fields.stream()
                    .filter(mappingField -> LinksEnum.getByName(mappingField.getProcessingFieldName()).isPresent())
                    .collect(Collectors.toSet());

            // All non-link fields are mapped as ordinary issue fields of the linked issue, going
            // back through FieldMapperFactory.
            Stream<? extends Map.Entry<String, Object>> jiraIssueFieldsMappingFlow = handleFirstLastMappings(issueFieldName,
                    linkIndex,
                    FieldMapperFactory.getMapping(linkedIssue,
                            fields.stream()
                                    .filter(mappingField -> !linkFields.contains(mappingField))
                                    .collect(Collectors.toSet()),
                            mappingManagerService),
                    linkListSize);

            Stream<Map.Entry<String, Object>> linkFieldsMappingFlow = linkFields
                    .stream()
                    .flatMap(linkField -> handleFirstLastMappings(issueFieldName,
                            linkIndex,
                            linkField,
                            getIssueLinkField(link, linkField, isOutwardLink),
                            linkListSize));

            return Stream.concat(jiraIssueFieldsMappingFlow, linkFieldsMappingFlow);
        }
        // Link objects of any other type contribute nothing.
        return Stream.empty();
    }

    /**
     * Process the an IssueLink field and its value
     *
     * @param link           - Issue Link from which is extracted values
     * @param mappingField   - Mapping field instance containing processing field name and expected field name
     * @param isOutWardLink  - boolean indicating if the mapped issue is the destination of the link
     * @return a map containing the mapping field name as key and its value or an empty map is not possible to get mapping
     */
    private Map<String, Object> getIssueLinkField(IssueLink link, MappingField mappingField, boolean isOutWardLink) {
        return LinksEnum.getByName(mappingField.getProcessingFieldName())
                .map(linkField -> {
                    Object value;
                    switch (linkField) {
                        case APP_TYPE:
                            value = "JIRA";
                            break;
                        case LINK_TYPE:
                            // The label is chosen from the mapped issue's side: as destination it
                            // reads the type's inward text, otherwise the outward text.
                            value = Optional.ofNullable(link.getIssueLinkType())
                                    .map(type -> isOutWardLink ? type.getInward() : type.getOutward())
                                    .orElse("");
                            break;
                        default:
                            return Collections.<String, Object>emptyMap();
                    }
                    return Collections.singletonMap(mappingField.getFieldName(), value);
                })
                .orElse(Collections.<String, Object>emptyMap());
    }

    /**
     * Process the RemoteIssueLink field which holds the values
     *
     * @param remoteIssueLink - object from which to get the field values
     * @param mappingField    - Mapping field instance containing processing field name and expected field name
     * @return a map containing the mapping field name as key and its value or an empty map is not possible to get mapping
     */
    private Map<String, Object> getRemoteLinkField(RemoteIssueLink remoteIssueLink, MappingField mappingField) {
        return RemoteLinksEnum.getByName(mappingField.getProcessingFieldName())
                .map(linkField -> {
                    Object value;
                    switch (linkField) {
                        case URL:
                            value = ofNullable(remoteIssueLink.getUrl()).orElse("");
                            break;
                        case APP_TYPE:
                            // A missing or unrecognised application type maps to "External".
                            value = ofNullable(remoteIssueLink.getApplicationType())
                                    .map(type -> {
                                                if (type.equals(RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE)) {
                                                    return CONFLUENCE;
                                                } else if (type.equals(RemoteIssueLink.APPLICATION_TYPE_JIRA)) {
                                                    return EXTERNAL_JIRA;
                                                }
                                                return EXTERNAL;
                                            }
                                    )
                                    .orElse(EXTERNAL);
                            break;
                        case LINK_TYPE:
                            // When no relationship is set, the link type defaults to "Links to".
                            value = ofNullable(remoteIssueLink.getRelationship())
                                    .orElse(LINKS_TO);
                            break;
                        case SUMMARY:
                            String title = (String) ofNullable(remoteIssueLink.getTitle()).orElse("");

                            // For Jira and Confluence links, the rendered link HTML is parsed and
                            // its first matching element's text is used, falling back to the
                            // stored title.
                            if (RemoteIssueLink.APPLICATION_TYPE_JIRA.equals(remoteIssueLink.getApplicationType())) {
                                value = getDescriptor(remoteIssueLink)
                                        .map(html -> html.getFinalHtml(remoteIssueLink))
                                        .map(linkHtml -> {
                                            Document doc = Jsoup.parse(linkHtml);
                                            Elements summaryToExtract = doc.getElementsByClass("link-summary");

                                            return !summaryToExtract.isEmpty() ?
                                                    summaryToExtract.get(0).text() : //Only expects one summary field
                                                    title;
                                        })
                                        .orElse(title);

                            } else if (RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE.equals(remoteIssueLink.getApplicationType())) {
                                value = getDescriptor(remoteIssueLink)
                                        .map(html -> html.getFinalHtml(remoteIssueLink))
                                        .map(linkHtml -> {
                                            Document doc = Jsoup.parse(linkHtml);
                                            Elements confluenceTitleToExtract = doc.getElementsByClass("link-title");

                                            return !confluenceTitleToExtract.isEmpty() ?
                                                    confluenceTitleToExtract.get(0).text() : //Only expects one title field
                                                    title;
                                        })
                                        .orElse(title);
                            } else {
                                value = title;
                            }
                            break;
                        case KEY:
                            // A key is available only for remote Jira links, read from the
                            // "link-title" element; every other link type gets an empty string.
                            value = RemoteIssueLink.APPLICATION_TYPE_JIRA.equals(remoteIssueLink.getApplicationType()) ?
                                    getDescriptor(remoteIssueLink)
                                            .map(html -> html.getFinalHtml(remoteIssueLink))
                                            .map(linkHtml -> {
                                                Document doc = Jsoup.parse(linkHtml);
                                                Elements keyToExtract = doc.getElementsByClass("link-title");

                                                return !keyToExtract.isEmpty() ?
                                                        keyToExtract.get(0).text() : //Only expects one title field
                                                        "";
                                            })
                                            .orElse("") :
                                    "";
                            break;
                        default:
                            return Collections.<String, Object>emptyMap();
                    }
                    return Collections.singletonMap(mappingField.getFieldName(), value);
                })
                .orElse(Collections.<String, Object>emptyMap());
    }

    /**
     * Method to get descriptor to render external application issue link link
     *
     * @param link given link to be rendered
     * @return return descriptor to render the given link
     */
    private Optional<IssueLinkRendererModuleDescriptor> getDescriptor(RemoteIssueLink link) {
        // A descriptor that handles the application type is preferred; only when the application
        // type is null is the default-handler descriptor used.
        return ofNullable(link.getApplicationType())
                .map(appType -> descriptors.stream().filter(d -> d.handlesApplicationType(appType)).findFirst())
                .orElse(descriptors.stream().filter(IssueLinkRendererModuleDescriptor::isDefaultHandler).findFirst());
    }
}
