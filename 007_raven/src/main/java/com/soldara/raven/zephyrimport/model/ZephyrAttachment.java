/*
 * Declares the Active Objects table for attachment rows read during import. Active Objects builds
 * the implementation from the getter and setter pairs, @Preload loads every column together with
 * the entity, and Entity supplies the numeric ID. The nested AttachmentKind enum pairs each source
 * key name with a lower-case label and the AttachmentEntityType that kind maps to.
 */
package com.soldara.raven.zephyrimport.model;

import com.soldara.raven.RavenTypeMarker;
import com.soldara.raven.attachment.AttachmentEntityType;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
@RavenTypeMarker
public interface ZephyrAttachment extends Entity {
	/**
	 * Column names for query clauses. FILE_SIZE holds FILESIZE, which matches the getFilesize
	 * accessor rather than the constant's own underscored name.
	 */
	String AUTHOR = "AUTHOR";
	String COMMENT = "COMMENT";
	String DATE_CREATED = "DATE_CREATED";
	String ENTITY_ID = "ENTITY_ID";
	String FILE_SIZE = "FILESIZE";
	String FILE_NAME = "FILE_NAME";
	String MIMETYPE = "MIMETYPE";
	String PREVIEW_URL = "PREVIEW_URL";
	String TYPE = "TYPE";
	
	public String getAuthor();
	public void setAuthor(String author);
	
	public String getComment();
	public void setComment(String comment);
	
	public Date getDateCreated();
	public void setDateCreated(Date dateCreated);
	
	/**
	 * A bare Long id with no typed reference, so nothing in this type says which table it points
	 * into.
	 */
	public Long getEntityId();
	public void setEntityId(Long entityId);
	
	public Long getFilesize();
	public void setFilesize(Long filesize);
	
	public String getFileName();
	public void setFileName(String fileName);

	public String getMimetype();
	public void setMimetype(String mimetype);
	
	public String getPreviewUrl();
	public void setPreviewUrl(String previewUrl);
	
	public String getType();
	public void setType(String type);
	
	/**
	 * Each of the three kinds maps to a local attachment type. SCHEDULE maps to
	 * AttachmentEntityType.TEST_RUN rather than a schedule type, so SCHEDULE.getAttachmentType()
	 * returns TEST_RUN.
	 */
	enum AttachmentKind {
		TEST_STEP("TESTSTEP", "teststep", AttachmentEntityType.TEST_STEP),
		TEST_STEP_RESULT("TESTSTEPRESULT", "teststepresult", AttachmentEntityType.TEST_STEP_RESULT),
		SCHEDULE("SCHEDULE", "schedule", AttachmentEntityType.TEST_RUN);
		
		/**
		 * keyName is upper-case with no separator and label is its lower-case form, for example
		 * "TESTSTEPRESULT" and "teststepresult".
		 */
		private String keyName;
		private String label;
		private AttachmentEntityType attachmentType;
		
		private AttachmentKind(String keyName, String label, AttachmentEntityType attachmentType) {
			this.keyName = keyName;
			this.label = label;
			this.attachmentType = attachmentType;
		}
		
		public String getKeyName() {
			return keyName;
		}
		
		public String getLabel() {
			return label;
		}
		
		public AttachmentEntityType getAttachmentType() {
			return attachmentType;
		}
	}
}
