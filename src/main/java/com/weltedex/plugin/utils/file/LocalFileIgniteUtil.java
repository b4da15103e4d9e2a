/*
 * Copies local files and folders to a local directory, FTP, a Windows share, SFTP, HDFS or cloud
 * storage, one FileInfo per call, and answers local listing, existence and mkdir queries by
 * delegating to LocalFileUtils. For a file, each write method opens a local input stream and
 * passes it to the target client; for a folder, it creates a folder of the same name under
 * targetDir. The caller supplies the target's client as outClinet, cast to the type that method
 * needs. Failures are printed, logged, reported through ErrorDataLogUtil with the workflow code
 * and run id, then rethrown.
 */
package com.weltedex.plugin.utils.file;

import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.hdfs.HDFSUtils;
import com.weltedex.common.tool.localfiletool.LocalFileUtils;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.utils.ErrorDataLogUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.jcraft.jsch.ChannelSftp;
import com.tscloud.sdk.cloudfs.ICloudFsClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;

public class LocalFileIgniteUtil extends FileAbstractFactory {

	/**
	 * Every log call below passes the workflow code, run id and useSystem after the message.
	 */
	private LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LocalFileIgniteUtil.class);
	/**
	 * Read only inside the error handlers, so it must be non-null whenever a write fails.
	 */
	private WorkFlowParameter workFlowParameter = null;
	public LocalFileIgniteUtil(WorkFlowParameter workFlowParameter){
		this.workFlowParameter = workFlowParameter;
	}


	@Override
	public boolean mkdirs(Object clinet,String folderPath) throws Exception{
		return LocalFileUtils.mkdir(folderPath);
	}

	@Override
	public boolean exists(Object clinet,String dir) throws Exception{
		return LocalFileUtils.exists(dir);
	}

	@Override
	public InputStream readFile(Object clinet, String filePath) throws Exception{
		return LocalFileUtils.readFile(filePath);
	}
	@Override
	public List<FileInfo> findFileAndDir(Object clinet, String localPath , String[] extArr) throws Exception{
		return LocalFileUtils.findFileAndDir(localPath,extArr);
	}

	@Override
	public List<FileInfo> findFileAndDirForJustTake(Object clinet, String localPath , String[] extArr) throws Exception{
		return LocalFileUtils.findFileAndDirForJustTake(localPath,extArr);
	}


	/**
	 * A file is copied into targetDir under its own name. A folder is created under targetDir with
	 * its own name, as on the other targets.
	 */
	@Override
	public boolean writeFileToLocal(Object inClinet,Object outClinet,FileInfo fileInfo,String targetDir) throws Exception{
		// Stays false unless the LocalFileUtils call returns true; an exception never reaches the
		// return.
		boolean flag = false;
		String name = fileInfo.getName();
		String path = fileInfo.getFilePath();
		//判断是否文件夹
		try{
			if(!fileInfo.isDir()){
				//文件
				flag = LocalFileUtils.copyFile(path, targetDir, name);
			}else{
				//文件夹
				flag = mkdirs(null,targetDir + "/" + name);
			}
		} catch (Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + ": （本地）文件拷贝操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
				logger.error("（本地）文件拷贝操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter,fileInfo.getFilePath(),"error",errorMemo.toString(),e,workFlowParameter.getUseSystem());
			} catch (Exception e1){
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			// Rethrowing lets the caller see the failure even though it has already been reported
			// here.
			throw e;
		}
		return flag;
	}

	@Override
	public boolean writeFileToFTP(Object inClinet,Object outClinet,FileInfo fileInfo,String targetDir) throws Exception{
		boolean flag = false;
		InputStream inputStream = null;
		String name = fileInfo.getFileName();
		try{
			// The cast is inside the try, so a wrong client type is reported like any other
			// failure before being rethrown.
			FtpFileUtils client = (FtpFileUtils)outClinet;
			if(!fileInfo.isDir()){
				//文件
				//读文件
				inputStream = readFile(null,fileInfo.getFilePath());
				//写文件
				flag = client.uploadFile(inputStream, targetDir , name);
			}else{
				//文件夹
				targetDir = targetDir + File.separator + name;
				flag = client.mkdirs(targetDir);
			}
		} catch (Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + ": 本地文件写入FTP服务器操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
				logger.error("本地文件写入FTP服务器操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter,fileInfo.getFilePath(),"error",errorMemo.toString(),e,workFlowParameter.getUseSystem());
			} catch (Exception e1){
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally{
			//关闭流
			if(inputStream!=null){
				// A failed close is printed and swallowed so it cannot override the returned flag
				// or the exception already being rethrown.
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
	public boolean writeFileToWinRemote(Object inClinet,Object outClinet,FileInfo fileInfo,String targetDir) throws Exception{
		boolean flag = false;
		//流需要注意关闭
		InputStream inputStream = null;
		try{
			WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils)outClinet;
			// Unlike the other targets, the folder branch leaves flag false even when smbMkDir
			// succeeds.
			if(!fileInfo.isDir()){
				//文件
				//读文件
				inputStream = readFile(null,fileInfo.getFilePath());
				//写文件
				flag = winRemoteFileUtils.writeInputStreamToFile(inputStream,targetDir,fileInfo.getFileName());
			}else{
				//文件夹
				targetDir = targetDir + "/" + fileInfo.getFileName();
				winRemoteFileUtils.smbMkDir(targetDir);
			}
		} catch (Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + ": 本地文件写入Win远程共享目录操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
				logger.error("本地文件写入Win远程共享目录操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter,fileInfo.getFilePath(),"error",errorMemo.toString(),e,workFlowParameter.getUseSystem());
			} catch (Exception e1){
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally{
			//关闭流
			if(inputStream!=null){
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
		// Cast outside the try, so a wrong client type throws ClassCastException without the error
		// report.
		ChannelSftp sftp = (ChannelSftp) outClinet;
		InputStream in = null;
		try {
			if(!fileInfo.isDir()){
				//文件
				//写文件
				in = readFile(null,fileInfo.getFilePath());
				flag = SSH2Utils.getInstance().upload(targetDir, in, sftp, fileInfo.getFileName());
			}else{
				//文件夹
				targetDir = targetDir + "/" + fileInfo.getFileName();
				// Collapses a doubled slash from the join, e.g. targetDir "/data/" and name "in"
				// give "/data//in", then "/data/in"; a run of three slashes only shrinks to two.
				targetDir = targetDir.replace("//" ,"/");
				flag = SSH2Utils.getInstance().createDir(targetDir,sftp);
			}
		} catch (Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + ": 本地文件写入Linux远程共享目录操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
				logger.error("本地文件写入Linux远程共享目录操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter,fileInfo.getFilePath(),"error",errorMemo.toString(),e,workFlowParameter.getUseSystem());
			} catch (Exception e1){
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally{
			//关闭流
			if(in!=null){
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
		// Cast outside the try, so a wrong client type escapes without the error report.
		FileSystem fs = (FileSystem)outClinet;
		InputStream inputStream = null;
		try {
			// Not used by either branch.
			StringBuffer targetPath = new StringBuffer();
			if(!fileInfo.isDir()){
				//文件
				//读文件
				inputStream = readFile(null,fileInfo.getFilePath());
				//写文件
				flag = HDFSUtils.getInstance().uploadFileToHDFS(fs,inputStream,targetDir,fileInfo.getFileName());
			}else {
				// Joined with File.separator before HDFSUtils creates the folder under targetDir.
				targetDir = targetDir + File.separator + fileInfo.getFileName();
				flag = HDFSUtils.getInstance().mkdirs(fs,targetDir);
			}
		} catch (Exception e){
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + ": 本地文件写入Hadoop HDFS操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
				logger.error("本地文件写入Hadoop HDFS操作失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter,fileInfo.getFilePath(),"error",errorMemo.toString(),e,workFlowParameter.getUseSystem());
			} catch (Exception e1){
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		}finally{
			//关闭流
			if(inputStream!=null){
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
	public boolean writeFileToCloudFile(Object inClinet, Object outClinet, FileInfo fileInfo, String targetDir) throws Exception{
		boolean flag = false;
		// This cast and the path building below sit outside the try, so failures there are thrown
		// without the error report.
		ICloudFsClient client = (ICloudFsClient)outClinet;
		InputStream inputStream = null;
		// The pattern matches whitespace anywhere, so every space, tab or newline is removed from
		// targetDir, e.g. "/data /in" becomes "/data/in".
		targetDir = targetDir.replaceAll("\\s*", "");
		// The relative part comes from the inherited getFileDirStr using the folder and the full
		// path; doubled slashes from the concat are then collapsed, e.g. "/data/" plus "/a.txt"
		// gives "/data/a.txt".
		String path = targetDir.concat(getFileDirStr(fileInfo.getFileDir(), fileInfo.getFilePath())).replace("//","/");
		try {
			if (!fileInfo.isDir()) {
				//文件
				//读文件
				File file = new File(fileInfo.getFilePath());
				inputStream = new FileInputStream(file);
				//写文件
				if(client.exist(path)) {
					client.deleteFile(path);
				}
				client.saveFileWithDir(inputStream, path);
				// True only once saveFileWithDir returns without throwing; the client gives no
				// result of its own here.
				flag = true;
			} else {
				// Drops one trailing slash before mkDirs, e.g. "/data/sub/" becomes "/data/sub".
				path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
				client.mkDirs(path);
				flag = true;
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + ": 本地文件写入云存储操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID：" + workFlowParameter.getWfRunId());
				logger.error("本地文件写入云存储操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e, workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	public static void main(String[] arr){

	}
}
