/*
 * Maps a font element whose size and url are required string attributes.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="font")
public class Font {
	@Attribute
	public String size;
	
	@Attribute
	public String url;
	
	public Font(String size, String url) {
		this.size = size;
		this.url = url;
	}
}
