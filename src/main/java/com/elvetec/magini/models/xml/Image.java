/*
 * Maps an image element with optional type and ext attributes and optional child elements for the
 * url, frame size and position, the photo's raw and displayed sizes, its offset, and its depth.
 * When a child is absent, object fields stay null and depth stays 0.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="image")
public class Image {
	@Attribute(required=false)
	public String type;
	
	@Attribute(required=false)
	public String ext;
	
	@Element(required=false)
	public String url;
	
	@Element(required=false)
	public Size size;
	
	@Element(required=false)
	public Position position;
	
	@Element(required=false)
	public PhotoRawSize photoRawSize;
	
	@Element(required=false)
	public PhotoSize photoSize;
	
	@Element(required=false)
	public PhotoPos photoPos;
	
	@Element(required=false)
	public int depth;
}
