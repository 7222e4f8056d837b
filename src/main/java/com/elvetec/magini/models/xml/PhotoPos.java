/*
 * Maps a photoPos element with integer x and y attributes, set through the constructor.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="photoPos")
public class PhotoPos {
	@Attribute(name="x")
	public int x;
	
	@Attribute(name="y")
	public int y;
	
	public PhotoPos(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
