/*
 * Builds one Ignite task that lists files in an FTP directory, hands them to fileDataPackage, and
 * reports counts and a status. The task parses the plugin's FileSet from the request map and opens
 * an FTP client through FTPFileIgniteUtil. It picks a listing call by filter type and, when
 * incremental mode is on, drops already-seen files with FileFilterUtil. The FTP connection is
 * closed in finally, and the log map built there is what the task returns on both success and
 * failure.
 */
package com.weltedex.plugin.ftpfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.weltedex.common.tool.ftptool.FtpFileUtils;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.plugin.utils.file.FTPFileIgniteUtil;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.file.FileSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class FtpReadFileIgnite extends BaseCall {
 private static LoggerAdapter logger = LoggerAdapterFacory
                                                                           .getLoggerAdapter(FtpReadFileIgnite.class);
    /**
     * Passes the parameter to runTask inherited from BaseCall and returns that same object.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
       super.runTask(workFlowParameter);
        return workFlowParameter;
    }
    /**
     * The properties map and the doc type are read here on the calling node, once, and captured by
     * the task. The task therefore sees the values as they were when it was built.
     */
    @Override
       public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<IgniteCallable<Map>>();
        Map<String,String> dbMap=FileFilterUtil.getProperties();
        String es_docType = dbMap.get("dg_es_doctype");
        // The intersection cast makes the lambda Serializable, so Ignite can serialize the task,
        // with its captured values, and ship it to the node that runs it.
        igniteTasks.add((IgniteCallable<Map> & Serializable) ()->{
                                                                         
                  
                                                                     // The counters live inside the task, so each run
                                                                     // starts from zero. status stays "1" unless the
                                                                     // catch sets it to "0".
                                                                     int readNum=0;
                                                                     int inputNum=0;
                                                                     int errorNum=0;
                                                                     int rejectNum=0;
                                                                     Map clientMap=new HashMap();
                                                                     FtpFileUtils ftpFileUtils=null;
                                                                     // Starts empty, so a filter type other than "0", "1"
                                                                     // or "2" lists nothing and readNum ends at 0.
                                                                     List list = Lists.newArrayList();   
                                                                 String status="1"; 
                                                                     
                                                                                  try {
                                                                                      // The FileSet is parsed inside the task from the
                                                                                      // pluginPara entry. A missing entry throws on
                                                                                      // toString and is handled by the catch like any
                                                                                      // other failure.
                                                                                      FileSet fileSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), FileSet.class);  
                                                                                      FTPFileIgniteUtil ftpFileIgniteUtil=new FTPFileIgniteUtil(workFlowParameter);
                                                                                       // Kept in ftpFileUtils so that finally can close the
                                                                                       // connection even when a later step throws.
                                                                                       ftpFileUtils=ftpFileIgniteUtil.getFtpClient(fileSet.getFileSourceMap(),clientMap,"in");
                                                                                      String dir = fileSet.getFilePath();
                                                                                      String filterType = fileSet.getFilterType();
                                                                                      String filterContent = fileSet.getFilterContent();
                                                                                      // No filter content gives no array; filter type "0" does not use
                                                                                      // it. A value like "a,b" gives ["a","b"], and an empty string
                                                                                      // gives [""].
                                                                                      String[] filterArr = filterContent == null ? null : filterContent.split(","); 
                                                                                      // The three checks are separate ifs on distinct
                                                                                      // values, so at most one listing runs. Types "0" and
                                                                                      // "2" both use findFileAndDir and differ only in
                                                                                      // passing null or the split filter array.
                                                                                      if ("0".equals(filterType)){
                                                                                          //所有文件
                                                                                        list = ftpFileIgniteUtil.findFileAndDir(ftpFileUtils,dir,null);
                                                                                      }
                                                                                      if ("1".equals(filterType)){
                                                                                          //仅过滤取出目录下文件
                                                                                          list = ftpFileIgniteUtil.findFileAndDirForJustTake(ftpFileUtils,dir,filterArr);
                                                                                      }
                                                                                      if ("2".equals(filterType)){
                                                                                          //排除文件
                                                                                          list = ftpFileIgniteUtil.findFileAndDir(ftpFileUtils,dir,filterArr);
                                                                                      }
                      // equals is called on the flag itself, so a null increment flag throws here
                      // and ends in the catch with status "0".
                      if (fileSet.getIncrementFlag().equals("1")){
                          //增量处理
                          list =FileFilterUtil.fileFilter(list,workFlowParameter,dbMap,es_docType);
                      }
                                                                        
                                                                                      // readNum is taken before fileDataPackage and
                                                                                      // inputNum after it, both from the same list object.
                                                                                      // They differ only if that call changes the list.
                                                                                      readNum=list.size();
                      fileDataPackage(ignite,workFlowParameter,list,fileSet);
                                                                                      inputNum=list.size();   
                   
                                                                                     
                                                                            
                                                                                  } catch (Exception e) {
                                                                                      // errorNum becomes the size of whichever list had
                                                                                      // been reached. It is 0 if the failure came before
                                                                                      // listing. If fileDataPackage fails after 12 files
                                                                                      // were listed and filtered, it reports 12 errors.
                                                                                      logger.error(e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                                                                      errorNum=list.size();  
                                   status = "0";
                                      e.printStackTrace();
                                                                                
                                                                                  } finally {
                                                                                     // Closing has its own try, so a failing close is
                                                                                     // only logged and the log map is still built and
                                                                                     // returned, with output count 0.
                                                                                     try {
                                                   if(ftpFileUtils!=null){
                                                       ftpFileUtils.closeConnect();
                                                   }
                                                                                         
                                                                                      logger.info("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                                                                     } catch (Exception e) {
                                                                                         logger.error("关闭库连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                                                                         logger.info("出错原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                                                                         e.printStackTrace();  
                                                                                     }
                                                                 //添加日志输出
                                                                 
                                                                 return setLogMapOne(readNum,inputNum,0,errorNum,rejectNum,status);
                                                                                  }

                                                                 
                                                            });



        // Exactly one task is added, so the whole listing runs on a single node.
        return igniteTasks;
    }
    
}
