/*
 * Selects CSV files for incremental loading and reads them in parallel Ignite tasks. generateTask
 * parses CSVIncrementSet from pluginPara, in directory mode checks that the files share one
 * header, builds the path list and filters it through FileFilterUtil against the properties from
 * getProperties. The kept paths are written back into the request map, grouped by BaseIgniteUtil,
 * and each group becomes a serializable callable. A callable reads each of its files with
 * FileCSVUtil into DBDataPackages, puts each package into the cache through putCacheValue, and
 * returns the merged per-file log maps.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileCSVUtil;
import com.weltedex.plugin.utils.FileFilterUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.csv.CSVIncrementSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

public class CsvIncrementSelectIgnite extends BaseCall {

    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(CsvIncrementSelectIgnite.class);
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
        CSVIncrementSet csvIncrementSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), CSVIncrementSet.class);
        Map<String,String> dsmap = csvIncrementSet.getFileSourceMap();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        FileCSVUtil fileCSVUtil = new FileCSVUtil(workFlowParameter);
        //判断目录下的表头是否一致
        boolean flag=true;
        // isDir is compared case-sensitively: only "true" triggers the header check, while
        // getFilePathList treats anything other than "false" as a directory, so "TRUE" lists the
        // directory unchecked; a null isDir throws here.
        if(csvIncrementSet.getIsDir().equals("true")){
            Map<String,String> map=csvIncrementSet.getFileSourceMap();
            map.put("pathName",csvIncrementSet.getFilePath());
            map.put("fileFormat",csvIncrementSet.getFileFormat());
            map.put("rowIndex",csvIncrementSet.getRowIndex());
            flag=fileCSVUtil.checkHeaders(map);
        }
        Map<String, String> dbMap = FileFilterUtil.getProperties();
        String es_docType = dbMap.get("etl_es_doctype");
        // Stays empty when the headers differ, so no task is generated then.
        List<String> fileList = new ArrayList<>();
        if(flag){
            fileList=getFilePathList(csvIncrementSet,fileCSVUtil);
            List<FileInfo> list = new ArrayList<>();
            if (fileList!=null&&fileList.size()>0){
                for(String path : fileList){
                    // Only the path is set on each FileInfo handed to the filter.
                    FileInfo info = new FileInfo();
                    info.setFilePath(path);
                    list.add(info);
                }
            }
            list=FileFilterUtil.fileFilter(list,workFlowParameter, dbMap,es_docType);
            // A null or empty filter result leaves an empty list, which yields no tasks.
            if (list != null && list.size() > 0) {
                fileList = new ArrayList<>();
                for (FileInfo fileInfo : list) {
                    fileList.add(fileInfo.getFilePath());
                }
            }else{
                fileList = new ArrayList<>();
            }
            // pluginPara becomes a JSON array of the kept paths, e.g. ["/in/a.csv","/in/b.csv"];
            // csvIncrementSet was parsed earlier and is unaffected, but later readers of the
            // request map see the list.
            workFlowParameter.getRequestMap().put("pluginPara",JSON.toJSONString(fileList));
            logger.info(workFlowParameter.getPluginName() + "总共要读取" + fileList.size() + "个文件", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());

        }else{
            logger.info(workFlowParameter.getPluginName() + "目录" +csvIncrementSet.getFilePath()+"下的文件表头不一致", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        }
        // "0" falls back to 400000 records and "5000" gives 5000; a non-numeric value throws
        // NumberFormatException out of generateTask.
        int packageSize = Integer.parseInt(csvIncrementSet.getPackageSize()) == 0 ? 400000 : Integer.parseInt(csvIncrementSet.getPackageSize());
        logger.info(workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录" ,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();
        if (fileList != null && fileList.size() > 0) {
            logger.info(workFlowParameter.getPluginName() + "总共要读取" + fileList.size() + "个文件", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
            // The task count comes from getTaskNum given the grid, settings and file count;
            // generatorPackageKeyList groups the paths, one callable per group.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute,csvIncrementSet,fileList.size());
            List<List<Object>> TaskFileLists = baseIgniteUtil.generatorPackageKeyList(fileList,taskNum);
            for (List<Object> filePathList : TaskFileLists) {
                igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                    Map logMap = null;
                    int count = 0;
                    List<Map> mapList = new ArrayList<>();
                    Object object = null;
                    //获取数据源
                    object = DataSourceTool.init().getDataSource(dsmap);
                    try{
                        //逐个读取文件数据
                        for (Object filePath : filePathList) {
                            // reMap carries the file's log map under "log" and its records,
                            // packaged using packageSize, under "data".
                            Map reMap = fileCSVUtil.getCsvDataPackage(csvIncrementSet, String.valueOf(filePath), packageSize, object);
                            mapList.add((Map) reMap.get("log"));
                            List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");
                            //将数据放入数据缓存
                            for (DBDataPackage taskResultData : taskResultDataList) {
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                                // count sums one file's records and is reset after logging, so
                                // each log line reports that file alone.
                                count = count + taskResultData.getListDataJson().size();
                            }
                            logger.info(workFlowParameter.getPluginName() + "读取CSV文件成功"+filePath, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            logger.info(workFlowParameter.getPluginName() + "分包个数:" + (taskResultDataList == null ? 0 : taskResultDataList.size()) + "读取记录数" + count ,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            count = 0;
                        }
                    }catch (Exception e){
                        // The catch sits outside the file loop, so one failing file ends the task
                        // and its remaining files are not read; a null takes its place in the log
                        // list.
                        mapList.add(null);
                        logger.error(workFlowParameter.getPluginName() + "读取文件数据时出错" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    }finally {
                        // Merged in finally, so the callable returns a log on success and after a
                        // caught failure.
                        logMap = super.mergeMapLog(mapList);
                        // close receives the connection settings, not the object obtained above.
                        fileCSVUtil.close(dsmap);
                        if(object!=null){
                            try {
                                object=null;
                                logger.info(workFlowParameter.getPluginName() + "关闭服务器连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            }catch (Exception e){
                                logger.error(workFlowParameter.getPluginName() + "关闭服务器连接出错" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                            }
                        }

                    }
                    return logMap;
                });
            }
        }
        return igniteTasks;
    }

    /**
     * With isDir "false" the path setting is comma-separated, e.g. "a.csv,b.csv" gives two
     * untrimmed paths in a fixed-size list; otherwise getListFiles lists the directory using the
     * connection map extended with path, format and header row index.
     */
    private List<String> getFilePathList(CSVIncrementSet csvIncrementSet,FileCSVUtil fileCSVUtil) {
        List<String> list = new ArrayList<>();
        String pathFile = csvIncrementSet.getFilePath();
        if(csvIncrementSet.getIsDir().equals("false")){
            String[] paths = pathFile.split(",");
            list = Arrays.asList(paths);
        }else {
            Map<String,String> map=csvIncrementSet.getFileSourceMap();
            map.put("pathName",pathFile);
            map.put("fileFormat",csvIncrementSet.getFileFormat());
            map.put("rowIndex",csvIncrementSet.getRowIndex());
            list=fileCSVUtil.getListFiles(map);
        }
        return list;
    }

}
