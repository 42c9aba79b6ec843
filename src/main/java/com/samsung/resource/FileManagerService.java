/*
 * Declares the attachment operations that the controller and other callers use. Uploaded multipart
 * files are saved under a download type and an optional reference ID. Stored files are resolved as
 * resources, attachment records are looked up and listed, and deleted ones are paged or removed.
 * Several file IDs can be bundled into one byte resource, files can be relinked to a reference,
 * and downloads are logged.
 */
package com.samsung.resource;

import com.samsung.core.entity.PagingResult;
import com.samsung.resource.dto.FileManagerSearchDto;
import com.samsung.resource.entity.AttachFile;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface FileManagerService {

	/**
	 * The controller uses only the overloads without refId, one for a single upload and one for a
	 * multi-file upload.
	 */
	public AttachFile save(String downloadType, MultipartFile file);
	public AttachFile save(String downloadType, String refId, MultipartFile file);
	public List<AttachFile> save(String downloadType, String refId, List<MultipartFile> files);
	public List<AttachFile> save(String downloadType, List<MultipartFile> files);

	public String store(MultipartFile file, String downloadType);
	public String store(MultipartFile file);
	
	public Resource getResource(String fileExtensionName, String fileId, String downloadType);
	public Resource getResource(String fileExtensionName, String filePathName);
	public Resource getResource(String fileExtensionName);
	public AttachFile getAttachFile(String fileId, String downloadType);
	public List<AttachFile> getAttachFileList(String refId, String downloadType);
	public PagingResult<AttachFile> getDeleteAttachFileList(FileManagerSearchDto searchDto);
	
	public void deleteAttachFile(List<AttachFile> files);
	public ByteArrayResource getByteArrayResource(String[] fileIds, String downloadType);
	public void updateFileRefId(String refId, List<AttachFile> files, String downloadType);
	public void saveFileDownloadLog(String fileName, long startTime, HttpServletRequest request);
}
