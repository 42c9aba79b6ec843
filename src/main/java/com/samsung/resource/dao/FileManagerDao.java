/*
 * Wraps MyBatis SqlSession statements for attachment rows, building a parameter map on each call
 * with the keys the mapped statement reads. Inserts take a new ID from IdGenService first. The
 * single lookup by fileId and the list lookup by refId both use the "selectFileInfo" statement,
 * and each call passes downloadType as well.
 */
package com.samsung.resource.dao;

import com.samsung.common.IdGenService;
import com.samsung.resource.dto.FileManagerSearchDto;
import com.samsung.resource.entity.AttachFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.springframework.stereotype.Repository;

/**
 * File Manager DAO
 *
 */
@Repository
public class FileManagerDao {
	/**
	 * Shared key so every condition map names the download type the same way.
	 */
	private static final String DOWNLOAD_TYPE = "downloadType";

	private final IdGenService idGenService;

	private final SqlSession sqlSession;

	public FileManagerDao(IdGenService idGenService,
			SqlSession sqlSession) {
		this.idGenService = idGenService;
		this.sqlSession = sqlSession;
	}

	/**
	 * 파일 정보 등록
	 */
	public AttachFile insertFileInfo(AttachFile fileInfo) {
		// The ID is set on the caller's own object, and that same instance is returned, so the
		// caller sees the new ID after the insert.
		fileInfo.setFileId(idGenService.getNextStringId());
		sqlSession.insert("insertAttachFile", fileInfo);
		return fileInfo;
	}

	public AttachFile getAttachFile(String fileId, String downloadType) {
		Map<String, Object> condition = new HashMap<>();
		condition.put("fileId", fileId);
		condition.put(DOWNLOAD_TYPE, downloadType);
		// MyBatis selectOne returns null when no row matches and throws when more than one row
		// matches.
		return sqlSession.selectOne("selectFileInfo", condition);
	}

	public List<AttachFile> getAttachFileList(String refId, String downloadType) {
		Map<String, Object> condition = new HashMap<>();
		condition.put("refId", refId);
		condition.put(DOWNLOAD_TYPE, downloadType);
		return sqlSession.selectList("selectFileInfo", condition);
	}

	public List<AttachFile> getDeleteAttachFileList(FileManagerSearchDto searchDto) {
		return sqlSession.selectList("selectDeleteFileInfo", searchDto);
	}

	/**
	 * 파일 삭제 리스트 카운트
	 */
	public int getCountDeleteAttachFileList(FileManagerSearchDto searchDto) {
        // The Integer result is unboxed to int, so a null result would throw NullPointerException.
        return sqlSession.selectOne("countDeleteFile", searchDto);
	}

	public void deleteFile(String fileId) {
		// Map.of rejects null values, so a null fileId throws before the statement runs.
		sqlSession.delete("deleteFileRow", Map.of("fileId", fileId));
	}

	public void deleteFileInfo(String refId, List<AttachFile> files, String downloadType) {
		Map<String, Object> condition = new HashMap<>();
		// The refId travels under "ownerObjectPkId", the same name as the AttachFile field it
		// corresponds to.
		condition.put("ownerObjectPkId", refId);
		condition.put("files", files);
		condition.put(DOWNLOAD_TYPE, downloadType);
		sqlSession.update("updateDeleteFileInfo", condition);
	}

	public void updateRefId(String fileId, String refId, String downloadType, int orderIdx) {
		Map<String, Object> condition = new HashMap<>();
		condition.put("ownerObjectPkId", refId);
		condition.put("fileId", fileId);
		condition.put(DOWNLOAD_TYPE, downloadType);
		condition.put("orderIdx", orderIdx);
		sqlSession.insert("updateFileRefInfo", condition);
	}
}
