/*
 * Maps an entry element that carries an optional upload_id attribute.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="entry")
public class Photo {
	@Attribute(required=false)
	public String upload_id;
}
