/*
 * Exposes the attachment HTTP endpoints and hands each one to FileManagerService. It covers paged
 * listing and bulk deletion of removed attachments, single and multi-file upload tagged with a
 * download type, and single or zipped multi-file download. Each download resolves its input first,
 * writes a download log entry, then returns the body as a binary attachment. The filename in
 * Content-Disposition is URL-encoded.
 */
package com.samsung.resource.controller;

import com.samsung.core.entity.PagingResult;
import com.samsung.resource.FileManagerException;
import com.samsung.resource.FileManagerService;
import com.samsung.resource.dto.FileManagerSearchDto;
import com.samsung.resource.entity.AttachFile;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * File Manager API
 *
 */
@RestController
public class FileManagerController {
	private static final Logger log = LogManager.getLogger(FileManagerController.class);

	/**
	 * Fallback archive name, used when a multi-file request sends a blank zipFileName; the header
	 * appends ".zip", so the configured value should have no extension.
	 */
	@Value("${common.download.zipfilename}")
	private String zipFileName;

	/**
	 * Supplied through the constructor, and the only collaborator every endpoint calls.
	 */
	private final FileManagerService fileManagerService;

	public FileManagerController(FileManagerService fileManagerService) {
		this.fileManagerService = fileManagerService;
	}

	@Operation(summary = "파일 삭제 리스트")
	@GetMapping("/resource/attachments/file-mgmt")
	public PagingResult<AttachFile> getDeleteAttachFileList(@ModelAttribute("search") FileManagerSearchDto searchDto) {
		return fileManagerService.getDeleteAttachFileList(searchDto);
	}

	@Operation(summary = "파일 삭제")
	@DeleteMapping("/resource/attachments/file-mgmt")
	public ResponseEntity<Object> getDeleteAttachFile(
			@Parameter(description = "files", required = true) @RequestBody(required = true)
			List<AttachFile> files) {
		// The body is a JSON array of AttachFile records; the reply is an empty 200 only when the
		// service returns without throwing.
		fileManagerService.deleteAttachFile(files);
		return ResponseEntity.ok().build();
	}

	@Operation(summary = "파일 업로드")
	@PostMapping("/resource/attachments/file-upload")
	public AttachFile uploadFile(@Parameter(description = "MultipartFile", required = true) @RequestParam(required = true) MultipartFile file, 
			@Parameter(description = "다운로드 구분 (컴포넌트 한개 이상일 경우 구분)", required = true) @RequestParam(required = true) String downloadType) {
		return fileManagerService.save(downloadType, file);
	}

	@Operation(summary = "멀티 파일 업로드")
	@PostMapping("/resource/attachments/multifile-upload")
	public List<AttachFile> uploadMultiFile(
			@Parameter(description = "MultipartFile[]", required = true) @RequestParam(required = true) MultipartFile[] files,
			@Parameter(description = "다운로드 구분 (컴포넌트 한개 이상일 경우 구분)", required = true) @RequestParam(required = true) String downloadType) {
		// Arrays.asList wraps the request array without copying, so the service gets a fixed-size
		// list.
		return fileManagerService.save(downloadType, Arrays.asList(files));
	}

	@Operation(summary = "파일 다운로드")
	@GetMapping("/resource/attachments/file-download/{fileId}")
	public ResponseEntity<Resource> downloadFile(
    		@Parameter(description = "File ID", required = true) @PathVariable String fileId,
    		@Parameter(description = "다운로드 구분 (컴포넌트 한개 이상일 경우 구분)", required = true) @RequestParam(required = true) String downloadType,
    		HttpServletRequest request) {
		// Taken before any lookup so the log call receives the request's starting point; a
		// nanoTime value only means something as a difference from another nanoTime reading.
		long startTime = System.nanoTime();
		if(StringUtils.isBlank(fileId)) {
			throw new FileManagerException("No File ID");
		}
		AttachFile attachFile = fileManagerService.getAttachFile(fileId, downloadType);
		if(attachFile == null) {
			// A missing record ends the request with FileManagerException, so no response is built
			// around a null resource.
			throw new FileManagerException("Cannot find file info: " + fileId);
		}

		// The content is located from the stored path and extension on the record, not from the
		// requested file ID.
		Resource resource = fileManagerService.getResource(attachFile.getFileExtensionName(),
				attachFile.getFilePathName());
		String contentType = attachFile.getFileMimeTypeName();
		// With no recorded MIME type, octet-stream is used so parseMediaType below always gets a
		// valid type.
		if(StringUtils.isBlank(contentType)) {
			contentType = "application/octet-stream";
		}
		String fileName = attachFile.getFileName();
		// URLEncoder uses form encoding, which turns spaces into "+"; a literal "+" is already
		// encoded as %2B, so only spaces change, e.g. "my report.pdf" becomes "my%20report.pdf".
		String encodeFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");

		// The log entry is written before the response is returned, so streaming the body is not
		// part of what is logged.
		fileManagerService.saveFileDownloadLog(fileName, startTime, request);

		return ResponseEntity.ok()
				.contentType(MediaType.parseMediaType(contentType))
				.header("Content-Transfer-Encoding",  "binary")
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + encodeFileName + "\"").body(resource);
	}

	@Operation(summary = "멀티 파일 다운로드")
	@GetMapping("/resource/attachments/multifile-download")
	public ResponseEntity<ByteArrayResource> downloadMultiFile(
    		@Parameter(description = "File IDs", required = true) @RequestParam(required = true) String[] fileIds,
    		@Parameter(description = "다운로드 구분 (컴포넌트 한개 이상일 경우 구분)", required = true) @RequestParam(required = true) String downloadType,
    		@Parameter(description = "zip 파일명", required = false) @RequestParam(required = false) String zipFileName,
    		HttpServletRequest request) {
		long startTime = System.nanoTime();
		if(fileIds == null || fileIds.length == 0) {
			throw new FileManagerException("No File ID(s)");
		}
		// The parameter shadows the field, so this.zipFileName is needed to reach the configured
		// default.
		if(StringUtils.isBlank(zipFileName)) {
			zipFileName = this.zipFileName;
		}
		String encodeFileName = URLEncoder.encode(zipFileName, StandardCharsets.UTF_8).replace("+", "%20");

		// The log entry is written under the archive name before the archive is built, so it
		// exists even if getByteArrayResource then throws.
		fileManagerService.saveFileDownloadLog(zipFileName, startTime, request);

		ByteArrayResource baResource = fileManagerService.getByteArrayResource(fileIds, downloadType);

		return ResponseEntity.ok()
				.contentLength(baResource.contentLength())
				.contentType(MediaType.parseMediaType("application/zip"))
				.header("Content-Transfer-Encoding",  "binary")
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + encodeFileName + ".zip\";")
				.body(baResource);
	}
}
