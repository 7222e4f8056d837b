/*
 * Maps a margins element with required integer left and right attributes, set through the
 * constructor.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="margins")
public class Margins {
	@Attribute
	public int left;
	
	@Attribute
	public int right;
	
	public Margins(int left, int right) {
		this.left = left;
		this.right = right;
	}
}
