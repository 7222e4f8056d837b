/*
 * Maps the document element: a required header followed by repeated inline canvas elements.
 */
package com.elvetec.magini.models.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name="document")
public class Document {
	@Element
	public Header header;
	
	@ElementList(inline=true)
	public List<Canvas> canvasses;
}
