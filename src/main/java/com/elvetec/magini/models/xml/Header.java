/*
 * Maps the header element with an optional size, a double-page-layout flag and a page count.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Element;

@Element(name="header")
public class Header {
	@Element(required=false)
	public Size size;
	
	@Element(required=false)
	public boolean is_double_page_layout;
	
	@Element(required=false)
	public int pageCount;
}
