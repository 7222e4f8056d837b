/*
 * Maps a position element; its constructor takes y before x, unlike PhotoPos.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="position")
public class Position {
	@Attribute(name="y")
	public int y;
	
	@Attribute(name="x")
	public int x;
	
	public Position(int y, int x) {
		this.y = y;
		this.x = x;
	}
}
