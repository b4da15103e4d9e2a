/*
 * Declares the operations every file-source implementation provides: create a directory, test for
 * one, open a read stream, list entries, and copy one FileInfo into each kind of target store.
 * Clients are typed as Object, so each subclass casts them to its own client type, and a
 * mismatched client fails with ClassCastException. In the write methods the first client is the
 * source and the second is the target.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.common.tool.FileInfo;

import java.io.InputStream;
import java.util.List;

/**
 * 文件工具抽象接口
 *
 */
public abstract class FileAbstractFactory {

	public abstract boolean mkdirs(Object client, String folderPath) throws Exception;

	public abstract boolean exists(Object client, String dir) throws Exception;

	public abstract InputStream readFile(Object client, String filePath) throws Exception;

	public abstract List<FileInfo> findFileAndDir(Object client, String localPath, String[] extArr) throws Exception;

	public abstract List<FileInfo> findFileAndDirForJustTake(Object client, String localPath, String[] extArr) throws Exception;

	public abstract boolean writeFileToLocal(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception;

	public abstract boolean writeFileToFTP(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception;

	public abstract boolean writeFileToWinRemote(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception;

	public abstract boolean writeFileToLinuxRemote(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception;

	public abstract boolean writeFileToHDFS(Object client, Object outClient, FileInfo fileInfo, String targetDir) throws Exception;

	public abstract boolean writeFileToCloudFile(Object client, Object outClient, FileInfo fileInfo, String targetDir) throws Exception;

	/**
	 * 获取两个路径的差
	 * 
	 * @param sourceDir 源路径
	 * @param fileDir   文件路径
	 */
	public String getFileDirStr(String sourceDir, String fileDir) {
		// Strips sourceDir by length without checking that it is a prefix, then converts
		// backslashes and collapses doubled slashes: "C:\src" and "C:\src\a\b.txt" give
		// "/a/b.txt". A fileDir shorter than sourceDir throws StringIndexOutOfBoundsException.
		return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");// 取两个路径的差

	}

}
