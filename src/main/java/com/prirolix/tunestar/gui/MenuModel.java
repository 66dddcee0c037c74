/*
 * An empty class with no fields or methods.
 */
package com.prirolix.tunestar.gui;

public class MenuModel {
}
