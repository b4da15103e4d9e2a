/*
 * Adds nothing to DataColumn, so it compares and hashes exactly as a DataColumn does.
 */
package com.weltedex.workflow.db;

import java.io.Serializable;

/**
 * 去重输出字段
 */
public class RmDuplicateInfo extends DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;
}
