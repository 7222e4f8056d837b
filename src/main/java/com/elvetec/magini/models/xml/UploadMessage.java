/*
 * Maps a response element with an optional status, an optional description, and an entry element
 * holding the upload id.
 */
package com.elvetec.magini.models.xml;

import org.simpleframework.xml.Element;

@Element(name="response")
public class UploadMessage {
	@Element(required=false)
	public String status;
	
	@Element(required=false)
	public Photo photo;
	
	@Element(required=false)
	public String description;
}
