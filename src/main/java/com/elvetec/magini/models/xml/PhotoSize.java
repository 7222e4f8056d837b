/*
 * Maps a photoSize element with required integer width and height attributes, filled through the
 * constructor.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="photoSize")
public class PhotoSize {
	@Attribute(name="width")
	public int width;
	
	@Attribute(name="height")
	public int height;
	
	public PhotoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
