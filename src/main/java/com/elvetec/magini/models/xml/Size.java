/*
 * Maps a size element with required integer width and height attributes, shared by Header, Image
 * and TextObject.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="size")
public class Size {
	@Attribute(name="width")
	public int width;
	
	@Attribute(name="height")
	public int height;
	
	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
