/*
 * Holds a single mutable integer id.
 */
package com.elvetec.magini.models;

public class IntegerModel {
	public int id;
}
