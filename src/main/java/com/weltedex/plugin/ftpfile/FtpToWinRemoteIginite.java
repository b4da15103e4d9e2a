/*
 * Copies files listed in upstream cache packages from FTP sources to a Windows SMB share, as
 * distributed Ignite tasks. generateTask reads the target share settings from pluginPara, then for
 * each input key asks BaseIgniteUtil to group that input's cache keys into packages, building one
 * serializable callable per package. Each callable loads its FileDataPackage entries from the
 * input cache, gets an FTP client per package through FTPFileIgniteUtil, and writes each listed
 * file under a target path that mirrors its source subdirectory. Copied files are recorded into a
 * per-run increment cache, and the callable returns a log map of counters.
 */
package com.weltedex.plugin.ftpfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.common.tool.winremotetool.WinRemoteFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class FtpToWinRemoteIginite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(FtpToWinRemoteIginite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteUploadTask=new ArrayList<>();
        // pluginPara must be a JSON string of FileSet; its fileSourceMap holds the SMB connection
        // under the keys ip, userName, password and filepath.
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        Map<String,String> fileSourceMap =  fileSet.getFileSourceMap();
        String ip = fileSourceMap.get("ip");
        String username =fileSourceMap.get("userName");
        String password =  fileSourceMap.get("password");
        String filePath = fileSourceMap.get("filepath");
        FTPFileIgniteUtil ftpFileIgniteUtil = new FTPFileIgniteUtil(workFlowParameter);
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        //获取输入源
        for(String  inKey:workFlowParameter.getInValueList()){
             // The request map entry named by each input key must be a Map; its PluginCacheName is
             // the cache holding the upstream FileDataPackages, and a missing name becomes the
             // string "null" through String.valueOf.
             String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
             List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite,inKeyValue,fileSet);
             if(inValCacheKeyPackageList!=null){
                 logger.info(workFlowParameter.getPluginName() + "  计划分为" + inValCacheKeyPackageList.size() +" 个任务执行 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
             }
             // A null or empty package list adds no task for this input, so with no inputs the
             // returned collection is empty.
             if(inValCacheKeyPackageList!=null && inValCacheKeyPackageList.size()>0) {
                for (List<String> inValCacheKeyPackage : inValCacheKeyPackageList) {
                    // The intersection cast makes the lambda serializable so Ignite can ship it to
                    // another node together with the values it captures.
                    igniteUploadTask.add((IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        Map clientMap = new HashMap<>();
                        // readNum counts attempted files, outputNum successful copies, errorNum
                        // failed files plus one for a failure outside the file loop; status turns
                        // "0" on any error.
                        int readNum=0;
                        int inputNum=0;
                        int outputNum=0;
                        int errorNum=0;
                        int rejectNum=0;
                        String status="1";
                        FtpFileUtils inFtpFileUtils = null;
                        WinRemoteFileUtils winRemoteFileUtils = null;
                        try{
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            winRemoteFileUtils = new WinRemoteFileUtils(ip, username, password, filePath);
                            //记录文件增量路径
                            List<String> listJson = new ArrayList<>();
                            for(String cacheKey:inValCacheKeyPackage) {
                                // A key absent from the cache yields null and the next line
                                // throws; the outer catch then counts one error and the remaining
                                // packages of this task are skipped.
                                FileDataPackage fileDataPackage = cache.get(cacheKey);
                                // The FTP client is fetched per package and shares clientMap
                                // across them; each one is closed in finally.
                                inFtpFileUtils = ftpFileIgniteUtil.getFtpClient(fileDataPackage.getDataSourceMap(),clientMap, "in");
                                String sourceDir = fileDataPackage.getFileDir();
                                List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                if(fileInfoList!=null && fileInfoList.size()>0){
                                    for(FileInfo fileInfo:fileInfoList){
                                        try {
                                            String sourceFilePath  = getFileDirStr(sourceDir,fileInfo.getFileDir());
                                            //获取到公共目录的路径
                                            String targetDir = winRemoteFileUtils.getBaseSharePath()+"/"+fileSet.getFilePath()+"/"+sourceFilePath;
                                            targetDir=targetDir.replace("smb://","").replace("\\","/").replace("//","/");
                                            targetDir="smb://"+targetDir;
                                            // readNum rises before the copy, so a failed copy
                                            // still counts as read, while outputNum rises only
                                            // after writeFileToWinRemote returns.
                                            readNum++;
                                            ftpFileIgniteUtil.writeFileToWinRemote(inFtpFileUtils, winRemoteFileUtils, fileInfo, targetDir);
                                            outputNum++;
                                            // Only copied files are recorded, each with run
                                            // identifiers, node, plugin name, path, name and the
                                            // current time twice.
                                            FileFilterUtil.putList(listJson,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),fileDataPackage.getNode(),workFlowParameter.getPluginName(),fileInfo.getFilePath(),fileInfo.getFileName(),null,new Date().getTime(),new Date().getTime());
                                        }catch (Exception e){
                                            // A per-file failure is logged and the loop goes on
                                            // with the next file.
                                            errorNum=errorNum+1;
                                            status="0";
                                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            //将增量记录打包放入缓存
                            DBDataPackage  dbDataPackage = FileFilterUtil.getDBDataPackage(listJson);
                            // All tasks of a run share this name, derived only from the run id; it
                            // is set on workFlowParameter just before that object is passed to
                            // putCacheValue.
                            String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                            workFlowParameter.setPluginCacheName(cacheName);
                            baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);
                        }catch (Exception e){
                            errorNum=errorNum+1;
                            status="0";
                            logger.error(e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            e.printStackTrace();
                        }finally {
                            try {
                                if (winRemoteFileUtils != null) {
                                    winRemoteFileUtils = null;
                                }
                                // every FTP client of the task: its packages may come from several sources
                                for (Object client : clientMap.values()) {
                                    ((FtpFileUtils) client).closeConnect();
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            }catch (Exception e){
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                logger.info("出错原因："+e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                            // Built in finally so a log map is returned even after a failure.
                            logMap=setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);
                        }
                        return logMap;
                    });
                }
             }
        }
        return igniteUploadTask;
    }

    /**
     * Drops the package root by length alone, then normalizes separators: sourceDir /data with
     * fileDir /data\in\x gives /in/x. fileDir must be at least as long as sourceDir, otherwise
     * substring throws.
     */
    private String  getFileDirStr(String sourceDir,String fileDir){
        return fileDir.substring(sourceDir.length(),fileDir.length()).replace("\\","/").replace("//","/");
    }
}
