/*
 * Holds one page of query results together with the total number of matching documents, both
 * filled in through setters.
 */
package com.torvador.cms.utils;

import com.mongodb.DBObject;

import java.util.List;

public class Page {
	private List<DBObject> content;

	private long total;

	public List<DBObject> getContent() {
		return content;
	}

	public void setContent(List<DBObject> content) {
		this.content = content;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
