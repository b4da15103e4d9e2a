/*
 * Exports the cached rows of each upstream plugin to an Excel file, building one Ignite callable
 * for each upstream input that has cached packages. generateTask parses the plugin settings from
 * the "pluginPara" JSON and resolves the target path once for all tasks. Each callable reads every
 * package of its input cache, joins their JSON rows into one list, and writes them through the
 * shared FileExcelUtil in chunks of 10000 rows. Each callable returns a log map merged from the
 * per-chunk export results. actionCall only delegates to the inherited runTask and returns the
 * same parameter object.
 */
package com.weltedex.plugin.output;

import com.alibaba.fastjson.JSON;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseCall;
import com.weltedex.plugin.BaseIgniteUtil;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.FileExcelUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.output.excel.ExcelInsertSet;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * excel插入逻辑
 *
 */
public class ExcelInsertIgnite extends BaseCall {
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ExcelInsertIgnite.class);

    @Override
    public WorkFlowParameter actionCall(WorkFlowParameter workFlowParameter) throws Exception {
        super.runTask(workFlowParameter);
        return workFlowParameter;
    }

    @Override
    public Collection<IgniteCallable<Map>> generateTask(Ignite ignite, IgniteCompute compute, WorkFlowParameter workFlowParameter) throws Exception {
//        获取插件配置参数
        ExcelInsertSet excelInsertSet=JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), ExcelInsertSet.class);
//      获取导出数据源信息
        final Map<String, String> dsmap =excelInsertSet.getFileSourceMap();
        //构建多线程异步任务
        Collection<IgniteCallable<Map>> igniteInserTask = new ArrayList<>();
        String pathNameTemp="" ;
//       构建本次工作引擎运行ignite通用插件
        BaseIgniteUtil baseIgniteUtil=new BaseIgniteUtil(workFlowParameter);

        // The file name is picked in three cases. A null or empty name gets a date-based ".xls"
        // name. A name ending in ".xls" or ".xlsx" is used as it is. Any other name gets ".xls"
        // appended, so path "/data/out" with name "report" gives "/data/out/report.xls".
        if(excelInsertSet.getFileName()==null || excelInsertSet.getFileName().equals("")){
//            获取系统时间作为Excel文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The date has day precision only, so two runs on the same day with no file name
            // resolve to the same path.
            String fileName = sdf.format(new Date()) + ".xls";
            pathNameTemp=excelInsertSet.getFilePath()+"/"+fileName;
        }else if(excelInsertSet.getFileName().endsWith(".xls")  || excelInsertSet.getFileName().endsWith(".xlsx")){
            pathNameTemp=excelInsertSet.getFilePath()+"/"+excelInsertSet.getFileName();

        }else{
            pathNameTemp=excelInsertSet.getFilePath()+"/"+excelInsertSet.getFileName()+".xls";

        }
        // A configured path that already ends in "/" would produce a doubled slash. For example,
        // "/data/out/" joined with "/a.xls" gives "/data/out//a.xls", which becomes
        // "/data/out/a.xls" here.
        final String pathName =pathNameTemp.replace("//", "/");

        // One FileExcelUtil instance is captured by every callable built in this call. Each
        // callable closes it with dsmap in its finally block.
        final FileExcelUtil fileExcelUtil=new FileExcelUtil(workFlowParameter);
        // threadNo advances only for inputs that actually get a task. With inputs A (empty), B and
        // C, B is exported as thread 1 and C as thread 2. The thread number is passed to
        // exportExcel together with the chunk number.
        int threadNo=0;
