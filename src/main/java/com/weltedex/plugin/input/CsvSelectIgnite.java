/*
 * Reads CSV input for a workflow step by turning a configured file or directory into a list of
 * paths and spreading those paths over Ignite callables. generateTask parses the plugin settings
 * from the request map, checks headers when the source is a directory, builds the path list and
 * groups the paths into one batch per task. Each task opens a data source from the file source
 * map, reads its files into data packages, stores every package through putCacheValue and returns
 * its merged per-file logs. The CSVSet, FileCSVUtil, BaseIgniteUtil and workflow parameter are
 * captured and shared by every task.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileCSVUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.csv.CSVSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class CsvSelectIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CsvSelectIgnite.class);
    /**
     * Runs the step through the inherited runTask and hands back the same parameter object it was
     * given.
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter)
            throws Exception {
        // The settings arrive as a JSON string under the pluginPara key; if that key is absent,
        // toString throws NullPointerException before any work starts.
        CSVSet csvSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), CSVSet.class);
        Map<String, String> dsmap = csvSet.getFileSourceMap();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        FileCSVUtil fileCSVUtil = new FileCSVUtil(workFlowParameter);
        // Stays true for a plain file list, so only a directory whose files' headers differ can
        // block reading.
        boolean flag = true;
        // Only the exact string "true" triggers this check, while getFilePathList treats every
        // value except "false" as a directory.
        if(csvSet.getIsDir().equals("true")){//是目录的时候才检查目录下文件的表头
            Map<String,String> map = csvSet.getFileSourceMap();
            // The directory path, format and header row index are written into the source map
            // first so checkHeaders sees them.
            map.put("pathName",csvSet.getFilePath());
            map.put("fileFormat",csvSet.getFileFormat());
            map.put("rowIndex",csvSet.getRowIndex());
            flag = fileCSVUtil.checkHeaders(map);
        }
        // When the header check fails the list stays empty, no callables are created and an empty
        // collection is returned.
        List<String> fileList = new ArrayList<>();
        if(flag){
            fileList = getFilePathList(csvSet,fileCSVUtil);
            logger.info(workFlowParameter.getPluginName() + "总共要读取"+fileList.size()+"个文件", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }else{
            logger.info(workFlowParameter.getPluginName() + "目录"+csvSet.getFilePath()+"下的文件表头不一致", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }
        // A package size of "0" falls back to 400000 records and "5000" stays 5000; non-numeric
        // text makes parseInt throw NumberFormatException.
        int packageSize =Integer.parseInt(csvSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(csvSet.getPackageSize());
        logger.info(workFlowParameter.getPluginName() + "  每个包最大："+ packageSize +" 条记录", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        if(fileList!=null&&fileList.size()>0){
            logger.info(workFlowParameter.getPluginName() + "总共要读取"+fileList.size()+"个文件", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            // taskNum is derived from the cluster, the settings and the file count, and
            // generatorPackageKeyList groups the paths into batches from it; each inner list
            // becomes one callable.
            int  taskNum = (int) baseIgniteUtil.getTaskNum(compute,csvSet,fileList.size());
            List<List<Object>> TaskFileLists = baseIgniteUtil.generatorPackageKeyList(fileList,taskNum);
            for(List<Object>filePathList:TaskFileLists){//封装好要处理的文件集合，一个任务启动读取一些文件，多次启动任务
                //处理的文件集合，分批提交至任务
                igniteTasks.add(
                                () -> {
                                    // Records read from the current file, reset after each file so
                                    // the log line reports a per-file count.
                                    int count = 0;
                                    Map logMap = null;
                                    List<Map> mapList = new ArrayList<>();//任务返回的日志map
                                    Object object = null;
                                    // Opened before the try, so a failure here leaves the task
                                    // without the finally block: no merged log and no close call.
                                    object = DataSourceTool.init().getDataSource(dsmap);
                                    try {
                                        //循环读取一批文件内容
                                        for(Object filePath:filePathList){
                                            // The result map carries the file's log under "log"
                                            // and its DBDataPackage list under "data".
                                            Map reMap = fileCSVUtil.getCsvDataPackage(csvSet,String.valueOf(filePath),packageSize,object);
                                            mapList.add((Map)reMap.get("log"));
                                            List<DBDataPackage> taskResultDataList = (List<DBDataPackage>)reMap.get("data");
                                            for(DBDataPackage taskResultData:taskResultDataList){
                                                baseIgniteUtil.putCacheValue(ignite,workFlowParameter, taskResultData);
                                                count += taskResultData.getListDataJson().size();
                                            }
                                            logger.info(workFlowParameter.getPluginName() + "读取CSV文件成功"+filePath, workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            logger.info(workFlowParameter.getPluginName() + "分包个数:"+(taskResultDataList == null? 0 : taskResultDataList.size()) + "读取记录数"+ count, workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            count = 0;
                                        }
                                    }catch ( Exception  e){
                                        // A null entry marks the failure in the merged log; files
                                        // after the failing one in this batch are not read.
                                        mapList.add(null);
                                        logger.error(workFlowParameter.getPluginName() + "读取文件数据时出错"+e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                    }finally {
                                        // Merges the per-file logs, including any null failure
                                        // marker, into the map this task returns.
                                        logMap = super.mergeMapLog(mapList);
                                        fileCSVUtil.close(dsmap);
                                        if(object != null) {
                                            try {
                                                object = null;
                                                logger.info(workFlowParameter.getPluginName() + "关闭服务器连接", workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            } catch (Exception e) {
                                                logger.error(workFlowParameter.getPluginName() + "关闭服务器连接出错"+e.getMessage(), workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                                            }
                                        }
                                    }
                                    //最终逻辑层返回结果，
                                    return logMap;
                                }
                        );
            }
        }
        return igniteTasks;
    }

    /**
     * Builds the paths to read: a comma-separated list when isDir is "false", otherwise the files
     * FileCSVUtil lists from the directory.
     */
    private List<String> getFilePathList(CSVSet csvSet,FileCSVUtil fileCSVUtil){
        List<String> list = new ArrayList<>();
        String pathFile = csvSet.getFilePath();//文件路径
        if(csvSet.getIsDir().equals("false")){//如果是文件：直接设置文件路径集合
            // For example "a.csv,b.csv" gives [a.csv, b.csv]; spaces around commas are kept, and
            // the result is a fixed-size list backed by the array.
            String[] pathParts = pathFile.split(",");
            list = Arrays.asList(pathParts);
        }else{
            // The same keys as the header check are written again here, since this method can also
            // run on its own path.
            Map<String,String> map = csvSet.getFileSourceMap();
            map.put("pathName",pathFile);
            map.put("fileFormat",csvSet.getFileFormat());
            map.put("rowIndex",csvSet.getRowIndex());
            list = fileCSVUtil.getListFiles(map);
        }
        return list;
    }
}
