/*
 * Maps a canvas XML element whose images repeat inline, with an optional text object.
 */
package com.elvetec.magini.models.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name="canvas")
public class Canvas {
	@ElementList(inline=true)
	public List<Image> images;
	
	@Element(required=false)
	public TextObject textObject;
}
