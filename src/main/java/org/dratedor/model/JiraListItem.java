package org.dratedor.model;

/**
 * One issue of the support issue list: its key, summary and description, and the texts and
 * ISO time stamps ("2020-01-31T12:34:56.000+0000") of its comments.
 */
public class JiraListItem {
    /**
     * Plain fields with no defaults; each stays null until it is set.
     */
    public String key;
    public String summary;
    public String description;
    public String[] comments;
    public String[] commentUpdated;
}
