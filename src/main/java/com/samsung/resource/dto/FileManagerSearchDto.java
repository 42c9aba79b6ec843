package com.samsung.resource.dto;

import lombok.Data;

/**
 * 파일 삭제 리스트 검색 조건
 *
 */
@Data
public class FileManagerSearchDto {
	private String startDate;
	private String endDate;
	private int pageIndex = 1;
	private int pageUnit = 10;
	private int pageSize = 10;
}
