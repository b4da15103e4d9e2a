package com.weltedex.common.framework.rest.view;

import java.io.Serializable;

/**
 * 分页: page numbers start at 1, row offsets at 0.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageSize;

    private int pageNumber = 1;

    private int rowTotal;

    public Page() {
    }

    public Page(int pageSize, int rowTotal) {
        this.pageSize = pageSize;
        this.rowTotal = rowTotal;
    }

    public int getTotalPageNum() {
        // Ceiling division: 25 rows at 10 per page gives 3 pages. A size of 0 or less gives 0
        // instead of dividing by zero.
        return pageSize <= 0 ? 0 : (rowTotal + pageSize - 1) / pageSize;
    }

    /** The 0-based offset of the page's first row. */
    public int getStartRowNum() {
        // Page 3 at 10 per page gives offset 20.
        return (pageNumber - 1) * pageSize;
    }

    /** The row number of the page's last row, counted from 1. */
    public int getEndRowNum() {
        // Page 3 at 10 per page gives 30, even when rowTotal is smaller; it is not capped.
        return pageNumber * pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNum() {
        return pageNumber;
    }

    /**
     * Writes the same field as setPageNumber.
     */
    public void setPageNum(int pageNum) {
        this.pageNumber = pageNum;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
