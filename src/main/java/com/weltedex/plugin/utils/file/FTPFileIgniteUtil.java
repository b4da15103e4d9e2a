/*
 * Moves files stored on an FTP server into other stores: a local directory, another FTP server, a
 * Windows share, an SFTP channel, HDFS or a cloud file system. Clients arrive as Object and are
 * cast to the type each method expects, so the source must be an FtpFileUtils and the target must
 * be the matching client. Every write method follows one pattern. For a file, it reads a stream
 * from FTP, hands it to the target, then calls completePendingCommand and closes the stream. For a
 * directory, it only creates targetDir joined with the entry name. Failures are logged, reported
 * through ErrorDataLogUtil with the workflow code and run id, and rethrown; getFtpClient builds or
 * reuses source clients from a caller-supplied map.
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

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;

@SuppressWarnings("unchecked")
public class FTPFileIgniteUtil extends FileAbstractFactory {
	
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FTPFileIgniteUtil.class);
	
	/**
	 * Supplies the workflow code, run id and system passed to every log call and error report; the
	 * catch paths call its getters, so it must be non-null whenever an error is handled.
	 */
	private WorkFlowParameter workFlowParameter = null;
	
	public FTPFileIgniteUtil(WorkFlowParameter workFlowParameter) {
		this.workFlowParameter = workFlowParameter;
	}

	@Override
	public boolean mkdirs(Object client, String folderPath) throws Exception {
		FtpFileUtils ftpFileUtils = (FtpFileUtils) client;
		return ftpFileUtils.mkdirs(folderPath);
	}

	@Override
	public boolean exists(Object client, String dir) throws Exception {
		FtpFileUtils ftpFileUtils = (FtpFileUtils) client;
		return ftpFileUtils.isDirExist(dir);
	}

	@Override
	public InputStream readFile(Object client, String filePath) throws Exception {
		FtpFileUtils ftpFileUtils = (FtpFileUtils) client;
		return ftpFileUtils.readFile(filePath);
	}

	@Override
	public List<FileInfo> findFileAndDir(Object client, String localPath, String[] extArr) throws Exception {
		FtpFileUtils ftpFileUtils = (FtpFileUtils) client;
		// Only IOException is caught: it is logged and turned into a null result, so callers must
		// check for null; any other exception propagates unchanged.
		try {
			return ftpFileUtils.listFileAndDirAll(localPath, extArr);
		} catch (IOException e) {
			logger.error("读取文件信息失败" + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
					workFlowParameter.getUseSystem());
			return null;
		}
	}

	@Override
	public List<FileInfo> findFileAndDirForJustTake(Object client, String localPath, String[] extArr) throws Exception {
		FtpFileUtils ftpFileUtils = (FtpFileUtils) client;
		// Same handling as findFileAndDir: an IOException yields null after logging, and other
		// exceptions propagate.
		try {
			return ftpFileUtils.listFileAndDirAllForJustTake(localPath, extArr);
		} catch (IOException e) {
			logger.error("读取文件信息失败" + String.valueOf(e), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
					workFlowParameter.getUseSystem());
			return null;
		}
	}

	@Override
	public boolean writeFileToLocal(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		FtpFileUtils inFtpFileUtils = (FtpFileUtils)inClient;
		InputStream inputStream = null;
		// Local directory creation is delegated to the local implementation with the same workflow
		// parameter; it is handed null as its client.
		LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(workFlowParameter);
		try {
			if (!fileInfo.isDir()) {
				// Called first so that targetDir exists when saveFile writes the file name into
				// it.
				localFileIgniteUtil.mkdirs(null, targetDir);
				inputStream = readFile(inFtpFileUtils, fileInfo.getFilePath());
				flag = LocalFileUtils.saveFile(inputStream, targetDir, fileInfo.getFileName());
				// Runs only after saveFile has consumed the stream, and is skipped if any earlier
				// step throws; the stream itself is closed later, in finally.
				inFtpFileUtils.completePendingCommand();
			} else {// 如果是文件夹直接创建文件夹
				// Nothing is read for a directory entry; targetDir "/out" and name "imgs" give
				// "/out/imgs", and only that directory is created.
				String filePath = targetDir + "/" + fileInfo.getFileName();
				flag = localFileIgniteUtil.mkdirs(null, filePath);
			}
		} catch (Exception e) {
			// Reporting has its own try so that a failure while building, logging or sending the
			// error record is only logged and cannot hide the original exception rethrown below.
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + "：Ftp文件服务器写入本地文件操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID："
						+ workFlowParameter.getWfRunId());
				logger.error("Ftp文件服务器写入本地文件操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				// 发送错误消息入库
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,
						workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			// Because of the rethrow, an exception never becomes a false return; false comes only
			// from the underlying save or mkdirs result.
			throw e;
		} finally {
			// Closes the FTP stream on both success and failure; a close error is printed but not
			// rethrown, so it cannot replace the result or the original exception.
			if (null != inputStream) {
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
	public boolean writeFileToFTP(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		InputStream inputStream = null;
		try {
			FtpFileUtils inFtpFileUtils = (FtpFileUtils)inClient;
			// Both clients are FtpFileUtils: the stream read from the source connection is fed
			// straight into uploadFile on the target connection.
			FtpFileUtils outFtpFileUtils = (FtpFileUtils)outClient;
			if (!fileInfo.isDir()) {
				outFtpFileUtils.mkdirs(targetDir);
				// Calls the client directly instead of this.readFile; both reach
				// FtpFileUtils.readFile with the same path.
				inputStream = inFtpFileUtils.readFile(fileInfo.getFilePath());
				flag = outFtpFileUtils.uploadFile(inputStream, targetDir, fileInfo.getFileName());
				inFtpFileUtils.completePendingCommand();
			} else {
				flag = outFtpFileUtils.mkdirs(targetDir + "/" + fileInfo.getFileName());
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + "：Ftp文件服务器写入Ftp文件服务器操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID："
						+ workFlowParameter.getWfRunId());
				logger.error("Ftp文件服务器写入Ftp文件服务器操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				// 发送错误消息入库
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,
						workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToWinRemote(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		InputStream inputStream = null;
		try {
			FtpFileUtils inFtpFileUtils = (FtpFileUtils)inClient;
			WinRemoteFileUtils winRemoteFileUtils = (WinRemoteFileUtils)outClient;
			if (!fileInfo.isDir()) {
				// The share directory is created before the write, as for the local and FTP
				// targets.
				winRemoteFileUtils.smbMkDir(targetDir);
				inputStream = readFile(inFtpFileUtils, fileInfo.getFilePath());
				flag = winRemoteFileUtils.writeInputStreamToFile(inputStream, targetDir, fileInfo.getFileName());
				inFtpFileUtils.completePendingCommand();
			} else {
				// Reassigns only the local parameter, so the caller's targetDir is unaffected.
				targetDir = targetDir + "/" + fileInfo.getFileName();
				flag = winRemoteFileUtils.smbMkDir(targetDir);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + "：Ftp文件服务器写入Win远程共享目录 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID："
						+ workFlowParameter.getWfRunId());
				logger.error("Ftp文件服务器写入Win远程共享目录 操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				// 发送错误消息入库
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,
						workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToLinuxRemote(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		InputStream inputStream = null;
		try {
			FtpFileUtils inFtpFileUtils = (FtpFileUtils)inClient;
			ChannelSftp sftp = (ChannelSftp)outClient;
			if (!fileInfo.isDir()) {
				SSH2Utils.getInstance().createDir(targetDir, sftp);
				inputStream = readFile(inFtpFileUtils, fileInfo.getFilePath());
				flag = SSH2Utils.getInstance().upload(targetDir, inputStream, sftp, fileInfo.getFileName());
				inFtpFileUtils.completePendingCommand();
			} else {
				targetDir = targetDir + "/" + fileInfo.getFileName();
				// Collapses the doubled separator produced by the join: targetDir "/data/" and
				// name "logs" give "/data//logs", which becomes "/data/logs".
				targetDir = targetDir.replace("//", "/");
				flag = SSH2Utils.getInstance().createDir(targetDir, sftp);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + "：Ftp文件服务器写入Linux远程共享目录 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID："
						+ workFlowParameter.getWfRunId());
				logger.error("Ftp文件服务器写入Linux远程共享目录 操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				// 发送错误消息入库
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,
						workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	@Override
	public boolean writeFileToHDFS(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		InputStream inputStream = null;
		try {
			FtpFileUtils inFtpFileUtils = (FtpFileUtils)inClient;
			FileSystem fs = (FileSystem)outClient;
			if (!fileInfo.isDir()) {
				// Unlike the other file branches, no directory is created before the upload;
				// uploadFileToHDFS receives targetDir and the file name separately.
				inputStream = readFile(inFtpFileUtils, fileInfo.getFilePath());
				flag = HDFSUtils.getInstance().uploadFileToHDFS(fs, inputStream, targetDir, fileInfo.getFileName());
				inFtpFileUtils.completePendingCommand();
			} else {
				targetDir = targetDir + "/" + fileInfo.getFileName();
				flag = HDFSUtils.getInstance().mkdirs(fs, targetDir);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + "：Ftp文件服务器写入Hadoop HDFS 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID："
						+ workFlowParameter.getWfRunId());
				logger.error("Ftp文件服务器写入Hadoop HDFS 操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				// 发送错误消息入库
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,
						workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		} finally {
			if (null != inputStream) {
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
	public boolean writeFileToCloudFile(Object inClient, Object outClient, FileInfo fileInfo, String targetDir) throws Exception {
		boolean flag = false;
		FtpFileUtils inFtpFileUtils = (FtpFileUtils)inClient;
		ICloudFsClient client = (ICloudFsClient)outClient;
		// The full target path is built once and used by both branches: targetDir "/bucket/" and
		// name "a.jpg" give "/bucket//a.jpg", which collapses to "/bucket/a.jpg".
		String path = targetDir + "/" + fileInfo.getFileName();
		path = path.replace("//", "/");
		InputStream inputStream = null;
		try {
			if (!fileInfo.isDir()) {
				inputStream = readFile(inFtpFileUtils, fileInfo.getFilePath());
				// An existing entry at the path is deleted before saving, so a repeated transfer
				// replaces the earlier copy.
				if (client.exist(path)) {
					client.deleteFile(path);
				}
				client.saveFileWithDir(inputStream, path);
				inFtpFileUtils.completePendingCommand();
				// This branch reports success whenever no exception was thrown, since no return
				// value from the cloud client is checked.
				flag = true;
			} else {
				// Drops one trailing slash before mkDirs: "/bucket/imgs/" becomes "/bucket/imgs".
				path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
				client.mkDirs(path);
				flag = true;
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				StringBuffer errorMemo = new StringBuffer();
				errorMemo.append(fileInfo.getFilePath() + "：Ftp文件服务器写入云存储 操作失败！流程运行编号：" + workFlowParameter.getWfCode() + "流程运行ID："
						+ workFlowParameter.getWfRunId());
				logger.error("Ftp文件服务器写入云存储 操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),
						workFlowParameter.getUseSystem());
				// 发送错误消息入库
				ErrorDataLogUtil.sendErrorData(workFlowParameter, fileInfo.getFilePath(), "error", errorMemo.toString(), e,
						workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				logger.error(fileInfo.getFilePath() + "错误文件，写入Kafka报错，请检查相关配置！",
						workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
				e1.printStackTrace();
			}
			throw e;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * 获取Ftp客户端
	 * 
	 * @param inFileSourceMap ftp参数
	 * @param clientMap       缓存的ftp客户端
	 * @param buildType       客户端用途
	 */
	public FtpFileUtils getFtpClient(Map<String, String> inFileSourceMap, Map clientMap, String buildType) throws Exception {
		// Returns null when any of userName, password, ip or port is missing; file_ftpmode may be
		// absent and is then passed to the constructor as null.
		FtpFileUtils ftpFileUtils = null;
		String inusername = inFileSourceMap.get("userName");
		String inpassword = inFileSourceMap.get("password");
		String inip = inFileSourceMap.get("ip");
		String inport = inFileSourceMap.get("port");
		String ftpMode = inFileSourceMap.get("file_ftpmode");
		if (null != inusername && null != inpassword && null != inip && null != inport) {
			if (null != clientMap) {
				// The cache key concatenates the four connection values with buildType, so the
				// same server gets a separate cached client for each distinct buildType.
				ftpFileUtils = (FtpFileUtils) clientMap.get(inusername + inpassword + inip + inport + buildType);
			}
			// A cache miss creates a new client; with a null clientMap nothing is cached, so every
			// call builds a fresh one.
			if (null == ftpFileUtils) {
				ftpFileUtils = new FtpFileUtils(inusername, inpassword, inip, inport, ftpMode);
				if (null != clientMap) {
					clientMap.put(inusername + inpassword + inip + inport + buildType, ftpFileUtils);
				}
			}
		}
		return ftpFileUtils;
	}

	/**
	 * Standalone check: connects directly, lists entries under "/" filtered by ".jpg", and prints
	 * each path, with the helper built on a null workflow parameter.
	 */
	public static void main(String[] arr) throws Exception {
		String username = "demo_user";
		String password = "<password>";
		String ip = "127.0.0.1";
		String port = "21";
		FtpFileUtils ftpFileUtils = new FtpFileUtils(username, password, ip, port, "1");
		FTPFileIgniteUtil ftp = new FTPFileIgniteUtil(null);
		String[] arrF ={".jpg"};
		List<FileInfo> findFileAndDir = ftp.findFileAndDir(ftpFileUtils, "/", arrF);
		for(FileInfo info : findFileAndDir) {
			System.out.println(info.getFilePath());
		}
	}
	
}
