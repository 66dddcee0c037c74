/*
 * Defines five named status constants; their declaration order fixes each ordinal value.
 */
package com.prirolix.tunestar;

public enum UpdateStatus {
	ERROR, LAST, UPDATE, RUNNING, CLOSED
}
