/*
 * Pairs a filter choice's description with whether it is chosen; the flag is read and changed
 * through the accessors.
 */
package com.prirolix.tunestar;

/**
 * One choice of the filter screen.
 */
public class FilterRow {
	public String description;
	private boolean status;

	public FilterRow(String description, boolean status) {
		this.description = description;
		this.status = status;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
