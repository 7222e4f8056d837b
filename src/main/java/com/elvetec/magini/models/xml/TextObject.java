/*
 * Maps a textobject element: an optional id attribute plus optional child elements for the text,
 * its box geometry, font, colors, margins and styling. Unlike in Image, depth is kept as a string
 * here, and every absent child stays null.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="textobject")
public class TextObject {
	@Attribute(required=false)
	public String id;
	
	@Element(required=false)
	public Size size;
	
	@Element(required=false)
	public Position position;
	
	@Element(required=false)
	public String text;
	
	@Element(required=false)
	public Font font;
	
	@Element(required=false)
	public Color color;
	
	@Element(required=false)
	public String shadow;
	
	@Element(required=false)
	public String align;
	
	@Element(required=false)
	public Margins margins;
	
	@Element(required=false)
	public String depth;
	
	@Element(required=false)
	public String rotation;
}
