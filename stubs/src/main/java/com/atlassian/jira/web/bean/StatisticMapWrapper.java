// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.bean;

import java.util.LinkedHashMap;

public class StatisticMapWrapper<K, N extends Number> extends LinkedHashMap<K, N> {
}
