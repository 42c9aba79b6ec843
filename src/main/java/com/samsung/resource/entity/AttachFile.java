/*
 * Carries one attachment record between the DAO, the service and the controller. Lombok generates
 * its accessors, and its equals and hashCode also take in the fields of MarkedObject.
 */
package com.samsung.resource.entity;

import com.samsung.common.entity.MarkedObject;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 첨부 파일
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AttachFile extends MarkedObject{
	private String fileId;
	private String fileName;
	/**
	 * The controller passes this path, together with fileExtensionName, to getResource to locate
	 * the stored content.
	 */
	private String filePathName;
	private Long fileSize;
	private String ownerObjectPkId;
	private String fileExtensionName;
	private String description;
	private String fromDate;
	private String thruDate;
	private String fileMimeTypeName;
	private boolean deleted;
	private String downloadType;
	private int orderIdx;
	private boolean fileExists;
}
