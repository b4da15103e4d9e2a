/*
 * Builds distributed Ignite jobs that read Excel files and write their parsed rows into the cache
 * as data packages. generateTask parses the plugin settings from the request's "pluginPara" JSON.
 * When the source is a directory, it first runs a header check. It then resolves the path list,
 * splits it into groups by task count and wraps each group in a serializable callable. Each
 * callable opens a data source from the file-source map, reads its files one at a time through
 * FileExcelUtil, caches every returned DBDataPackage and returns one merged log map. actionCall
 * starts the run through the inherited runTask.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileExcelUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.excel.EXCELSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * excel文件输入表
 */
public class ExcelSelectIgnite extends BaseCall {
	/**
	 * Static logger for all instances; every message here also carries the workflow code, run id
	 * and system of the current run.
	 */
	private static LoggerAdapter logger = LoggerAdapterFacory
			.getLoggerAdapter(ExcelSelectIgnite.class);

    /**
     * 插件核心调用方法
     *
     * @param workFlowParameter 流程参数类
     * @return 参数类
     * @throws Exception 执行任务时出错
     */
    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {

        // Hands the whole run to the inherited runTask and returns the same parameter object, with
        // whatever state runTask left on it.
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }
    /**生成读取excel文件的task
     * @param ignite 服务器
     * @param compute 服务器计算节点
     * @param workFlowParameter 插件参数
     * @return 任务集合
     * @throws Exception 生成任务时出错
     */
    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute,
                                                        WorkFlowParameter workFlowParameter) throws Exception {

        // A request map without a "pluginPara" entry fails here with a NullPointerException from
        // toString.
        EXCELSet excelSet =
                JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), EXCELSet.class);

        Map<String, String> dsmap = excelSet.getFileSourceMap();
        BaseIgniteUtil baseIgniteUtil = new BaseIgniteUtil(workFlowParameter);
        FileExcelUtil fileExcelUtil = new FileExcelUtil(workFlowParameter);//查询

        boolean flag = true;
        // The check runs only when isDir is exactly "true". A failed check leaves flag false, so
        // fileList stays empty, no task is built and an empty collection is returned.
        if (excelSet.getIsDir().equals("true")) {//目录：检查表头是否一致
            Map<String, String> map = excelSet.getFileSourceMap();
            map.put("pathName", excelSet.getFilePath());
            map.put("fileFormat", excelSet.getFileFormat());
            map.put("rowIndex", excelSet.getRowIndex());
            map.put("sheetIndex", excelSet.getSheetIndex());

            flag = fileExcelUtil.checkHeaders(map);
        }

        List<String> fileList = new ArrayList<>();
        if (flag) {
            fileList = getFilePathList(excelSet, fileExcelUtil);
            logger.info(workFlowParameter.getPluginName()+"总共要读取"+fileList.size()+"个文件",
                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }else {
            logger.info(workFlowParameter.getPluginName()+"目录"+excelSet.getFilePath()+"下的文件表头不一致",
                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }

        // A package size of "0" falls back to 400000 records: "0" gives 400000 and "5000" gives
        // 5000. A non-numeric value throws NumberFormatException before any task exists.
        int packageSize = Integer.parseInt(excelSet.getPackageSize()) == 0 ? 400000 :
                Integer.parseInt(excelSet.getPackageSize());

            logger.info( workFlowParameter.getPluginName() + "  每个包最大：" + packageSize + " 条记录",
                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());



        Collection<IgniteCallable<Map>> igniteTasks = new ArrayList<>();

        if (fileList != null && fileList.size() > 0) {

            // Passes the compute handle, the settings and the file count; the result is narrowed
            // to int.
            int taskNum = (int) baseIgniteUtil.getTaskNum(compute, excelSet, fileList.size()); //任务个数

            List<List<Object>> taskFileLists = baseIgniteUtil.generatorPackageKeyList(fileList, taskNum);//按照任务将文件路径分组

            // Each group of paths becomes one callable, so the number of returned tasks equals the
            // number of groups.
            for (List<Object> filePathList : taskFileLists) {
                // The intersection cast makes the lambda serializable so Ignite can ship it to
                // other nodes. Everything it captures, such as dsmap, excelSet, fileExcelUtil and
                // packageSize, is serialized with it.
                igniteTasks.add((IgniteCallable<Map> & Serializable) () -> {
                    int count = 0;
                    Map logMap = null;
                    List<Map> mapList = new ArrayList();
                    Object conn = null;
                    // The connection is opened outside the try. If it fails, the exception leaves
                    // the callable with no log entry and skips the finally block.
                    conn = DataSourceTool.init().getDataSource(dsmap);
                    try {

                        for (Object filePath : filePathList
                        ) {
                            // The per-file result map holds that file's log under "log" and its
                            // list of packages under "data".
                            Map reMap = fileExcelUtil.getExcelDataPackage(excelSet, String.valueOf(filePath), packageSize, conn);

                            mapList.add((Map) reMap.get("log"));
                            List<DBDataPackage> taskResultDataList = (List<DBDataPackage>) reMap.get("data");//根据文件获取结果

                            for (DBDataPackage taskResultData : taskResultDataList) {//写入缓存
                                baseIgniteUtil.putCacheValue(ignite, workFlowParameter, taskResultData);
                                // count sums the records of one file's packages. For example,
                                // packages of 400000 and 120 records log 400120, and the reset
                                // below starts the next file at zero.
                                count += taskResultData.getListDataJson().size();
                            }
                            logger.info("任务执行成功,文件名字 " + filePath,
                                    workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                            logger.info("分包个数 : " + (taskResultDataList == null ? 0 : taskResultDataList.size()) + "读取条数:"
                                    + count, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            count = 0;
                        }

                    } catch (Exception e) {
                        // The first failing file ends the loop, so later files of this group are
                        // not read. A null entry goes into the merged log in place of that file's
                        // log.
                        mapList.add(null);
                        logger.error("读取文件数据时出错" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            try {
                                // The close goes through the source settings map rather than conn
                                // itself. A close failure is only logged, so the merged log is
                                // still returned.
                                fileExcelUtil.close(dsmap);
                                logger.info(workFlowParameter.getPluginName() + "关闭服务器连接", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            } catch (Exception e) {
                                logger.error(workFlowParameter.getPluginName() + "关闭服务器连接发生错误：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            }
                        }
                    }
                    // Merged after the finally block, so the returned map covers every file read
                    // before any failure.
                    logMap = super.mergeMapLog(mapList);
                    return logMap;
                });
            }
        } else {
            logger.info(workFlowParameter.getPluginName() + "文件不存在或目录下没有符合条件的文件", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
        }
        return igniteTasks;

    }

    private List<String> getFilePathList (EXCELSet set,FileExcelUtil fileExcelUtil){
        List<String> list = new ArrayList<>();

        String pathFile = set.getFilePath();

        // Only the exact value "false" splits the path as a comma list: "a.xlsx,b.xlsx" gives two
        // paths. Nothing is trimmed, so "a.xlsx, b.xlsx" keeps a leading space on the second path.
        // Any other value, not only "true", is listed as a directory.
        if (set.getIsDir().equals("false")){//文件

            String[] arrstr = pathFile.split(",");
            // Arrays.asList returns a fixed-size list, so this path list cannot grow or shrink.
            list = Arrays.asList(arrstr);

        }else {

            Map<String, String> map =set.getFileSourceMap() ;
            map.put("pathName", pathFile) ;
            map.put("fileFormat", set.getFileFormat()) ;
            map.put("rowIndex", set.getRowIndex()) ;
            map.put("sheetIndex", set.getSheetIndex()) ;
            list = fileExcelUtil.getListFiles(map) ;

        }
        return list ;
    }

}
