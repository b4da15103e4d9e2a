/*
 * Turns the file packages held in Ignite caches into Ignite compute tasks that upload local files
 * to a remote host over SFTP. generateTask parses the FileSet, takes the host, port, user name and
 * password from its source map, and builds one serializable callable per cache-key package from
 * BaseIgniteUtil. Each callable opens its own JSch session and SFTP channel and uploads every file
 * under the configured path after normalizing slashes. Files are wrapped in their own try, so a
 * failing file is counted and the rest still go. The records of the written files are then stored
 * as a DBDataPackage under a per-run cache name.
 */
package com.weltedex.plugin.localfile;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.tool.sshtool.SSH2Utils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.LocalFileIgniteUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.file.FileDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class LocalToLinuxRemoteIgnite extends BaseCall {
    /**
     * Each log call also passes the workflow code, run id and using system.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(LocalToLinuxRemoteIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    /**
     * The input maps and "pluginPara" must be present, or this throws before any task is built.
     * Keys whose package list is null or empty add no task.
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        //用于返回的task集合
        Collection<IgniteCallable<Map>> igniteUploadTask = new ArrayList();
        //获取配置文件
        FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);
        //获取文件源配置
        Map<String, String> fileSourceMap = fileSet.getFileSourceMap();
        //用户名
        String username = fileSourceMap.get("userName");
        //密码
        String password = fileSourceMap.get("password");
        //ip
        String ip = fileSourceMap.get("ip");
        //端口
        String port = fileSourceMap.get("port");

        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);

        //遍历输入参数
        for (String inKey : workFlowParameter.getInValueList()) {
            // A missing PluginCacheName becomes the text "null" through String.valueOf.
            String inKeyValue = String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));

            List<List<String>> inValCacheKeyPackageList = baseIgniteUtil.getInValCacheKeyForTaskNumList(ignite,inKeyValue,fileSet);
            if(inValCacheKeyPackageList != null){
                logger.info(workFlowParameter.getPluginName() + "  计划分为"+inValCacheKeyPackageList.size()+" 个任务执行 ",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            }
            //生成task
            if( inValCacheKeyPackageList != null && inValCacheKeyPackageList.size() > 0){
                for(List<String> inValCacheKeyPackage : inValCacheKeyPackageList){
                    // The cast to Serializable lets Ignite send the lambda to another node. The
                    // lambda captures the credentials, fileSet, inKeyValue and its own key list.
                    igniteUploadTask.add((IgniteCallable<Map> & Serializable) () -> {
                        Map logMap = null;
                        //记录信息
                        int readNum = 0;
                        // inputNum and rejectNum are never changed and always report 0.
                        int inputNum = 0;
                        int outputNum = 0;
                        int errorNum = 0;
                        int rejectNum = 0;
                        // Both handles are declared outside the try so the finally can close
                        // whatever was opened.
                        Session jschSession = null;
                        ChannelSftp channelSftp = null;
                        String status = "1";
                        LocalFileIgniteUtil localFileIgniteUtil = new LocalFileIgniteUtil(workFlowParameter);
                        try {
                            IgniteCache<String, FileDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                            // Integer.valueOf throws on a bad port, which the outer catch counts
                            // as one error.
                            jschSession = SSH2Utils.getInstance().getJSchSession(ip,Integer.valueOf(port),username, password);
                            // When no session is returned, nothing is uploaded, no cache value is
                            // written, and the task fails.
                            if (jschSession != null){
                                channelSftp = SSH2Utils.getInstance().getFtpConnect(jschSession);

                                List<String> listJson = new ArrayList<String>();
                                for(String cacheKey : inValCacheKeyPackage){
                                    //按缓存key获取文件包
                                    FileDataPackage fileDataPackage = cache.get(cacheKey);
                                    String sourceDir = fileDataPackage.getFileDir();
                                    List<FileInfo> fileInfoList = fileDataPackage.getListFile();
                                    if(fileInfoList != null && fileInfoList.size() > 0){
                                        for(FileInfo fileInfo : fileInfoList ){
                                            try{
                                                //文件相对路径
                                                String sourceFilePath = getFileDirStr(sourceDir,fileInfo.getFileDir());
                                                //处理路径问题
                                                String targetDir = fileSet.getFilePath() + "/" + sourceFilePath +"/";
                                                // Two "//" passes reduce up to four slashes to one.
                                                // Filepath "/data/" with relative "a\b" gives
                                                // "/data//a\b/", then "/data//a/b/", then
                                                // "/data/a/b/". An empty relative path with "/out"
                                                // gives "/out/".
                                                targetDir = targetDir.replace("\\", "/").replace("//", "/").replace("//", "/");
                                                // With three files where the second upload throws,
                                                // the counts end at read 2, output 1, error 1, and
                                                // the third file is still uploaded.
                                                readNum++;
                                                localFileIgniteUtil.writeFileToLinuxRemote(null, channelSftp,fileInfo, targetDir);
                                                outputNum++;
                                                FileFilterUtil.putList(listJson,workFlowParameter.getWfCode(),
                                                        workFlowParameter.getWfRunId(),fileDataPackage.getNode(),workFlowParameter.getPluginName(),
                                                        fileInfo.getFilePath(),fileInfo.getFileName(),null,new Date().getTime(),new Date().getTime());
                                            }catch (Exception e) {
                                                // Sets status to "0" for the whole task, but the
                                                // loop goes on and the cache value below is still
                                                // written.
                                                errorNum ++;
                                                status = "0";
                                                logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                //设置下一结点使用的dbCacheName
                                DBDataPackage dbDataPackage  = FileFilterUtil.getDBDataPackage(listJson);
                                // Every task in the run writes to this one name through the shared
                                // parameter object.
                                String cacheName = workFlowParameter.getWfRunId() + "_dg_file_increment";
                                workFlowParameter.setPluginCacheName(cacheName);
                                baseIgniteUtil.putCacheValue(ignite,workFlowParameter,dbDataPackage);
                            } else {
                                // No session means nothing is uploaded and no cache value is
                                // stored.
                                errorNum ++;
                                status = "0";
                            }
                        }catch (Exception e){
                            // Adds to any per-file errors already counted, so errorNum can exceed
                            // 1.
                            errorNum ++;
                            logger.error(workFlowParameter.getPluginName() + " 执行失败！ ",workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.error(workFlowParameter.getPluginName() + " 失败原因！ " + e.getMessage(),workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            status = "0";
                            e.printStackTrace();
                        }  finally {
                            try {
                                if(channelSftp != null){
                                    // The channel is closed before the session it was opened on.
                                    channelSftp.disconnect();
                                }
                                if(jschSession != null){
                                    jschSession.disconnect();
                                }
                                logger.info("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error("关闭库连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }

                            // Built inside the finally so a map is returned even after an
                            // exception.
                            logMap = setLogMapOne(readNum,inputNum,outputNum,errorNum,rejectNum,status);

                            logger.info("任务执行完成：", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        }
                        return logMap;
                    });
                }
            }
        }
        //返回任务集合
        return igniteUploadTask;
    }

    /**
     * fileDir must start with sourceDir. A shorter fileDir throws StringIndexOutOfBoundsException,
     * and a null throws NullPointerException, both caught per file. Only one "//" pass runs here,
     * so "a///b" becomes "a//b".
     */
    private String getFileDirStr(String sourceDir, String fileDir) {
        //相对路径
        return fileDir.substring(sourceDir.length(), fileDir.length()).replace("\\", "/").replace("//", "/");
    }
}
