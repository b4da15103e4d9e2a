/*
 * Carries one page of query results: the column headers, one JSON string per row, and the paging
 * figures (page size, current page, total pages). Select fills the paging figures and DbSelect
 * fills the rows and headers. It is Serializable because DbSelect returns it from a task run on
 * the Ignite cluster.
 */
package com.weltedex.internalInterface;

import java.io.Serializable;
import java.util.List;

/**
 * 带有数据列信息的返回数据包
 * 
 *
 */
public class DataPackage  implements Serializable {
    
  private List<Header> dataColumnList; 
	
    /**
     * Each entry is one result row of the current page, written as a JSON object keyed by column
     * label.
     */
    private List<String> listDataJson;

	private int totalDataNum;

	private int totalPage;

	private int pagerSize;

	private int currentPage;

	public List<Header> getDataColumnList() {
		return dataColumnList;
	}

	public void setDataColumnList(List<Header> dataColumnList) {
		this.dataColumnList = dataColumnList;
	}

	public List<String> getListDataJson() {
		return listDataJson;
	}

	public void setListDataJson(List<String> listDataJson) {
		this.listDataJson = listDataJson;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public int getPagerSize() {
		return pagerSize;
	}

	public void setPagerSize(int pagerSize) {
		this.pagerSize = pagerSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}



	
	
}
