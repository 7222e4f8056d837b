/*
 * Maps the project element: a required name, product type and subtype, and the nested project_xml
 * document.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Element;

@Element(name="project")
public class Project {
	@Element
	public String name;
	
	@Element
	public int product_type;
	
	@Element
	public int product_sub_type;
	
	@Element
	public ProjectXML project_xml;
}
