/*
 * Pairs each constant with a text label and resolves labels back to constants through getByName.
 */
package com.soldara.raven.document.generator.mapping.xrayfields.iteration.enums;

import java.util.Arrays;
import java.util.Optional;

public enum XrayAttachmentMapperEnum {
	/**
	 * ID and Id differ only by case; getByName's case-sensitive equals keeps "ID" and "Id"
	 * resolving to separate constants.
	 */
	ID("ID"),
	Id("Id"),
	NAME("Name"),
	AUTHOR("Author"),
	FILE_URL("FileURL"),
	SIZE("Size"),
	CREATED("Created"),
	HUMAN_READABLE_SIZE("HumanReadableSize"),
	MIME_TYPE("MimeType"),
	EVIDENCE("Evidence"),
	ATTACHMENT("Attachment");
	
	private String name;
	
	XrayAttachmentMapperEnum(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public static Optional<XrayAttachmentMapperEnum> getByName(String name) {
		return Arrays.stream(XrayAttachmentMapperEnum.values()).filter(xame -> xame.getName().equals(name)).findFirst();
	}
	
}