//     轮询所有前置插件构建工作任务
        for(String inKey:workFlowParameter.getInValueList()){
            // The request-map entry for each input key is a Map whose "PluginCacheName" names the
            // Ignite cache holding that input's packages. A missing name value becomes the string
            // "null".
            final String inKeyValue=String.valueOf(((Map)workFlowParameter.getRequestMap().get(inKey)).get("PluginCacheName"));
            // The key list is read here, outside the lambda, and captured, so the task iterates
            // exactly the keys present when the task was built.
            List<String> perValKeyList=baseIgniteUtil.getInValCacheKeyPackage(ignite, inKeyValue);
            final int page=10000;
            // An input with no package keys gets no task and does not advance threadNo.
            if(perValKeyList==null || perValKeyList.size()==0){
                continue;
            }
            threadNo+=1;
            final   int finalThreadNo = threadNo;
            // The intersection cast makes the lambda Serializable, which Ignite needs in order to
            // send callables to cluster nodes.
            igniteInserTask.add((IgniteCallable<Map> & Serializable) () -> {
                int no=1;
                List<Map> mapList = new ArrayList<Map>();
                Map logMap = null;
                Object dataSource =null;
                dataSource = DataSourceTool.init().getDataSource(dsmap);
//                        获取缓存
                IgniteCache<String, DBDataPackage> cache = ignite.getOrCreateCache(inKeyValue);
                try {
                        DBDataPackage dataPackageTemp = new DBDataPackage();
                        DBDataPackage dataPack = new DBDataPackage();
                        DBDataPackage dataPackage = new DBDataPackage();
                        List<String> list=new ArrayList<>();
                        for(String cacheKey:perValKeyList){
                            // When isKill is "0", each package is read and left in the cache. "1"
                            // or any other value, including null, removes each package as it is
                            // read, so those keys are gone from the input cache afterwards.
                            if("1".equals(excelInsertSet.getIsKill())){
                                dataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                            }else if("0".equals(excelInsertSet.getIsKill())){
                                dataPackage = cache.get(String.valueOf(cacheKey));
                            }else{
                                dataPackage = cache.getAndRemove(String.valueOf(cacheKey));
                            }
                            // A key with no cached package throws here and falls into the catch.
                            // Because all rows are gathered before any export, nothing from this
                            // input is written in that case.
                            list.addAll(dataPackage.getListDataJson());
                        }
                        dataPackageTemp.setListDataJson(list);
                        List<String> listDb=new ArrayList<>();
                        // Rows are buffered and flushed every 10000. For example, 25000 rows give
                        // chunks 1 and 2 of 10000 rows each here, and the remaining 5000 rows are
                        // written as chunk 3 by the block after the loop.
                        for(int i = 0; i < dataPackageTemp.getListDataJson().size(); i++){
                            listDb.add(dataPackageTemp.getListDataJson().get(i));
                            if (listDb.size()==page) {
                                // The column list comes from the last package read in the
                                // gathering loop, so every chunk is written with that package's
                                // columns.
                                dataPack.setDataColumnList(dataPackage.getDataColumnList());
                                dataPack.setListDataJson(listDb);
                                Map reMap=fileExcelUtil.exportExcel(excelInsertSet,dataPack,pathName,dataSource,finalThreadNo,no);
                                mapList.add(reMap);
                                // A new list is created instead of clearing the old one, because
                                // dataPack still refers to the list that was just exported.
                                listDb=new ArrayList<>();
                                no++;
                            }
                        }
                        if(listDb.size()>0){
                            dataPack.setDataColumnList(dataPackage.getDataColumnList());
                            dataPack.setListDataJson(listDb);
                            Map reMap=fileExcelUtil.exportExcel(excelInsertSet,dataPack,pathName,dataSource,finalThreadNo,no);
                            mapList.add(reMap);
                        }
                } catch (Exception e) {
                    logger.info(workFlowParameter.getPluginName()+"EXCEL导出时创建 工作薄失败",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                    // A null log entry marks this input's export as failed when the logs are merged.
                    mapList.add(null);
                    e.printStackTrace();
                }finally {
                    // The log is merged from whatever chunks succeeded, so a failure midway still
                    // returns a log instead of throwing.
                    logMap = super.mergeMapLog(mapList);

                    // This runs whether or not the export succeeded, so the utility is closed even
                    // after a failure.
                    fileExcelUtil.close(dsmap);
                    //关闭数据库连接
                    if (dataSource != null) {
                        try {
                            dataSource = null;
                            logger.info(workFlowParameter.getPluginName()+"关闭服务器连接",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                        } catch (Exception e1) {
                            logger.error(workFlowParameter.getPluginName()+"关闭服务器连接出错"+e1.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
                        }
                    }
                }
                return logMap;
            });
        }

        // The collection holds one callable per non-empty input. It is empty when no input has
        // cached packages.
        return igniteInserTask;
    }


}
