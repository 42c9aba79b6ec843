/*
 * Carries one page of results with its paging counters, all set through the all-arguments
 * constructor.
 */
package com.samsung.core.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PagingResult<T> {
	private int pageIndex;
	private int totalCount;
	private int pageSize;
	private int pageUnit;
	private List<T> list;
}
