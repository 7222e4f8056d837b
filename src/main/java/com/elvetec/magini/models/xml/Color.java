/*
 * Maps a color element whose background and font colors are string attributes set through the
 * constructor.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="color")
public class Color {
	@Attribute
	public String bgcolor;
	
	@Attribute
	public String fontcolor;
	
	public Color(String bgcolor, String fontcolor) {
		this.bgcolor = bgcolor;
		this.fontcolor = fontcolor;
	}
}
