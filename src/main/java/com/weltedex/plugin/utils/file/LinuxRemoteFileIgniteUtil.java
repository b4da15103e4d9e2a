/*
 * Treats a Linux host reached over SFTP as the source side of a file transfer: the clinet or
 * inClinet argument is cast to a JSch ChannelSftp, and outClinet is cast to the client the target
 * kind uses (FtpFileUtils, WinRemoteFileUtils, a second ChannelSftp, a Hadoop FileSystem or
 * ICloudFsClient). Each writeFileTo method handles one FileInfo: a file is streamed from the
 * source into targetDir under its own name, while a directory only causes a directory of that name
 * to be created under targetDir. Failures are logged and reported through ErrorDataLogUtil, tagged
 * with the workflow code and run ID held in workFlowParameter, then rethrown. getSSHSession opens
 * the JSch session, reusing one cached in a caller-supplied map.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.utils.ErrorDataLogUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;

public class LinuxRemoteFileIgniteUtil extends FileAbstractFactory {
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LinuxRemoteFileIgniteUtil.class);

	/**
	 * Workflow context, used to build the LocalFileIgniteUtil in writeFileToLocal and, in every
	 * catch block, to tag error logs and reports with the workflow code, run ID and using system.
	 */
	private WorkFlowParameter workFlowParameter = null;

	public LinuxRemoteFileIgniteUtil(WorkFlowParameter workFlowParameter){
		this.workFlowParameter = workFlowParameter;
	}

	@Override
	public boolean mkdirs(Object clinet, String folderPath) throws Exception {
		ChannelSftp sftp = (ChannelSftp)clinet;
		return SSH2Utils.getInstance().createDir(folderPath,sftp);
	}

	@Override
	public boolean exists(Object clinet, String dir) throws Exception {
		ChannelSftp sftp = (ChannelSftp) clinet;
		return SSH2Utils.getInstance().isDirOrFileExist(dir,sftp);
	}

	@Override
	public InputStream readFile(Object clinet, String filePath) throws Exception {
		ChannelSftp sftp = (ChannelSftp) clinet;
		return SSH2Utils.getInstance().getFile(sftp,filePath);
	}

	@Override
	public List<FileInfo> findFileAndDir(Object clinet, String dir, String[] extArr) throws Exception {
		ChannelSftp sftp = (ChannelSftp)clinet;
		return SSH2Utils.getInstance().getFileAndDirAll(sftp,dir,extArr);
	}

	/**
	 * Delegates to the same SSH2Utils call as findFileAndDir with the same arguments, so both
	 * listings return the same entries for a given directory and extension filter.
	 */
	@Override
	public List<FileInfo> findFileAndDirForJustTake(Object clinet, String dir, String[] extArr) throws Exception {
		ChannelSftp sftp = (ChannelSftp)clinet;
		return SSH2Utils.getInstance().getFileAndDirAll(sftp,dir,extArr);
	}

	@Override
	public boolean writeFileToLocal(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		try {
			ChannelSftp sftp = (ChannelSftp) inClinet;

			LocalFileIgniteUtil localClinet = new LocalFileIgniteUtil(workFlowParameter);
			// Joins targetDir and the entry name and collapses doubled slashes, e.g. targetDir
			// "/data/out/" and name "a.txt" give "/data/out//a.txt" and then "/data/out/a.txt".
			String fullpath = targetDir.concat("/").concat(fileInfo.getFileName()).replace("//", "/");
			if (!fileInfo.isDir()) {
				// For a file the local parent directory, here "/data/out", is created before the
				// download; the mkdirs result is not checked, so a failure there surfaces only
				// through the download.
				String localDir = fullpath.substring(0,fullpath.lastIndexOf("/"));
				localClinet.mkdirs(null,localDir);
				flag = SSH2Utils.getInstance().downloadFile(fileInfo.getFileDir(), fileInfo.getFilePath(), fullpath, sftp);
			}else{
				flag = localClinet.mkdirs(null,fullpath);
			}
			return flag;
		}catch(Exception e){
			// Reporting is wrapped in its own try so that a failure while logging or sending the
			// error data is logged separately and cannot replace the original exception, which is
			// rethrown below; the other write methods repeat this pattern.
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath()+": Linux远程共享目录写入本地文件 操作失败！流程运行编号："+workFlowParameter.getWfCode()+"流程运行ID："+workFlowParameter.getWfRunId());
				logger.error(" Linux远程共享目录写入本地文件" + " " +" 操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,workFlowParameter.getUseSystem());
			}catch (Exception e1){
				logger.error(fileInfo.getFilePath()+"错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}
	}

	@Override
	public boolean writeFileToFTP(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		InputStream inputStream = null;
		try {
			ChannelSftp sftp = (ChannelSftp) inClinet;
			FtpFileUtils ftpFileUtils = (FtpFileUtils) outClinet;
			if (!fileInfo.isDir()) {
				// getFile is called directly here, the same call readFile makes; the stream is
				// closed in finally whether or not the upload succeeds.
				inputStream = SSH2Utils.getInstance().getFile(sftp, fileInfo.getFilePath());
				flag = ftpFileUtils.uploadFile(inputStream, targetDir, fileInfo.getFileName());
			} else {
				// A directory is created under targetDir with its own name.
				targetDir = targetDir+File.separator+fileInfo.getFileName();
				flag = ftpFileUtils.mkdirs(targetDir);
			}
		}catch(Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath()+": Linux远程共享目录写入Ftp文件服务器 操作失败！流程运行编号："+workFlowParameter.getWfCode()+"流程运行ID："+workFlowParameter.getWfRunId());
				logger.error(" Linux远程共享目录写入Ftp文件服务器" +" 操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,workFlowParameter.getUseSystem());
			}catch (Exception e1){
				logger.error(fileInfo.getFilePath()+"错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally {
			// A failure to close is only printed, so the flag from the upload is still returned.
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToWinRemote(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		InputStream inputStream = null;
		try {
			ChannelSftp sftp = (ChannelSftp) inClinet;
			WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils) outClinet;
			if (!fileInfo.isDir()) {
				inputStream = readFile(sftp, fileInfo.getFilePath());
				flag = winRemoteFileUtils.writeInputStreamToFile(inputStream, targetDir, fileInfo.getFileName());
			} else {
				// Uses File.separator, so on a Windows JVM targetDir "dir" and name "sub" become
				// "dir\sub" and elsewhere "dir/sub"; no doubled separators are collapsed here.
				targetDir = targetDir + File.separator + fileInfo.getFileName();
				flag = winRemoteFileUtils.smbMkDir(targetDir);
			}
		}catch(Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath()+": Linux远程共享目录写入Win远程共享目录 操作失败！流程运行编号："+workFlowParameter.getWfCode()+"流程运行ID："+workFlowParameter.getWfRunId());
				logger.error(" Linux远程共享目录写入Win远程共享目录" +" 操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,workFlowParameter.getUseSystem());
			}catch (Exception e1){
				logger.error(fileInfo.getFilePath()+"错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally {
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToLinuxRemote(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		// Both ends are SFTP channels; the casts sit outside the try, so a wrong client type
		// throws ClassCastException without being reported through ErrorDataLogUtil.
		ChannelSftp sftp_in = (ChannelSftp) inClinet;
		ChannelSftp sftp_out = (ChannelSftp)outClinet;
		InputStream in = null;
		try {
			if (!fileInfo.isDir()) {
				in = this.readFile(sftp_in, fileInfo.getFilePath());
				flag = SSH2Utils.getInstance().upload(targetDir, in, sftp_out, fileInfo.getFileName());
			} else {
				// Unlike the file branch, which passes targetDir as is, the directory path is
				// joined with "/" and doubled slashes are collapsed before createDir.
				targetDir = targetDir.concat("/").concat(fileInfo.getFileName()).replace("//", "/");
				flag = SSH2Utils.getInstance().createDir(targetDir, sftp_out);
			}
		}catch(Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath()+": Linux远程共享目录写入Linux远程共享目录 操作失败！流程运行编号："+workFlowParameter.getWfCode()+"流程运行ID："+workFlowParameter.getWfRunId());
				logger.error(" Linux远程共享目录写入Linux远程共享目录" +" 操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,workFlowParameter.getUseSystem());
			}catch (Exception e1){
				logger.error(fileInfo.getFilePath()+"错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToHDFS(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		// The casts are outside the try here too, so a type mismatch propagates unreported.
		ChannelSftp sftp = (ChannelSftp)inClinet;
		FileSystem fs = (FileSystem)outClinet;
		InputStream inputStream = null;
		try {
			if (!fileInfo.isDir()) {
				inputStream = readFile(sftp, fileInfo.getFilePath());
				flag = HDFSUtils.getInstance().uploadFileToHDFS(fs, inputStream, targetDir, fileInfo.getFileName());
			} else {
				// As in writeFileToWinRemote, the child path uses File.separator.
				targetDir = targetDir + File.separator + fileInfo.getFileName();
				flag = HDFSUtils.getInstance().mkdirs(fs, targetDir);
			}
		}catch(Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath()+": Linux远程共享目录写入Hadoop HDFS 操作失败！流程运行编号："+workFlowParameter.getWfCode()+"流程运行ID："+workFlowParameter.getWfRunId());
				logger.error(" Linux远程共享目录写入Hadoop HDFS" + " " +" 操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,workFlowParameter.getUseSystem());
			}catch (Exception e1){
				logger.error(fileInfo.getFilePath()+"错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally {
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToCloudFile(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		ChannelSftp sftp = (ChannelSftp) inClinet;
		ICloudFsClient  client = (ICloudFsClient)outClinet;
		// The target path is computed once for both branches, e.g. "/bucket/" and "a.txt" give
		// "/bucket//a.txt" and then "/bucket/a.txt".
		String path = targetDir.concat("/").concat(fileInfo.getFileName()).replace("//", "/");
		InputStream inputStream = null;
		try {
			if (!fileInfo.isDir()) {

				inputStream = readFile(sftp, fileInfo.getFilePath());
				// An existing object at the path is deleted before saving, so the copy replaces
				// it; the stream is already open at this point and is closed in finally even if
				// the delete throws.
				if (client.exist(path)) {
					client.deleteFile(path);//已有同名文件需要进行删除操作
				}
				client.saveFileWithDir(inputStream, path);
				// flag becomes true whenever saveFileWithDir returns without throwing, so its
				// outcome is known only through exceptions.
				flag = true;
			} else {
				// A directory name ending in "/" would leave a trailing slash, e.g. "sub/" gives
				// "/bucket/sub/", which is trimmed to "/bucket/sub" before mkDirs.
				path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
				client.mkDirs(path);
				flag = true;
			}
		}catch(Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath()+": Linux远程共享目录写入云存储 操作失败！流程运行编号："+workFlowParameter.getWfCode()+"流程运行ID："+workFlowParameter.getWfRunId());
				logger.error(" Linux远程共享目录写入云存储" + " " +" 操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,workFlowParameter.getUseSystem());
			}catch (Exception e1){
				logger.error(fileInfo.getFilePath()+"错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally {
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}


	/**
	 * Returns a JSch session for the credentials in inFileSourceMap under the keys userName,
	 * password, ip and port, or null when any of the four is absent.
	 */
	public Session getSSHSession(Map<String,String> inFileSourceMap, Map clientMap, String buildType) throws Exception {
		Session jschSession = null;
		String username = inFileSourceMap.get("userName");
		String password = inFileSourceMap.get("password");
		String ip = inFileSourceMap.get("ip");
		String port = inFileSourceMap.get("port");
		if (null != username && null != password && null != ip && null != port){
			// A null clientMap disables caching: a new session is opened on every call and nothing
			// is stored.
			if(null != clientMap){
				// The cache key is the plain concatenation of ip, port, userName, password and
				// buildType with no separator, e.g. "h1", "22", "u", "p" and "in" give "h122upin";
				// ip "h12" with port "2" yields the same key and shares that entry.
				jschSession = (Session)clientMap.get(ip+port+username+password+buildType);
			}
			if (null == jschSession) {
				// Integer.valueOf throws NumberFormatException for a non-numeric port, before any
				// session is created or cached.
				jschSession = SSH2Utils.getInstance().getJSchSession(ip, Integer.valueOf(port).intValue(), username, password);
				if (null != clientMap) {
					clientMap.put(ip + port + username + password + buildType, jschSession);
				}
			}
		}
		return jschSession;
	}
}
