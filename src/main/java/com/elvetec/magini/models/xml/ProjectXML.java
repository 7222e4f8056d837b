/*
 * Wraps the required document element inside a project_xml element.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Element;

@Element(name="project_xml")
public class ProjectXML {
	@Element
	public Document document;
}
