// Stand-in for the Atlassian core utilities (com.atlassian.core.util).
package com.atlassian.core.util.thumbnail;

/**
 * A thumbnail image made from an attachment.
 */
public class Thumbnail {
}
