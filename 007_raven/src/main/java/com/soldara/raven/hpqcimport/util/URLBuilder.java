/*
 * Builds REST URLs for an ALM server under a base of scheme, host, port and "/qcbin/". The
 * constructor fixes that base together with the project's domain and name; project, collection and
 * item URLs are layered on buildProjectUrl by string concatenation. UrlBuilderWithParams wraps
 * URIBuilder to append paging, field, ordering and query parameters. buildGetSortedCollectionUrl
 * combines the two and returns an empty Optional when the base cannot be parsed as a URI.
 */
package com.soldara.raven.hpqcimport.util;

import com.google.common.base.Preconditions;
import com.soldara.raven.csvimport.url.UrlScheme;
import com.soldara.raven.hpqcimport.connector.Field;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(URLBuilder.class);

	private final String projectDomain;
	private final String projectName;
	private final String almLocation;

	public static final String QUERY_SEPARATOR = ";";

	public URLBuilder(final String host, final String port, final String projectDomain, final String projectName) {
		Preconditions.checkArgument(StringUtils.isNotBlank(host), "Host cannot be blank");
		Preconditions.checkArgument(StringUtils.isNotBlank(port), "Port cannot be blank");
		String scheme = StringUtils.EMPTY;
		// A host that lacks an http or https prefix gets the HTTP scheme prepended; a host that
		// already starts with either is kept as given.
		if (!StringUtils.startsWith(host, UrlScheme.HTTP.getScheme()) && !StringUtils.startsWith(host, UrlScheme.HTTPS.getScheme())) {
			scheme = UrlScheme.HTTP.getScheme();
		}
		// The port is appended verbatim and is only checked for blankness, so host "alm.local" and
		// port "8080" give the HTTP scheme followed by "alm.local:8080/qcbin/".
		this.almLocation = scheme + host + ":" + port + "/qcbin/";
		this.projectDomain = projectDomain;
		this.projectName = projectName;
	}

	public String buildLoginUrl() {
        return almLocation +"api/authentication/sign-in";
    }

	public String buildDomainsListUrl() {
		return almLocation + "rest/domains/";
	}

	public String buildProjectsListUrl(final String domain) {
		return almLocation + "rest/domains/" + domain + "/projects/";
	}
	
	public String buildProjectUrl() {
		return almLocation + "rest/domains/" + projectDomain + "/projects/" + projectName;
	}

	/**
	 * Pluralises by appending "s": entity "test" gives "/tests".
	 */
	public String buildEntityType(final String entity) {
		return "/" + entity + "s";
	}

	/**
	 * With domain "D", project "P" and entity "test" this yields the base plus
	 * "rest/domains/D/projects/P/tests".
	 */
	public String buildGetCollectionUrl(final String entityType) {
		return buildProjectUrl() + buildEntityType(entityType);
	}

	/**
	 * Appends the numeric id to the collection path, e.g. ".../tests/42".
	 */
	public String buildGetAttachmentUrl(final String entityType, final int entityId) {
		return buildGetCollectionUrl(entityType) + "/" + entityId;
	}

	public Optional<String> buildGetSortedCollectionUrl(final String entityType, final int pageSize,
					final int pageNumber, final Field[] fields, final String queryOrderBy) {
		try {
			// pageSize is sent as both "limit" and "page-size", and pageNumber as both
			// "start-index" and "offset", one parameter of each name per call.
			return Optional.of(new UrlBuilderWithParams(buildGetCollectionUrl(entityType))
					.withFieldsParam(fields)
					.withLimitParam(pageSize)
					.withPageSizeParam(pageSize)
					.withStartIndexParam(pageNumber)
					.withOffsetParam(pageNumber)
					.withOrderByParam(queryOrderBy)
					.toUrl());
		} catch (final URISyntaxException e) {
			// A malformed base is only logged at debug level; callers must handle the empty
			// Optional.
			LOG.debug("Error creating get sorted collection url: ", e);
			return Optional.empty();
		}
	}

	/**
	 * Each with* call appends a parameter through URIBuilder.addParameter, so calling the same
	 * method twice adds a second parameter with the same name.
	 */
	public static class UrlBuilderWithParams {
		private final URIBuilder uriBuilder;

		public UrlBuilderWithParams(final String baseUrl) throws URISyntaxException {
			Objects.requireNonNull(baseUrl);
			this.uriBuilder = new URIBuilder(baseUrl);
		}

		public UrlBuilderWithParams withLimitParam(final int number) {
			uriBuilder.addParameter("limit", Integer.toString(number));
			return this;
		}

		public UrlBuilderWithParams withPageSizeParam(final int number) {
			uriBuilder.addParameter("page-size", Integer.toString(number));
			return this;
		}

		public UrlBuilderWithParams withStartIndexParam(final int number) {
			uriBuilder.addParameter("start-index", Integer.toString(number));
			return this;
		}

		public UrlBuilderWithParams withOffsetParam(final int number) {
			uriBuilder.addParameter("offset", Integer.toString(number));
			return this;
		}

		public UrlBuilderWithParams withOrderByParam(final String queryOrderBy) {
			uriBuilder.addParameter("order-by", queryOrderBy);
			return this;
		}

		public UrlBuilderWithParams withFieldsParam(final Field[] fields) {
			// A null or empty field array adds no "fields" parameter at all.
			if (fields != null && fields.length > 0) {
				uriBuilder.addParameter("fields", Field.asLinkFormat(fields));
			}
			return this;
		}

		public UrlBuilderWithParams withQueryParam(final Map<String, String> map) {
			if (!MapUtils.isEmpty(map)) {
				// Each entry becomes key[value] and the entries are joined with ";" and wrapped in
				// braces; {status=Ready, owner=bob} gives "{status[Ready];owner[bob]}", in the
				// map's iteration order. A null or empty map adds nothing.
				final String query = map.entrySet().stream()
						.map(entry -> entry.getKey() + "[" + entry.getValue() + "]")
						.collect(Collectors.joining(QUERY_SEPARATOR));

				uriBuilder.addParameter("query", "{" + query + "}");
			}

			return this;
		}

		/**
		 * URIBuilder encodes the parameter values when rendering the string.
		 */
		public String toUrl() {
			return uriBuilder.toString();
		}
	}
}
