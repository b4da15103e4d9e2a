/*
 * Answers every FileAbstractFactory operation for HDFS as a source with fixed values and never
 * touches the client argument or the given path. Existence checks and directory creation report
 * false, and readFile yields null instead of a stream.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.io.InputStream;
import java.util.List;

/**
 * HDFS as a file source: every operation is a no-op stub.
 */
public class HDFSFileIgniteUtil extends FileAbstractFactory {

	private WorkFlowParameter workFlowParameter = null;

	public HDFSFileIgniteUtil(WorkFlowParameter workFlowParameter){
		this.workFlowParameter = workFlowParameter;
	}

	@Override
	public boolean mkdirs(Object clinet, String folderPath) {
		return false;
	}

	@Override
	public boolean exists(Object clinet, String dir) {
		return false;
	}

	@Override
	public InputStream readFile(Object clinet, String filePath) {
		return null;
	}

	/**
	 * Returns null, not an empty list, so a caller that loops over the result without a null check
	 * fails with NullPointerException.
	 */
	@Override
	public List<FileInfo> findFileAndDir(Object clinet, String localPath, String[] extArr) {
		return null;
	}

	@Override
	public List<FileInfo> findFileAndDirForJustTake(Object clinet, String localPath, String[] extArr) {
		return null;
	}

	/**
	 * Every copy target reports false, so a caller that treats false as failure will count each
	 * HDFS-sourced entry as not copied.
	 */
	@Override
	public boolean writeFileToLocal(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) {
		return false;
	}

	@Override
	public boolean writeFileToFTP(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) {
		return false;
	}

	@Override
	public boolean writeFileToWinRemote(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) {
		return false;
	}

	@Override
	public boolean writeFileToLinuxRemote(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) {
		return false;
	}

	@Override
	public boolean writeFileToHDFS(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) {
		return false;
	}

	@Override
	public boolean writeFileToCloudFile(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) {
		return false;
	}
}
