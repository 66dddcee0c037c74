package com.prirolix.tunestar;

/**
 * Enumeration for the different possibility of ordering the charts the user is displayed.
 */
public enum ChartsOrder {
	/**
	 * Declaration order fixes each constant's ordinal(), so reordering the constants changes those
	 * values.
	 */
	TOP_CHART,
	NEW_CHART,
	LISTEN_CHART;
}
