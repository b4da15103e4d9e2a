/*
 * Copies rows from a source database into a target table for one workflow plugin run. Reads are
 * paged or narrowed by an increment field, each result row becomes a JSON map string, and the
 * strings are grouped into DBDataPackage objects. Writes take a package and insert, update, upsert
 * or cache-sync it through batched prepared statements on the caller's connection, with explicit
 * commits and rollbacks; large-object columns stay out of those statements and are copied
 * afterwards through writeCBlob. Each read or write returns a map whose "log" entry holds row
 * counts and a status of "1" or "0". The errorMemo field is shared between a write loop and the
 * binder it calls, so an instance serves one call at a time.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.common.tool.DataConvert;
import com.weltedex.common.tool.DateUtil;
import com.weltedex.common.utils.IDGenerator;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.MapUtil;
import com.weltedex.plugin.bean.WorkflowErrordataLog;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.utils.RelDBCondition;
import com.weltedex.workflow.workflowui.base.BaseSet;
import com.weltedex.workflow.workflowui.base.UIQueryBuilder;
import com.weltedex.workflow.workflowui.base.UIfieldMap;
import com.weltedex.workflow.workflowui.input.dbselect.DBIncrementSelectSet;
import com.weltedex.workflow.workflowui.output.dbinsert.DBInsertSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.apache.ignite.IgniteCache;

public class DBUtil {
    /**
     * One logger for the class; every message also carries the workflow code, run id and using
     * system taken from workFlowParameter.
     */
    private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DBUtil.class);

    /**
     * Supplies the plugin name and run identifiers for each log line and the request map that the
     * constructor reads; generateIncrementSelectSql writes back into that map.
     */
    private WorkFlowParameter workFlowParameter = null;
    /**
     * Taken from "db_type" in the plugin's data source map when the instance is built; getString
     * reads it only to decide how STRUCT columns are rendered.
     */
    private String dBType = null;
    private String packageDBType = null;
    /**
     * Holds the column failure text for the row being written. The write loops replace it with a
     * fresh buffer before each row, setInsertPreparedStatementValues appends to it when a
     * conversion fails, and the loop passes its text to ErrorDataLogUtil.
     */
    private StringBuffer errorMemo = null;


    public void setPackageDBType(String packageDBType) {
        this.packageDBType = packageDBType;
    }

    /**
     * The request map must hold a "pluginPara" entry whose text parses as a BaseSet with a data
     * source map; a missing entry makes toString() throw a NullPointerException, so no instance
     * can be built without it.
     */
    public DBUtil(WorkFlowParameter workFlowParameter) {
        this.workFlowParameter = workFlowParameter;
        BaseSet baseSet = JSON.parseObject(workFlowParameter.getRequestMap().get("pluginPara").toString(), BaseSet.class);
        Map<String, String> dsmap = baseSet.getDataSourceMap();
        this.dBType = dsmap.get("db_type");
    }

    /**
     * 获取数据库链接
     *
     * @param dsmap
     * @return
     */
    public Connection getConn(Map<String, String> dsmap) {
        // Any failure, including a null connection from DataSourceTool, is logged and swallowed
        // here, so callers receive null rather than an exception and fail later at
        // prepareStatement. Whoever calls this owns the returned connection and must close it.
        Connection conn = null;
        DataSourceTool dataSourceTool = DataSourceTool.init();
        try {
            conn = (Connection) dataSourceTool.getDataSource(dsmap);
            if (conn == null) {
                throw new Exception("数据链接失败");
            }
        } catch (Exception e) {
            logger.error(workFlowParameter.getPluginName() + " 数据链接失败！ ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * 获取数据总条数
     *
     * @param dsmap 数据源
     * @param sql   查询sql
     * @return
     * @throws Exception
     */
    public int getRowTotal(Map<String, String> dsmap, String sql) throws Exception {
        // Same count with no bind parameters, for queries that contain no placeholders.
        return getRowTotal(dsmap, sql, null);
    }

    /**
     * 获取数据总条数
     *
     * @param dsmap
     * @param sql
     * @param params
     * @return
     * @throws Exception
     */
    public int getRowTotal(Map<String, String> dsmap, String sql, List<Object> params) throws Exception {
        // Opens its own connection, runs a count query derived from the given SQL and closes
        // everything before returning. The original select list is dropped and "select count(1)"
        // is put in front of the rest of the text.
        int rowTotal = 0;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        Connection conn = null;
        String countSql = null;
        try {
            conn = getConn(dsmap);
            // This cuts at the first "from" in any letter case, which may fall inside a column
            // name or a subquery.
            countSql = " select count(1) " + sql.substring(sql.toLowerCase().indexOf("from"));
            // Only the select list is replaced, so the placeholders keep their order and params
            // bind at the same positions as in the full query. For example, "select id,name from t
            // where k=?" becomes " select count(1) from t where k=?" with the same single
            // parameter.
            preparedStatement = conn.prepareStatement(countSql);
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    preparedStatement.setObject(i + 1, params.get(i));
                }
            }
            resultSet = preparedStatement.executeQuery();
            // A count query always returns exactly one row, so the result of next() is not checked
            // before the value is read.
            resultSet.next();
            rowTotal = resultSet.getInt(1);
        } catch (Exception e) {
            logger.error(workFlowParameter.getPluginName() + "  统计数据量失败，sql:" + countSql, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            logger.error(workFlowParameter.getPluginName() + "  失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            e.printStackTrace();
            // The failing count SQL and the cause are logged first, then the original exception
            // goes to the caller; the finally block still closes the connection this method
            // opened.
            throw e;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                // Unlike excuteSelectSql, which works on a connection the caller keeps, this
                // method opened the connection itself and so closes it too.
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return rowTotal;
    }


    public Map<String, Object> excuteSelectSql(String pageSQL, int packageSize, Connection conn) throws Exception {
        // Runs the query with no bind parameters.
        return excuteSelectSql(pageSQL, packageSize, conn, null);
    }


    /**
     * 执行查询SQL
     *
     * @param pageSQL     查询sql
     * @param packageSize 分包的大小
     * @param conn        数据库链接
     * @return
     * @throws Exception
     */
    public Map<String, Object> excuteSelectSql(String pageSQL, int packageSize, Connection conn, List<Object> SQLparams) throws Exception {

        // The returned map has "data", the list of packages built from the rows, and "log", the
        // counters. A row whose conversion fails is logged, sent to the error log and left out,
        // while the loop moves on to the next row; only a failure of the query itself ends the
        // method with an exception.
        Map reMap = new HashMap();
        List<DBDataPackage> reList = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        // One JSON string per successfully converted row, in result order; packageByDataList later
        // slices this list into packages.
        List<String> dataList = new ArrayList<String>();


        Map logMap = new HashMap();
        int readNum = 0;
        int inputNum = 0;
        int errorNum = 0;
        int rejectNum = 0;
        // Starts as "1" and drops to "0" as soon as any row or the query itself fails; it never
        // returns to "1" within one call.
        String status = "1";


        try {
            preparedStatement = conn.prepareStatement(pageSQL);
            if (SQLparams != null) {
                for (int i = 0; i < SQLparams.size(); i++) {
                    preparedStatement.setObject(i + 1, SQLparams.get(i));
                }
            }

            resultSet = preparedStatement.executeQuery();
            ResultSetMetaData metaData = resultSet.getMetaData();
            // The column descriptors are built once from the result metadata and attached to every
            // package, so all packages of one query share the same list.
            List<DataColumn> dataColumnList = generatorColumnListBy(metaData);
            int columnCount = metaData.getColumnCount();
            while (resultSet.next()) {
                errorMemo = new StringBuffer();
                // This local buffer gathers conversion messages for the current row, and it is the
                // one whose text the catch block below hands to the error log.
                StringBuffer errorMemo = new StringBuffer();
                try {
                    Map rowMap = new HashMap();
                    for (int i = 1; i <= columnCount; i++) {
                        //获取字段值,根据sql类型转换
                        Object value = resultSet.getObject(i);
                        Object data = null;
                        // Null values are stored as JSON null without conversion. Other values go
                        // through getString, which turns DATE, TIME and TIMESTAMP columns into
                        // epoch-millisecond strings, the format the write-side converters parse
                        // back with Long.parseLong.
                        if (value != null) {
                            try {
                                data = getString(resultSet, metaData, i);
                                rowMap.put(metaData.getColumnLabel(i), data);
                            } catch (Exception convertError) {
                                errorMemo.append("clolum:" + metaData.getColumnLabel(i) + ",数据转换失败");
                                // Rethrowing drops the rest of this row; the catch below counts it
                                // as an error and sends its raw values instead.
                                throw convertError;
                            }
                        } else {
                            rowMap.put(metaData.getColumnLabel(i), null);
                        }
                    }
                    // The row is serialized as a JSON object keyed by column label, plus an
                    // "original_data" entry built from the map as it stands before this key is
                    // added, so a row {id:"1"} is stored with original_data holding just id.
                    rowMap.put("original_data", MapUtil.mapClone(rowMap));
                    dataList.add(JSON.toJSONString(rowMap));
                    inputNum++;
                } catch (Exception x) {
                    // A failed row is read again with getObject so the error log gets the
                    // unconverted values, and "original_data" is set to null to mark that no
                    // converted form exists.
                    errorNum++;
                    status = "0";
                    logger.error("格式转换出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    logger.error("出错原因：" + x.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    x.printStackTrace();
                    WorkflowErrordataLog workflowErrordataLog = new WorkflowErrordataLog();
                    Map rowMap = new HashMap();
                    for (int i = 1; i <= columnCount; i++) {
                        //获取字段原始值
                        Object data = getErrorString(resultSet, i);
                        rowMap.put(metaData.getColumnLabel(i), data);
                    }
                    rowMap.put("original_data", null);
                    ErrorDataLogUtil.initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog, workFlowParameter);
                    workflowErrordataLog.setType("error");
                    workflowErrordataLog.setErrordata(JSON.toJSONString(rowMap));
                    workflowErrordataLog.setErrormemo(errorMemo.toString());
                    ErrorDataLogUtil.sendErrorData(workflowErrordataLog, workFlowParameter.getUseSystem());
                }
                // Counted for every row whatever the outcome, so at the end readNum equals
                // inputNum plus errorNum.
                readNum++;
            }

            // Rows are cut into packages of packageSize; 25 rows with packageSize 10 give three
            // packages of 10, 10 and 5.
            reList = packageByDataList(dataList, dataColumnList, packageSize);
            if (reList != null) {
                logger.info("查询记录数据：" + readNum + ", 分包：" + reList.size() + " 个 。", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        } catch (Exception e) {
            // A failure of the query itself marks the run failed and propagates; the finally block
            // still fills the log map, but the map is not returned to the caller in that case.
            status = "0";
            logger.error("数据查询出错", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            logger.error("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            throw e;
        } finally {
            logMap.put("readNum", readNum);
            logMap.put("inputNum", inputNum);
            logMap.put("errorNum", errorNum);
            logMap.put("rejectNum", rejectNum);
            logMap.put("status", status);
            reMap.put("log", logMap);
            reMap.put("data", reList);
            // Only the statement and result set are closed here; the connection was passed in and
            // stays open for the caller.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                logger.error("关闭preparedStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.info("出错原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                throw e;
            }
        }

        return reMap;

    }


    /**
     * 根据增量基准构建增量SQL
     *
     * @param dsmap                 数据源
     * @param incrementSelectSet
     * @param incrementSQL          构建好的SQL
     * @param parmas
     * @throws Exception
     */


    public void generateIncrementSelectSql(Map<String, String> dsmap, DBIncrementSelectSet incrementSelectSet, StringBuffer incrementSQL, List parmas) throws Exception {
        // The base query is narrowed to rows whose increment field lies between the maximum saved
        // from the last run (exclusive) and the current maximum (inclusive), with the bounds added
        // as bind values to parmas in placeholder order. The new maximum is stored in
        // incrementSelectSet and in the request map, so it becomes the lower bound of the next
        // run.
        String incrementSelectSetSQL = incrementSelectSet.getSql();
        String incrementField = incrementSelectSet.getIncrementField();
        String incrementFieldType = incrementSelectSet.getIncrementFieldType();

        String DBType = dsmap.get("db_type");
        // For the "time" type this is epoch milliseconds and becomes a Timestamp bound; for the
        // "long" type it is bound directly as a number.
        Long lastMaxValue = incrementSelectSet.getIncrementFielValue();

        StringBuffer incrementSQLWhere = new StringBuffer("");
        if ("time".equals(incrementFieldType)) {
            // The maximum is read with the base query's own text from its first "from", so it
            // honours the same filters; "select * from orders where s=1" with field upd gives
            // "select max(upd)  from orders where s=1". An empty result yields a null maximum and
            // no bounds are added.
            Object dbmaxValue = findMaxValue(dsmap, "select max(" + incrementField + ")  " + incrementSelectSetSQL.substring(incrementSelectSetSQL.toLowerCase().indexOf("from")), null, "time");
            if (dbmaxValue != null) {
                incrementSQLWhere.append(incrementField + " <= ? ");
                parmas.add(dbmaxValue);
                // The current maximum is saved as epoch milliseconds, the same form lastMaxValue
                // takes on the next run.
                incrementSelectSet.setIncrementFielValue(((Date) dbmaxValue).getTime());
            }
            // The lower bound is added only when a previous maximum exists and the current one was
            // found, so the first run takes every row up to the current maximum.
            if (lastMaxValue != null && !"".equals(lastMaxValue) && dbmaxValue != null) {
                Timestamp lastMaxValueTime = new Timestamp(lastMaxValue.longValue());
                // The upper bound has already been appended at this point, since dbmaxValue is not
                // null, so the " and " branch joins the two conditions.
                if (!"".equals(incrementSQLWhere)) {
                    incrementSQLWhere.append(" and  " + incrementField + " >  ?  ");
                    parmas.add(lastMaxValueTime);
                } else {
                    incrementSQLWhere.append(incrementField + " >  ?  ");
                    parmas.add(lastMaxValueTime);
                }

            }
        } else if ("long".equals(incrementFieldType)) {
            Object dbmaxValue = findMaxValue(dsmap, "select max(" + incrementField + ")  " + incrementSelectSetSQL.substring(incrementSelectSetSQL.toLowerCase().indexOf("from")), null, "long");
            if (dbmaxValue != null) {
                // For a long field with last maximum 100 and current maximum 250, the condition
                // becomes "id <=  ?   and  id >  ? " with parmas [250, 100], and 250 is saved for
                // the next run.
                incrementSQLWhere.append(incrementField + " <=  ?  ");
                parmas.add(dbmaxValue);
                // The maximum is passed through DataConvertUtil with pattern "0" and parsed back
                // into a long before it is saved.
                incrementSelectSet.setIncrementFielValue(Long.parseLong(DataConvertUtil.stringToNumberFornatString(String.valueOf(dbmaxValue), "0")));
            }
            if (lastMaxValue != null && !"".equals(lastMaxValue) && dbmaxValue != null) {
                if (!"".equals(incrementSQLWhere)) {
                    incrementSQLWhere.append(" and  " + incrementField + " >  ? ");
                    parmas.add(lastMaxValue);
                } else {
                    incrementSQLWhere.append(incrementField + " >  ?  ");
                    parmas.add(lastMaxValue);
                }

            }
        }
        // The whole settings object, with its updated maximum, replaces "pluginPara" in the
        // request map, so later readers of that entry within this request see the new bound.
        workFlowParameter.getRequestMap().put("pluginPara", JSON.toJSONString(incrementSelectSet));
        // The query text is searched in lower case for " where " with surrounding spaces; if
        // found, the increment condition is joined with " and ", otherwise a new " where " clause
        // is started. For "select * from t where a=1" the result is "select * from t where a=1 and
        // id <=  ? ...".
        if (incrementSelectSetSQL.toLowerCase().indexOf(" where ") >= 0) {
            incrementSQL.append(incrementSelectSetSQL).append(" and ").append(incrementSQLWhere.toString());
        } else {
            incrementSQL.append(incrementSelectSetSQL).append(" where ").append(incrementSQLWhere.toString());
        }
    }


    /**
     * 获取数据
     *
     * @param resultSet
     * @param metaData
     * @param columnIndex
     * @return
     * @throws Exception
     */
    public Object getString(ResultSet resultSet, ResultSetMetaData metaData, int columnIndex) throws Exception {
        // Converts one non-null column value to the text form stored in the row JSON, chosen by
        // the JDBC type reported in the metadata.
        Object value = null;

        switch (metaData.getColumnType(columnIndex)) {
            case Types.DATE:
                // Date and time columns become epoch milliseconds as a string, which
                // getObjectBySQLType and setStatementBySqltypeValue parse with Long.parseLong when
                // the row is written.
                value = (resultSet.getDate(columnIndex) == null ? null : String.valueOf(resultSet.getDate(columnIndex).getTime()));
                break;
            case Types.TIME:
                value = (resultSet.getTime(columnIndex) == null ? null : String.valueOf(resultSet.getTime(columnIndex).getTime()));
                break;
            case Types.TIMESTAMP:
                value = (resultSet.getTimestamp(columnIndex) == null ? null : String.valueOf(resultSet.getTimestamp(columnIndex).getTime()));
                break;
            // Only for Oracle is a STRUCT's byte content emitted as a hex string;
            // on other databases the value stays null.
            case Types.STRUCT:
                if (dBType != null && dBType.equals("Oracle")) {
                    byte[] b = resultSet.getBytes(columnIndex);
                    resultSet.getString(columnIndex);
                    value = DataConvert.bytesToHexString(b);
                }
                break;
            default:
                // Every other type, numbers included, is stored as the driver's string form of the
                // value.
                value = resultSet.getString(columnIndex);
                break;
        }
        return value;
    }

    /**
     * Returns the value as the driver gives it, with no type conversion, so rows whose conversion
     * failed can still be logged.
     */
    public Object getErrorString(ResultSet resultSet, int i) throws Exception {
        return resultSet.getObject(i);
    }


    /**
     * 生成字段类型集合与字段类型无关
     *
     * @param metaData
     * @return
     * @throws Exception
     */
    public List<DataColumn> generatorColumnListBy(ResultSetMetaData metaData) throws Exception {
        // One DataColumn per result column, in column order, carrying the name, the label, the
        // java.sql.Types code and the database type name; null metadata gives an empty list. The
        // label is the key used in the row maps and the one setUpdatePreparedStatementValues
        // matches mapping source names against.
        List<DataColumn> dataColumnList = new ArrayList<DataColumn>();
        if (metaData != null) {
            int columnCount = metaData.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                DataColumn dataColumn = new DataColumn();
                dataColumn.setFieldName(metaData.getColumnName(i));
                dataColumn.setFieldlableName(metaData.getColumnLabel(i));
                dataColumn.setFieldType(metaData.getColumnType(i));
                dataColumn.setFieldTypeName(metaData.getColumnTypeName(i));
                dataColumnList.add(dataColumn);
            }
        }
        return dataColumnList;
    }


    /**
     * 根据主sql,获取分页sql 集合
     *
     * @param DBType      数据库类型
     * @param pageSize
     * @param primarySQL
     * @param rowTotal
     * @return
     */
    public List<String> generatorPageSQLList(String DBType, int pageSize, String primarySQL, int rowTotal) {
        // Produces one paged statement per page that Page computes from pageSize and rowTotal.
        // Page numbers run from 1, and each page's start and end row numbers come from Page before
        // getPageSql wraps the query for the given database type.
        List<String> pageSQLList = new ArrayList<String>();
        Page page = new Page(pageSize, rowTotal);
        int totalPageNum = page.getTotalPageNum();
        for (int i = 0; i < totalPageNum; i++) {
            // Both page-number setters receive the same 1-based page number before the start and
            // end rows are read.
            page.setPageNum(i + 1);
            page.setPageNumber(i + 1);
            int startRowNum = page.getStartRowNum();
            int endRowNum = page.getEndRowNum();
            String pageSQL = getPageSql(DBType, primarySQL, startRowNum, endRowNum, pageSize);
            pageSQLList.add(pageSQL);
        }
        return pageSQLList;
    }

    /**
     * 根据total sql获取分页sql
     *
     * @param list        pageSQL
     * @param pageSize
     * @param packageSize
     * @return
     */
    public List generatorTotalSqlList(List list, int pageSize, int packageSize) {
        // Groups page SQL strings into JSON array strings. Each page adds pageSize to a running
        // total, and a group closes whenever that total is a multiple of packageSize; with
        // pageSize 10 and packageSize 30, seven pages give groups of 3, 3 and 1 pages.
        List resultList = new ArrayList();
        List targetList = new ArrayList();
        int current = 0;
        for (int i = 0; i < list.size(); i++) {
            targetList.add(list.get(i));
            current += pageSize;
            // When packageSize is not a multiple of pageSize, groups close only at common
            // multiples; pageSize 10 with packageSize 25 closes a group every 5 pages.
            if (current % packageSize == 0) {
                resultList.add(JSONArray.fromObject(targetList).toString());
                targetList = new ArrayList();
            }
        }
        // Pages left after the last full group form a final, smaller group, so no page is dropped.
        if (targetList != null && targetList.size() > 0) {
            resultList.add(JSONArray.fromObject(targetList).toString());
        }
        return resultList;
    }


    /**
     * 封装成内部数据对象
     *
     * @param packageList
     * @param dataColumnList
     * @param packageSize
     * @return
     */

    public List<DBDataPackage> packageByDataList(List<String> packageList, List<DataColumn> dataColumnList, int packageSize) {
        // Slices row JSON strings into packages of packageSize, all pointing at the same column
        // list. Full packages report packageSize, and the trailing partial one reports its real
        // row count. Null or empty input gives an empty list, and a packageSize of 0 with rows
        // present throws ArithmeticException from the modulo.
        List<DBDataPackage> reList = new ArrayList<>();
        List<String> perPackageList = new ArrayList();
        int count = 0;
        if (packageList != null && packageList.size() > 0) {
            for (String data : packageList) {
                perPackageList.add(data);
                count += 1;
                if (count % packageSize == 0) {
                    DBDataPackage dataPackage = new DBDataPackage();
                    dataPackage.setDataColumnList(dataColumnList);
                    dataPackage.setListDataJson(perPackageList);
                    dataPackage.setPackageSize(packageSize);
                    reList.add(dataPackage);
                    count = 0;
                    perPackageList = new ArrayList();
                }
            }
            if (perPackageList != null && perPackageList.size() > 0) {
                DBDataPackage dataPackage = new DBDataPackage();
                dataPackage.setDataColumnList(dataColumnList);
                dataPackage.setListDataJson(perPackageList);
                // The last package records how many rows it actually holds, which may be fewer
                // than the requested size; 25 rows with size 10 end with a package of 5.
                dataPackage.setPackageSize(count);
                reList.add(dataPackage);
            }
        }
        return reList;
    }

    /**
     * Wraps primarySQL to return one page, keyed by the exact strings "MySQL", "Oracle", "DB2" and
     * "sqlserver"; any other value yields an empty string. Oracle and SQL Server split the text at
     * the first "select" and "from" to reach the select list.
     */
    private String getPageSql(String DBType, String primarySQL, int startRowNum, int endRowNum, int pageSize) {
        StringBuffer sql = new StringBuffer();
        if ("MySQL".equals(DBType)) {

            sql.append(primarySQL);
            // MySQL uses "limit offset,count"; startRowNum 20 and pageSize 10 give "... limit
            // 20,10 ".
            sql.append("  limit  ");
            sql.append(startRowNum);
            sql.append(",");
            sql.append(pageSize + " ");
        } else if ("Oracle".equals(DBType)) {
            String selectField = primarySQL.substring((primarySQL.toLowerCase().indexOf("select") + 6), primarySQL.toLowerCase().indexOf("from"));
            String fromAndAfter = primarySQL.substring(primarySQL.toLowerCase().indexOf("from"));
            // Oracle numbers rows with rownum under the alias iswaprn, keeps rownum up to
            // endRowNum inside and iswaprn above startRowNum outside; "select a,b from t" with 20
            // and 30 becomes "select *  from (select  a,b ,rownum iswaprn from t  where rownum<=30
            // )  where iswaprn>20".
            sql.append("select *  from (select ").append(selectField).append(",rownum iswaprn ").append(fromAndAfter);
            if (fromAndAfter.toLowerCase().indexOf(" where ") >= 0) {
                sql.append(" and rownum<=");
            } else {
                sql.append("  where rownum<=");
            }
            sql.append(endRowNum);
            sql.append(" )  where iswaprn>");
            sql.append(startRowNum);
        } else if ("DB2".equals(DBType)) {
            // DB2 numbers the rows of the whole query with ROW_NUMBER() and keeps numbers in the
            // range (startRowNum, endRowNum].
            sql.append(" select * from (select ROW_NUMBER() OVER() AS ROWNUM ,a.*  from ( ");
            sql.append(primarySQL);
            sql.append(" ) as a)  as r where r.ROWNUM<=");
            sql.append(endRowNum);
            sql.append(" and r.ROWNUM>");
            sql.append(startRowNum);
        } else if ("sqlserver".equals(DBType)) {
            StringBuffer selectWhere = new StringBuffer();
            String selectField = primarySQL.substring((primarySQL.toLowerCase().indexOf("select") + 6), primarySQL.toLowerCase().indexOf("from"));
            String fromAndAfter = primarySQL.substring(primarySQL.toLowerCase().indexOf("from"));
            sql.append(" select * ");
            sql.append("from ( ");
            sql.append(" select row_number() over(order by  tempcolumn)temprownumber,* ");
            sql.append(" from ( ");
            // SQL Server takes the first startRowNum + pageSize rows, adds a constant column so
            // row_number() has something to order by, and keeps numbers above startRowNum; start
            // 20 and size 10 take the top 30 and keep rows 21 to 30.
            sql.append(" select top " + (startRowNum + pageSize) + "  tempcolumn=0," + selectField + " ").append(fromAndAfter);
            sql.append(" )aathree ");
            sql.append(" )aafour where temprownumber>" + startRowNum + " ");

        } else {
            sql.append("");
        }
        return sql.toString();
    }


    /**
     * 执行插入、更新、更新有就更新没有就插入 通过jdbc
     *
     * @param conn       链接
     * @param dBInsertSet      dataUpdateSet
     * @param dbDataPackage dbDataPackage
     * @return
     */
    public Map excuteUpinsertAdapter(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage) throws Exception {
        // Dispatches on the exact action strings "insert", "update" and "upinsert"; any other
        // value returns null, and a null action type throws a NullPointerException from equals.
        String actionType = dBInsertSet.getActionType();
        if (actionType.equals("insert")) {
            logger.info(workFlowParameter.getPluginName() + "  执行插入操作 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            return excuteInsert(conn, dBInsertSet, dbDataPackage);
        } else if (actionType.equals("update")) {
            logger.info(workFlowParameter.getPluginName() + "  执行更新操作 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            return excuteUpdate(conn, dBInsertSet, dbDataPackage);
        } else if (actionType.equals("upinsert")) {
            logger.info(workFlowParameter.getPluginName() + "  执行有就更新，没有就插入操作 ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            return excuteUpsert(conn, dBInsertSet, dbDataPackage);
        }
        return null;
    }

    /**
     * 执行更新
     *
     * @param conn
     * @param dBInsertSet
     * @param dbDataPackage
     * @return
     */
    public Map<String, Object> excuteUpdate(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage) {
        // Updates every row of the package with one batched statement and one commit. Large-object
        // columns are written first by updateForBigField; the regular statement runs only when at
        // least one mapping targets a non-large type. Every exception is caught here, so callers
        // learn about failure only through the status and counters in the "log" map.
        Map reMap = new HashMap();
        PreparedStatement pstmt = null;

        Map logMap = new HashMap();
        int readNum = 0;
        int outputNum = 0;
        int errorNum = 0;
        int rejectNum = 0;
        String status = "1";
        try {
            String tableName = dBInsertSet.getTableName();
            List<UIfieldMap> fieldMapList = dBInsertSet.getFieldMapList();

            List<DataColumn> dataColumnList = dbDataPackage.getDataColumnList();
            List<UIQueryBuilder> queryBuilderList = dBInsertSet.getQueryBuilderList();
            // A package with no row list leaves all counters at zero and the status at "1".
            if (dbDataPackage.getListDataJson() != null) {
                readNum = dbDataPackage.getListDataJson().size();
                if (dbDataPackage.getDbDataPackageEx() != null) {
                    // The large-object pass runs before the batch and on the same connection; if
                    // it throws, the catch below rolls back and counts the whole package as
                    // failed.
                    updateForBigField(conn, dBInsertSet, dbDataPackage, dbDataPackage.getListDataJson());
                }
                // Set when any mapping's destination type is one isCommonField accepts; a mapping
                // list made only of large objects leaves it false, and then nothing beyond the
                // large-object pass is executed.
                boolean isContainCommonField = false;
                for (UIfieldMap uIfieldMap : fieldMapList) {
                    if (isCommonField(uIfieldMap.getDestType())) {
                        isContainCommonField = true;
                    }
                }
                String updateSQL = generateUpdateSQL(tableName, fieldMapList, queryBuilderList);
                pstmt = conn.prepareStatement(updateSQL);
                if (isContainCommonField) {
                    Map<String, Object> dataMap = null;
                    for (String jsonRowMapStr : dbDataPackage.getListDataJson()) {
                        // The memo is cleared for each row; the update binder logs its failures
                        // but does not append to the memo, so the error entry gets the exception
                        // alongside the memo text.
                        errorMemo = new StringBuffer();
                        dataMap = JSON.parseObject(jsonRowMapStr, Map.class);
                        try {
                            setUpdatePreparedStatementValues(pstmt, fieldMapList, queryBuilderList, dataColumnList, dataMap);
                            // A row joins the batch only after all its values are bound, so a row
                            // that fails conversion is counted as an error and left out.
                            pstmt.addBatch();
                            outputNum++;
                        } catch (Exception convertError) {
                            convertError.printStackTrace();
                            errorNum++;
                            status = "0";
                            ErrorDataLogUtil.sendErrorData(workFlowParameter, dataMap, "error", errorMemo.toString(), convertError, workFlowParameter.getUseSystem());
                        }
                    }
                    // The whole package goes to the database in one batch with one commit; an
                    // error from the batch or commit reaches the catch below.
                    pstmt.executeBatch();
                    conn.commit();
                    logger.info(workFlowParameter.getPluginName() + "  成功执行更新sql: " + outputNum + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // A package-level failure overrides the per-row counts: every row read is reported
                // as an error and none as written.
                errorNum = readNum;
                outputNum = 0;
                status = "0";
                conn.rollback();
                logger.info(workFlowParameter.getPluginName() + "  更新失败: " + readNum + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, dbDataPackage, "error", e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(workFlowParameter.getPluginName() + "  回滚失败: " + readNum + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
        } finally {
            logMap.put("readNum", readNum);
            // Write methods report written rows under "outPutDataNum", while excuteSelectSql
            // reports converted rows under "inputNum".
            logMap.put("outPutDataNum", outputNum);
            logMap.put("errorNum", errorNum);
            logMap.put("rejectNum", rejectNum);
            logMap.put("status", status);
            reMap.put("log", logMap);
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e.printStackTrace();
            }
        }
        return reMap;
    }


    /**
     * 生成 更新sql
     *
     * @param tableName
     * @param uIfieldMapList
     * @param queryBuilderList
     * @return
     */

    public String generateUpdateSQL(String tableName, List<UIfieldMap> uIfieldMapList, List<UIQueryBuilder> queryBuilderList) {
        // Builds "update table set a=?,c=? where ..." from the non-large mappings in list order,
        // so its placeholders line up with setUpdatePreparedStatementValues. Mappings a (VARCHAR),
        // b (CLOB) and c (INTEGER) with one builder on id with condition "null" give "update t set
        // a=?,c=?  where  id  is null ...".
        StringBuffer updateSQL = new StringBuffer("update ").append(tableName).append(" set ");
        if (uIfieldMapList != null) {
            for (UIfieldMap uIfieldMap : uIfieldMapList) {
                //过滤大字段
                if (isBigField(uIfieldMap.getDestType())) {
                    continue;
                }
                updateSQL.append(uIfieldMap.getDestName()).append("=").append("?,");
            }
            // Removes the trailing comma left after the last "col=?," pair.
            updateSQL.deleteCharAt(updateSQL.toString().length() - 1);
        }

        updateSQL.append(" ");
        if (queryBuilderList != null && queryBuilderList.size() >= 0) {
            updateSQL.append(" where ");
            for (UIQueryBuilder uiQueryBuilder : queryBuilderList) {
                updateSQL.append((uiQueryBuilder.getFirstBracket() == null) ? "" : uiQueryBuilder.getFirstBracket())
                        .append(" ")
                        .append(uiQueryBuilder.getFieldName())
                        .append(" ");
                // The "null" and "notnull" conditions produce no placeholder;
                // setUpdatePreparedStatementValues and upsertPacageAnalysis skip the same builders
                // when binding, which keeps the counts equal.
                if (uiQueryBuilder.getCondition().equals("null")) {
                    updateSQL.append(" is null ");
                } else if (uiQueryBuilder.getCondition().equals("notnull")) {
                    updateSQL.append(" is not null ");
                } else {
                    // Any other condition code is turned into an SQL operator by RelDBCondition
                    // and followed by a single placeholder.
                    updateSQL.append(RelDBCondition.getName(uiQueryBuilder.getCondition()))
                            .append(" ")
                            .append("?")
                            .append(" ");
                }
                // The closing bracket and the and/or joiner come after each condition, so the last
                // builder should carry no joiner for the clause to end cleanly.
                updateSQL.append((uiQueryBuilder.getSencondBracket() == null) ? "" : uiQueryBuilder.getSencondBracket())
                        .append(" ")
                        .append((uiQueryBuilder.getAndOr() == null) ? "" : uiQueryBuilder.getAndOr())
                        .append(" ");
            }
        }
        return updateSQL.toString();
    }

    /**
     * 设置参数值
     *
     * @param pstmt
     * @param uIfieldMapList
     * @param queryBuilderList
     * @param dataColumnList
     * @param dataMap
     * @return
     * @throws Exception
     */
    public int setUpdatePreparedStatementValues(PreparedStatement pstmt, List<UIfieldMap> uIfieldMapList, List<UIQueryBuilder> queryBuilderList, List<DataColumn> dataColumnList, Map<String, Object> dataMap) throws Exception {
        // Binds the set values first, in mapping order with large objects skipped, then the where
        // values in builder order, and returns the next free parameter index. With two set values
        // and one where value it returns 4; DBSync uses the return value to bind its key after the
        // set values.
        int setfieldCount = 1;
        if (uIfieldMapList != null && dataColumnList != null) {
            for (UIfieldMap uIfieldMap : uIfieldMapList) {
                //过滤大字段
                if (isBigField(uIfieldMap.getDestType())) {
                    continue;
                }
                for (DataColumn dataColumn : dataColumnList) {
                    // A mapping binds only when its source name equals a column label; a mapping
                    // with no matching column binds nothing and does not advance the index, so
                    // every non-large mapping needs a matching column or later values land on the
                    // wrong placeholders.
                    if (uIfieldMap.getSourceName().equals(dataColumn.getFieldlableName())) {
                        Object data = dataMap.get(dataColumn.getFieldlableName());
                        try {
                            // Values are turned into strings before binding, for example Integer 5
                            // into "5", and setStatementBySqltypeValue converts them back by
                            // destination type; null stays null.
                            setStatementBySqltypeValue(uIfieldMap.getDestType(), uIfieldMap.getFormateCode(), (data == null) ? null : String.valueOf(data), pstmt, setfieldCount);
                            setfieldCount++;
                            break;
                        } catch (Exception e) {
                            logger.error(workFlowParameter.getPluginName() + " 数据转换失败：" + JSON.toJSONString(dataMap), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            logger.error(workFlowParameter.getPluginName() + " 失败原因：" + dataColumn.getFieldlableName() + ":" + String.valueOf(data) + "   " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            throw e;
                        }
                    }
                }
            }
        }

        if (queryBuilderList != null) {
            for (UIQueryBuilder uiQueryBuilder : queryBuilderList) {
                String value = uiQueryBuilder.getValue();
                try {
                    // Builders with null checks have no placeholder in the generated SQL, so they
                    // are skipped without using an index.
                    if (!uiQueryBuilder.getCondition().equals("null") && !uiQueryBuilder.getCondition().equals("notnull")) {//null条件下忽略
                        // A constant builder's value is bound as literal text, while any other
                        // builder's value names the row key whose data is bound.
                        if (uiQueryBuilder.getIsConstant()) {
                            setStatementBySqltypeValue(uiQueryBuilder.getFieldType(), null, value, pstmt, setfieldCount);
                        } else {
                            setStatementBySqltypeValue(uiQueryBuilder.getFieldType(), null, (dataMap.get(value) == null ? null : String.valueOf(dataMap.get(value))), pstmt, setfieldCount);
                        }
                        setfieldCount++;
                    }
                } catch (Exception e) {
                    logger.error(workFlowParameter.getPluginName() + " 设置条件失败：" + JSON.toJSONString(uiQueryBuilder), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    logger.error(workFlowParameter.getPluginName() + " 失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    throw e;
                }

            }
        }
        // The returned index is one past the last parameter bound.
        return setfieldCount;
    }


    /**
     * 执行插入
     *
     * @param conn
     * @param dBInsertSet
     * @param dbDataPackage
     * @return
     */

    public Map<String, Object> excuteInsert(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage) throws Exception {

        // Inserts the package with one batch and one commit, then copies large-object columns row
        // by row for rows whose destination key is known. Rows that fail conversion are logged and
        // skipped; a batch or commit failure rolls back and marks every row failed. Exceptions are
        // caught here even though the method declares them.
        Map reMap = new HashMap();
        PreparedStatement pstmt = null;

        Map logMap = new HashMap();
        int readNum = 0;
        int outputNum = 0;
        int errorNum = 0;
        int rejectNum = 0;
        String status = "1";


        try {
            String destTableName = dBInsertSet.getTableName();
            List<UIfieldMap> fieldMapList = dBInsertSet.getFieldMapList();
            if (dbDataPackage.getListDataJson() != null) {
                readNum = dbDataPackage.getListDataJson().size();
                List<Map<String, Object>> insertDataDestMaps = new ArrayList<>();
                String insertSQL = generateInsertSQL(destTableName, fieldMapList, dBInsertSet.getPkInfo());
                pstmt = conn.prepareStatement(insertSQL);
                Map<String, Object> dataMap = null;
                Object id = null;
                for (String jsonRowMapStr : dbDataPackage.getListDataJson()) {
                    dataMap = JSON.parseObject(jsonRowMapStr, Map.class);
                    // The key is cleared for each row so a failed row never inherits the previous
                    // row's key.
                    id = null;
                    try {
                        errorMemo = new StringBuffer();
                        // The binder adds the row to the batch itself, so a row that fails during
                        // conversion never reaches the batch.
                        id = setInsertPreparedStatementValues(conn, pstmt, dBInsertSet.getFieldMapList(), dBInsertSet.getPkInfo(), dataMap);
                        //插入成功 条数加 1
                        outputNum++;
                    } catch (Exception convertError) {
                        convertError.printStackTrace();
                        errorNum++;
                        status = "0";
                        id = null;
                        ErrorDataLogUtil.sendErrorData(workFlowParameter, dataMap, "error", errorMemo.toString(), convertError, workFlowParameter.getUseSystem());
                    }
                    // Only rows with a known destination key are kept for the large-object pass,
                    // because that pass finds each target row through "pk = destId"; rows without
                    // one get no large-object content.
                    if (id != null) {
                        dataMap.put("destId", id);
                        insertDataDestMaps.add(dataMap);
                    }

                }
                pstmt.executeBatch();
                conn.commit();
                logger.info(workFlowParameter.getPluginName() + "  数据插入成功: " + outputNum + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());

                // Large objects are written after the commit, so a failure there cannot undo the
                // inserted rows; inserForBigField logs such failures itself and does not throw.
                if (dbDataPackage.getDbDataPackageEx() != null && insertDataDestMaps != null && insertDataDestMaps.size() > 0) {
                    inserForBigField(conn, dBInsertSet, dbDataPackage, insertDataDestMaps);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // A package-level failure overrides the per-row counts: every row read is reported
                // as an error and none as written.
                errorNum = readNum;
                outputNum = 0;
                status = "0";
                conn.rollback();
                logger.info(workFlowParameter.getPluginName() + "  插入失败: " + readNum + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, dbDataPackage, "error", e, workFlowParameter.getUseSystem());
            } catch (Exception e1) {
                logger.error(workFlowParameter.getPluginName() + "  回滚失败: " + readNum + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e1.printStackTrace();
            }
        } finally {
            logMap.put("readNum", readNum);
            logMap.put("outPutDataNum", outputNum);
            logMap.put("errorNum", errorNum);
            logMap.put("rejectNum", rejectNum);
            logMap.put("status", status);
            reMap.put("log", logMap);
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e.printStackTrace();
            }
        }

        return reMap;
    }


    /**
     * 生成插入sql
     *
     * @param tableName
     * @param uIfieldMapList
     * @return
     */
    public String generateInsertSQL(String tableName, List<UIfieldMap> uIfieldMapList, UIfieldMap pkInfo) throws Exception {
        // Builds "insert into table(cols) values(?,...)" with large-object columns left out and a
        // uuid key column first. Mappings a, b (BLOB) and c with a uuid key "id" give "insert into
        // t(id,a,c) values(?,?,?)".
        StringBuffer insertSQL = new StringBuffer("insert into ").append(tableName).append("(");
        int updateFieldCount = 0;
        StringBuffer insertSQLPara = new StringBuffer();
        if (uIfieldMapList != null) {
            // The combined test holds exactly when the key method is "uuid"; other key methods add
            // no extra column, and the key is then expected among the ordinary mappings.
            if (pkInfo != null && pkInfo.getPkMethod() != null && !"".equals(pkInfo.getPkMethod()) && !"autoincrement".equals(pkInfo.getPkMethod()) && "uuid".equals(pkInfo.getPkMethod())) {
                insertSQL.append(pkInfo.getDestName()).append(",");
                insertSQLPara.append("?,");
            }
            for (UIfieldMap uIfieldMap : uIfieldMapList) {
                //过滤大字段
                if (isBigField(uIfieldMap.getDestType())) {
                    continue;
                }
                insertSQL.append(uIfieldMap.getDestName()).append(",");
                insertSQLPara.append("?,");
            }
            insertSQL.deleteCharAt(insertSQL.toString().length() - 1).append(")").append(" values(").append(insertSQLPara.deleteCharAt(insertSQLPara.toString().length() - 1)).append(")");
        }
        return insertSQL.toString();
    }

    /**
     * 设置插入参数
     *
     * @param connection
     * @param pstmt
     * @param uIfieldMapList
     * @param pkUIfieldMap
     * @param dataMap
     * @return 目标主键
     * @throws Exception
     */
    public Object setInsertPreparedStatementValues(Connection connection, PreparedStatement pstmt, List<UIfieldMap> uIfieldMapList, UIfieldMap pkUIfieldMap, Map<String, Object> dataMap) throws Exception {
        // Binds one row in the column order of generateInsertSQL, adds it to the batch and returns
        // its destination key. A uuid key comes from IDGenerator and takes parameter 1; otherwise
        // the key is the converted value of the mapping whose destination name matches a key
        // flagged with pkFlag, and null when there is none.
        Object id = null;
        int setfieldCount = 1;//设置insert 参数的 游标
        if (uIfieldMapList != null) {
            if (pkUIfieldMap != null && pkUIfieldMap.getPkMethod() != null && !"".equals(pkUIfieldMap.getPkMethod()) && !"autoincrement".equals(pkUIfieldMap.getPkMethod()) && "uuid".equals(pkUIfieldMap.getPkMethod())) {
                id = IDGenerator.getID();
                pstmt.setObject(setfieldCount, id);
                setfieldCount++;
            }
            for (UIfieldMap uIfieldMap : uIfieldMapList) {
                //过滤大字段
                if (isBigField(uIfieldMap.getDestType())) {
                    continue;
                }
                Object dataObject = null;
                // Values are looked up in the row map directly by source name, unlike the update
                // binder, which matches through the column list.
                Object data = dataMap.get(uIfieldMap.getSourceName());
                try {
                    // getObjectBySQLType converts by destination type; a TIMESTAMP destination
                    // turns the stored millisecond string into a Timestamp.
                    dataObject = getObjectBySQLType(uIfieldMap.getDestType(), uIfieldMap.getFormateCode(), data, connection);
                    pstmt.setObject(setfieldCount, dataObject);
                    if (pkUIfieldMap != null && pkUIfieldMap.getPkFlag() && pkUIfieldMap.getDestName().equals(uIfieldMap.getDestName())) {
                        id = dataObject;
                    }
                    setfieldCount++;
                } catch (Exception e) {
                    logger.error(workFlowParameter.getPluginName() + " 数据转换失败：" + JSON.toJSONString(dataMap), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    logger.error(workFlowParameter.getPluginName() + " 失败原因：" + uIfieldMap.getSourceName() + ":" + String.valueOf(data) + "   " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    // The failing column is appended to the shared memo, which the calling loop
                    // cleared for this row and sends to the error log after catching the rethrown
                    // exception.
                    errorMemo.append("clolum:" + uIfieldMap.getDestName() + ",数据转换失败");
                    throw e;
                }
            }
        }

        // The row is added to the batch here, so callers must not call addBatch again for it.
        pstmt.addBatch();

        return id;
    }


    /**
     * jdbc 方式 执行更新（有就更新，没有就添加）
     *
     * @param conn
     * @param dBInsertSet
     * @param dbDataPackage
     * @return
     * @throws Exception
     */
    public Map excuteUpsert(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage) throws Exception {
        // Sorts the package rows into new and existing ones with a count query per row, then
        // inserts the new ones and updates the existing ones, each phase with its own batch,
        // commit and rollback. A failed insert phase does not stop the update phase. Written rows
        // are insertRow plus updateRow, computed in the finally block after any failures have
        // reset them.
        Map reMap = new HashMap();

        String tableName = dBInsertSet.getTableName();
        List<UIfieldMap> uIfieldMapList = dBInsertSet.getFieldMapList();
        List<DataColumn> dataColumnList = dbDataPackage.getDataColumnList();
        List<UIQueryBuilder> queryBuilderList = dBInsertSet.getQueryBuilderList();

        PreparedStatement insertPstmt = null;
        PreparedStatement updatePstmt = null;

        Map logMap = new HashMap();
        int readNum = 0;
        int outputNum = 0;
        int errorNum = 0;
        int rejectNum = 0;
        String status = "1";

        String inserSQL = "";
        int insertRow = 0;
        int updateRow = 0;

        try {
            if (dbDataPackage != null) {
                // A null or empty row list leaves every counter at zero and the status at "1".
                if (dbDataPackage.getListDataJson() != null && dbDataPackage.getListDataJson().size() > 0) {
                    readNum = dbDataPackage.getListDataJson().size();
                    List<String> insertDatas = null;
                    List<String> updateDatas = null;
                    try {
                        // A classification failure sends the whole package to the error log and
                        // leaves both lists null, so nothing is written and every row is an error.
                        Map<String, List<String>> dataMap = upsertPacageAnalysis(conn, tableName, queryBuilderList, dbDataPackage);
                        insertDatas = dataMap.get("insert");
                        updateDatas = dataMap.get("update");
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorNum = readNum;
                        status = "0";
                        ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, dbDataPackage.getListDataJson(), "error", e, workFlowParameter.getUseSystem());
                    }
                    //insert
                    if (insertDatas != null && insertDatas.size() > 0) {
                        try {
                            //获取插入sql
                            inserSQL = generateInsertSQL(tableName, uIfieldMapList, dBInsertSet.getPkInfo());

                            insertPstmt = conn.prepareStatement(inserSQL);

                            List<Map<String, Object>> insertDataDestMaps = new ArrayList<>();

                            Map<String, Object> insertData = null;

                            Object id = null;
                            for (String insertDataStr : insertDatas) {
                                insertData = JSON.parseObject(insertDataStr, Map.class);
                                errorMemo = new StringBuffer();
                                try {
                                    id = setInsertPreparedStatementValues(conn, insertPstmt, dBInsertSet.getFieldMapList(), dBInsertSet.getPkInfo(), insertData);
                                    //insert 成功条数加 1
                                    if (id != null) {
                                        insertData.put("destId", id);
                                        insertDataDestMaps.add(insertData);
                                    }

                                    insertRow++;
                                } catch (Exception convertError) {
                                    convertError.printStackTrace();
                                    errorNum++;
                                    status = "0";
                                    ErrorDataLogUtil.sendErrorData(workFlowParameter, insertData, "error", errorMemo.toString(), convertError, workFlowParameter.getUseSystem());
                                }
                            }
                            insertPstmt.executeBatch();
                            conn.commit();
                            logger.info(workFlowParameter.getPluginName() + " 成功插入数据：" + insertRow + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                            // Large objects for inserted rows are written after the insert commit,
                            // so their failures leave the inserted rows in place.
                            if (dbDataPackage.getDbDataPackageEx() != null && insertDataDestMaps != null && insertDataDestMaps.size() > 0) {
                                inserForBigField(conn, dBInsertSet, dbDataPackage, insertDataDestMaps);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {

                                // An insert-phase failure sets the error count to the number of
                                // insert rows, replacing the per-row errors counted so far; the
                                // update phase below adds its own failures to that total.
                                errorNum = insertDatas.size();
                                insertRow = 0;
                                status = "0";
                                conn.rollback();
                                logger.info(workFlowParameter.getPluginName() + "  插入失败: " + insertDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, insertDatas, "error", e, workFlowParameter.getUseSystem());
                            } catch (Exception e1) {
                                logger.error(workFlowParameter.getPluginName() + "  回滚失败: " + insertDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e1.printStackTrace();
                            }
                        }

                    }

                    //更新
                    if (updateDatas != null && updateDatas.size() > 0) {

                        // Update phase: the statement and binding are the same as in excuteUpdate,
                        // applied to the rows whose count was above zero.
                        try {
                            if (dbDataPackage.getDbDataPackageEx() != null) {
                                // The large-object pass receives every row of the package, the
                                // rows just inserted included, and runs before the update batch.
                                updateForBigField(conn, dBInsertSet, dbDataPackage, dbDataPackage.getListDataJson());
                            }
                            String updateSQL = generateUpdateSQL(tableName, uIfieldMapList, queryBuilderList);
                            updatePstmt = conn.prepareStatement(updateSQL);


                            Map<String, Object> updateData = null;
                            for (String updateDataStr : updateDatas) {
                                errorMemo = new StringBuffer();
                                updateData = JSON.parseObject(updateDataStr, Map.class);
                                try {
                                    setUpdatePreparedStatementValues(updatePstmt, uIfieldMapList, queryBuilderList, dataColumnList, updateData);
                                    updatePstmt.addBatch();
                                    updateRow++;
                                } catch (Exception convertError) {
                                    convertError.printStackTrace();
                                    errorNum++;
                                    status = "0";
                                    ErrorDataLogUtil.sendErrorData(workFlowParameter, updateData, "error", errorMemo.toString(), convertError, workFlowParameter.getUseSystem());

                                }
                            }
                            updatePstmt.executeBatch();
                            conn.commit();
                            logger.info(workFlowParameter.getPluginName() + " 成功执行更新sql：" + updateRow + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                // An update-phase failure adds all update rows to the errors and
                                // resets updateRow, so written rows fall to whatever the insert
                                // phase achieved.
                                errorNum = errorNum + updateDatas.size();
                                updateRow = 0;
                                status = "0";
                                conn.rollback();
                                logger.info(workFlowParameter.getPluginName() + "  更新失败: " + updateDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info(workFlowParameter.getPluginName() + "  更新原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, updateDatas, "error", e, workFlowParameter.getUseSystem());
                            } catch (Exception e1) {
                                logger.error(workFlowParameter.getPluginName() + "  回滚失败: " + updateDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            status = "0";
            e.printStackTrace();
            try {
                status = "0";
                logger.error(workFlowParameter.getPluginName() + "  数据操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                conn.rollback();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } finally {
            // Written rows are summed here so a phase that failed, and set its counter to zero,
            // contributes nothing.
            outputNum = insertRow + updateRow;
            logMap.put("readNum", readNum);
            logMap.put("outPutDataNum", outputNum);
            logMap.put("errorNum", errorNum);
            logMap.put("rejectNum", rejectNum);
            logMap.put("status", status);
            reMap.put("log", logMap);

            try {
                if (insertPstmt != null) {
                    insertPstmt.close();
                }
                if (updatePstmt != null) {
                    updatePstmt.close();
                }
            } catch (Exception e) {
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        }

        return reMap;
    }


    /**
     * 这种具体的数据中查询 更新和插入的数据 ，执行封装
     *
     * @param conn
     * @param tableName
     * @param queryBuilderList 更新条件
     * @param dbDataPackage    数据包
     * @return
     * @throws Exception
     */
    public Map<String, List<String>> upsertPacageAnalysis(Connection conn, String tableName, List<UIQueryBuilder> queryBuilderList, DBDataPackage dbDataPackage) throws Exception {
        // Decides for each row whether a matching target row exists, by running "select count(1)
        // ... where" with the same conditions as generateUpdateSQL. A count above zero puts the
        // original JSON string in the "update" list, otherwise in the "insert" list, so row order
        // is kept within each list.
        Map reMap = new HashMap();
        List<String> insertData = new ArrayList<>();
        List<String> updateData = new ArrayList<>();

        StringBuffer selectSQL = new StringBuffer(" select count(1) as  countnum  from ").append(tableName);
        if (queryBuilderList != null && queryBuilderList.size() >= 0) {
            selectSQL.append(" where ");
            for (UIQueryBuilder uiQueryBuilder : queryBuilderList) {
                selectSQL.append((uiQueryBuilder.getFirstBracket() == null) ? "" : uiQueryBuilder.getFirstBracket())
                        .append(" ")
                        .append(uiQueryBuilder.getFieldName())
                        .append(" ");
                if (uiQueryBuilder.getCondition().equals("null")) {
                    selectSQL.append(" is null ");
                } else if (uiQueryBuilder.getCondition().equals("notnull")) {
                    selectSQL.append(" is not null ");
                } else {
                    selectSQL.append(RelDBCondition.getName(uiQueryBuilder.getCondition()))
                            .append(" ")
                            .append("?")
                            .append(" ");
                }
                selectSQL.append((uiQueryBuilder.getSencondBracket() == null) ? "" : uiQueryBuilder.getSencondBracket())
                        .append(" ")
                        .append((uiQueryBuilder.getAndOr() == null) ? "" : uiQueryBuilder.getAndOr())
                        .append(" ");
            }
        } else {
            // With a null builder list the query gets "where 1=2", which counts zero, so every row
            // is classified as an insert.
            selectSQL.append(" where  1=2");
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            pstmt = conn.prepareStatement(selectSQL.toString());
            List<String> jsonRowMapStrList = dbDataPackage.getListDataJson();
            int i = 0;
            // A null row list is treated as a fatal configuration error and thrown to the caller,
            // which reports the whole package as failed.
            if (jsonRowMapStrList == null) {
                logger.error(workFlowParameter.getPluginName() + " 严重错误，更新插件没有设置条件！" + selectSQL, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                throw new Exception("严重错误，更新插件没有设置条件！");
            }
            int selectWhereCount;
            for (String jsonRowMapStr : jsonRowMapStrList) {
                Map<String, Object> dataMap = JSON.parseObject(jsonRowMapStr, Map.class);
                // Parameter numbering restarts at 1 for each row, since the same prepared
                // statement is reused.
                selectWhereCount = 1;
                if (queryBuilderList != null) {

                    for (UIQueryBuilder uiQueryBuilder : queryBuilderList) {
                        if (uiQueryBuilder.getCondition().equals("null") || uiQueryBuilder.getCondition().equals("notnull")) {//null条件下忽略
                            continue;
                        }
                        String value = uiQueryBuilder.getValue();
                        if (uiQueryBuilder.getIsConstant()) {
                            // Condition values are converted to typed objects before binding, so a
                            // millisecond string for a TIMESTAMP field is bound as a Timestamp.
                            Object dataObject = getObjectBySQLType(uiQueryBuilder.getFieldType(), null, value, conn);
                            pstmt.setObject(selectWhereCount, dataObject);
                        } else {
                            Object dataObject = getObjectBySQLType(uiQueryBuilder.getFieldType(), null, dataMap.get(value), conn);
                            pstmt.setObject(selectWhereCount, dataObject);
                        }
                        selectWhereCount++;
                    }
                }


                resultSet = pstmt.executeQuery();
                // Each row's count result is read once and closed before the next row's query runs
                // on the same statement.
                if (resultSet.next()) {
                    if (resultSet.getInt(1) > 0) {
                        updateData.add(jsonRowMapStrList.get(i));
                    } else {
                        insertData.add(jsonRowMapStrList.get(i));
                    }
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                // i follows the loop position, so jsonRowMapStrList.get(i) is the current row's
                // original string.
                i++;
            }
        } catch (Exception e) {
            logger.error(workFlowParameter.getPluginName() + "  数据分析失败, sql:" + selectSQL, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            throw e;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }

        reMap.put("insert", insertData);
        reMap.put("update", updateData);
        return reMap;
    }

    /**
     * 数据进行目标数据库 数据同步（当目标ID 没有必须插入，有目标ID 需要根据目标主ID 进行更新）
     *
     * @param conn
     * @param dBsyncSet
     * @param dbDataPackage
     * @return
     */

    public Map DBSync(Connection conn, DBInsertSet dBsyncSet, DBDataPackage dbDataPackage, IgniteCache<String, String> destIdsCache) {
        // Writes a package to the target using a shared Ignite cache of destination ids. A row
        // whose source key is found in the cache is updated by the target key, and any other row
        // is inserted. The insert and update phases run with separate batches, commits and
        // rollbacks, like excuteUpsert, and the counters are gathered the same way.
        Map reMap = new HashMap();


        String tableName = dBsyncSet.getTableName();
        List<UIfieldMap> uIfieldMapList = dBsyncSet.getFieldMapList();
        List<DataColumn> dataColumnList = dbDataPackage.getDataColumnList();

        //目标主键对应的源的额字段名
        UIfieldMap pkUIfieldMap = dBsyncSet.getPkInfo();
        // The key settings must be present; a missing key mapping throws a NullPointerException
        // before any row is read.
        String destName = pkUIfieldMap.getDestName();
        String resourcePk = "";
        // The source field of the key is the source name of the mapping whose destination name
        // matches the key's; with no such mapping it stays "" and the lookup key becomes the text
        // of a null value.
        for (UIfieldMap uIfieldMap : uIfieldMapList) {
            if (uIfieldMap.getDestName().equals(destName)) {
                resourcePk = uIfieldMap.getSourceName();
                break;
            }
        }

        //目标主键数据库类型
        int destType = pkUIfieldMap.getDestType();

        PreparedStatement insertPstmt = null;
        PreparedStatement updatePstmt = null;

        Map logMap = new HashMap();
        int readNum = 0;
        int outputNum = 0;
        int errorNum = 0;
        int rejectNum = 0;
        String status = "1";

        String inserSQL = "";
        int insertRow = 0;
        int updateRow = 0;

        try {
            //判断是否更新

            List<String> insertDatas = new ArrayList<>();
            List<String> updateDatas = new ArrayList<>();
            List<String> jsonRowMapStrList = dbDataPackage.getListDataJson();
            if (jsonRowMapStrList != null) {
                readNum = jsonRowMapStrList.size();
                for (String jsonRowMapStr : jsonRowMapStrList) {
                    Map<String, Object> dataMap = JSON.parseObject(jsonRowMapStr, Map.class);
                    String idValue = String.valueOf(dataMap.get(resourcePk));
                    // getAndRemove takes the matched id out of the cache, so a second row with the
                    // same source key, in this package or a later one, is treated as an insert.
                    String cacheValue = destIdsCache.getAndRemove(idValue);
                    if (cacheValue != null) {
                        updateDatas.add(jsonRowMapStr);
                    } else {
                        insertDatas.add(jsonRowMapStr);
                    }
                }
            }
            //insert
            if (insertDatas != null && insertDatas.size() > 0) {
                try {
                    //获取插入sql
                    inserSQL = generateInsertSQL(tableName, uIfieldMapList, dBsyncSet.getPkInfo());

                    insertPstmt = conn.prepareStatement(inserSQL);

                    List<Map<String, Object>> insertDataDestMaps = new ArrayList<>();
                    Map<String, Object> insertData = null;

                    Object id = null;
                    for (String insertDataStr : insertDatas) {
                        insertData = JSON.parseObject(insertDataStr, Map.class);
                        errorMemo = new StringBuffer();
                        try {
                            id = setInsertPreparedStatementValues(conn, insertPstmt, dBsyncSet.getFieldMapList(), dBsyncSet.getPkInfo(), insertData);
                            //insert 成功条数加 1
                            if (id != null) {
                                insertData.put("destId", id);
                                insertDataDestMaps.add(insertData);
                            }

                            insertRow++;
                        } catch (Exception convertError) {
                            convertError.printStackTrace();
                            errorNum++;
                            status = "0";
                            ErrorDataLogUtil.sendErrorData(workFlowParameter, insertData, "error", errorMemo.toString(), convertError, workFlowParameter.getUseSystem());
                        }
                    }
                    insertPstmt.executeBatch();
                    conn.commit();
                    logger.info(workFlowParameter.getPluginName() + " 成功插入数据：" + insertRow + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                    if (dbDataPackage.getDbDataPackageEx() != null && insertDataDestMaps != null && insertDataDestMaps.size() > 0) {
                        inserForBigField(conn, dBsyncSet, dbDataPackage, insertDataDestMaps);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    try {

                        errorNum = insertDatas.size();
                        insertRow = 0;
                        status = "0";
                        conn.rollback();
                        logger.info(workFlowParameter.getPluginName() + "  插入失败: " + insertDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, insertDatas, "error", e, workFlowParameter.getUseSystem());
                    } catch (Exception e1) {
                        logger.error(workFlowParameter.getPluginName() + "  回滚失败: " + insertDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        e1.printStackTrace();
                    }
                }

            }

            //更新
            if (updateDatas != null && updateDatas.size() > 0) {

                try {
                    if (dbDataPackage.getDbDataPackageEx() != null) {
                        // Large objects for updated rows are copied before the update batch,
                        // matched by the key through syncForBigField.
                        syncForBigField(conn, dBsyncSet, dbDataPackage, updateDatas);
                    }
                    String updateSQL = generateUpdateSQL(tableName, uIfieldMapList, null);
                    // With no builders the generated statement has no where clause, so the key
                    // condition is appended here; mappings a and c on table t with key id give
                    // "update t set a=?,c=?   where id = ? ".
                    updateSQL = updateSQL + "  where " + pkUIfieldMap.getDestName() + " = ? ";
                    updatePstmt = conn.prepareStatement(updateSQL);

                    Map<String, Object> updateData = null;
                    for (String updateDataStr : updateDatas) {
                        errorMemo = new StringBuffer();
                        updateData = JSON.parseObject(updateDataStr, Map.class);
                        try {
                            // The binder returns the first index after the set values, for example
                            // 3 after two set values, which is where the key value goes.
                            int paramNum = setUpdatePreparedStatementValues(updatePstmt, uIfieldMapList, null, dataColumnList, updateData);
                            Object dataValue = updateData.get(resourcePk);
                            // The key value is taken from the row by its source field and
                            // converted with the key's destination type.
                            setStatementBySqltypeValue(destType, null, (dataValue == null ? null : String.valueOf(dataValue)), updatePstmt, paramNum);
                            updatePstmt.addBatch();
                            updateRow++;
                        } catch (Exception convertError) {
                            convertError.printStackTrace();
                            errorNum++;
                            status = "0";
                            ErrorDataLogUtil.sendErrorData(workFlowParameter, updateData, "error", errorMemo.toString(), convertError, workFlowParameter.getUseSystem());
                        }
                    }
                    updatePstmt.executeBatch();
                    conn.commit();
                    logger.info(workFlowParameter.getPluginName() + " 成功执行更新sql：" + updateRow + " 条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        errorNum = errorNum + updateDatas.size();
                        updateRow = 0;
                        status = "0";
                        conn.rollback();
                        logger.info(workFlowParameter.getPluginName() + "  更新失败: " + updateDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.info(workFlowParameter.getPluginName() + "  更新原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter, updateDatas, "error", e, workFlowParameter.getUseSystem());
                    } catch (Exception e1) {
                        logger.error(workFlowParameter.getPluginName() + "  回滚失败: " + updateDatas.size() + "条", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                        e1.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = "0";
                logger.error(workFlowParameter.getPluginName() + "  数据操作失败", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                conn.rollback();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } finally {
            outputNum = insertRow + updateRow;
            logMap.put("readNum", readNum);
            logMap.put("outPutDataNum", outputNum);
            logMap.put("errorNum", errorNum);
            logMap.put("rejectNum", rejectNum);
            logMap.put("status", status);
            reMap.put("log", logMap);
            try {
                if (insertPstmt != null) {
                    insertPstmt.close();
                }
                if (updatePstmt != null) {
                    updatePstmt.close();
                }
            } catch (Exception e) {
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败!", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.error(workFlowParameter.getPluginName() + "  关闭prepareStatement失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            }
        }

        return reMap;


    }


    //通用类型转换
    //当destFormat 只有#号时 源与目标字段格式必须必须一样
    public Object getObjectBySQLType(int destSqlTypes, String destFormat, Object data, Connection connection) throws Exception {
        // Converts one value to the object bound for a destination JDBC type. Type 0 or null data
        // give null. Numbers are reformatted through DataConvertUtil when the format contains "0".
        // Character columns are formatted as a date, formatted as a number or passed as text, and
        // DATE, TIMESTAMP and TIME values are rebuilt from epoch milliseconds; other types pass
        // through unchanged.
        Object value = null;
        if (destSqlTypes == 0 || data == null) {
            return value;
        }
        switch (destSqlTypes) {
            case Types.BIT:
                value = data;

                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                // A numeric format containing "0" turns the value into DataConvertUtil's formatted
                // string; without one, the value passes through as it arrived.
                if (destFormat != null && destFormat.indexOf("0") >= 0) {
                    value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                } else {
                    value = data;
                }
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                if (destFormat != null && !"".equals(destFormat)) {
                    // A format counts as a date pattern when it holds yyyy, MM, dd, HH or ss; MM
                    // and HH are compared in upper case, so mm and hh also match. A format such as
                    // "0.00" has none of these and contains "0", so it is formatted as a number.
                    if (destFormat.indexOf("yyyy") < 0 && destFormat.indexOf("yyyy") < 0 && destFormat.toUpperCase().indexOf("MM") < 0 && destFormat.indexOf("dd") < 0 && destFormat.toUpperCase().indexOf("HH") < 0 && destFormat.indexOf("ss") < 0) {
                        if (destFormat.indexOf("0") >= 0) {
                            value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                        } else {
                            value = data;
                        }
                    } else {
                        // With a date pattern the data must be epoch milliseconds; anything else
                        // makes Long.parseLong throw NumberFormatException, which reaches the
                        // caller as a row conversion failure.
                        value = DateUtil.formatDate(new java.sql.Date(Long.parseLong(String.valueOf(data))), destFormat);
                    }
                } else {
                    value = String.valueOf(data);
                }
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
                // DATE columns also become a Timestamp, so the time of day in the milliseconds is
                // kept.
                value = new java.sql.Timestamp(Long.parseLong(String.valueOf(data)));
                break;
            case Types.TIME:
                value = new java.sql.Time(Long.parseLong(String.valueOf(data)));
                break;
            default:
                value = data;
                break;
        }
        return value;
    }


    //设置通用类型值  sqlTypes  uIfieldMap.getDestType(), uIfieldMap.getFormateCode()
    //当destFormat 只有#号时 源与目标字段格式必须必须一样
    public void setStatementBySqltypeValue(int sqlTypes, String destFormat, String data, PreparedStatement preSatement, int order) throws Exception {

        // Null, empty text and type 0 are bound unchanged through setObject, so empty text reaches
        // the database as an empty string rather than null.
        if (sqlTypes == 0 || data == null || "".equals(data)) {
            preSatement.setObject(order, data);
            return;
        }

        // The rules follow getObjectBySQLType, but each value is bound at once by type: numbers as
        // strings through setObject, character types with setString, DATE and TIMESTAMP as
        // Timestamp from milliseconds, TIME as Time, and everything else, BIT included, with
        // setString.
        switch (sqlTypes) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
                String valuex = null;
                if (destFormat != null && destFormat.indexOf("0") >= 0) {
                    valuex = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                } else {
                    valuex = data;
                }
                preSatement.setObject(order, valuex);
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                String value = null;
                if (destFormat != null && !"".equals(destFormat)) {
                    if (destFormat.indexOf("yyyy") < 0 && destFormat.indexOf("yyyy") < 0 && destFormat.toUpperCase().indexOf("MM") < 0 && destFormat.indexOf("dd") < 0 && destFormat.toUpperCase().indexOf("HH") < 0 && destFormat.indexOf("ss") < 0) {
                        if (destFormat.indexOf("0") >= 0) {
                            value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                        } else {
                            value = data;
                        }
                    } else {
                        value = DateUtil.formatDate(new java.sql.Date(Long.parseLong(String.valueOf(data))), destFormat);
                    }
                } else {
                    value = String.valueOf(data);
                }

                preSatement.setString(order, value);
                break;
            case Types.DATE:
                // Both DATE and TIMESTAMP go through setTimestamp, so a DATE destination receives
                // the full millisecond value.
                Timestamp timestamp = new Timestamp(Long.parseLong(data));
                preSatement.setTimestamp(order, timestamp);
                break;
            case Types.TIMESTAMP:
                java.sql.Timestamp timestampx = new java.sql.Timestamp(Long.parseLong(data));
                preSatement.setTimestamp(order, timestampx);
                break;
            case Types.TIME:
                java.sql.Time times = new java.sql.Time(Long.parseLong(data));
                preSatement.setTime(order, times);
                break;

            default:
                preSatement.setString(order, data);
                break;
        }
    }


    public String replaceSQLField(String sql, List<DataColumn> dataColumnList, int type) {
        // Rebuilds the select list of sql, keeping columns by type: type 1 drops large-object
        // columns, type 2 keeps only them, and any other type keeps all. Select items are taken by
        // splitting on commas and matched to dataColumnList by position, so each item must
        // correspond to one column; "select id, doc, name from t" with doc a CLOB and type 1 gives
        // "select  id, name  from t".
        StringBuffer resql = new StringBuffer();
        if (dataColumnList != null && dataColumnList.size() > 0) {
            resql.append("select ");
            String[] selectField = sql.substring((sql.toLowerCase().indexOf("select") + 6), sql.toLowerCase().indexOf("from")).split(",");
            int i = 0;
            for (DataColumn dataColumn : dataColumnList) {
                i++;
                if (type == 1 && isBigField(dataColumn.getFieldType())) {
                    continue;
                } else if (type == 2 && !isBigField(dataColumn.getFieldType())) {
                    continue;
                }
                resql.append(selectField[i - 1]).append(",");
            }
            resql.deleteCharAt(resql.toString().length() - 1);
            resql.append(" ").append(sql.substring(sql.toLowerCase().indexOf("from")));
        } else {
            // Without column information the query is returned as given.
            resql.append(sql);
        }
        return resql.toString();
    }

    public boolean isContainCBolb(List<UIfieldMap> uIfieldMapList) {
        // True as soon as one mapping targets a large-object type; null or empty lists give false.
        boolean reflag = false;
        if (uIfieldMapList != null && uIfieldMapList.size() > 0) {
            for (UIfieldMap uIfieldMap : uIfieldMapList) {
                if (isBigField(uIfieldMap.getDestType())) {
                    reflag = true;
                    break;
                }
            }
        }
        return reflag;
    }


    public boolean isCommonField(Integer sqlType) {
        // Types bound through the ordinary statement. Null gives false, and types in neither this
        // list nor isBigField, such as STRUCT or ARRAY, are treated as neither.
        boolean flag = false;
        if (sqlType != null) {
            switch (sqlType) {
                case Types.BIGINT:
                case Types.NCHAR:
                case Types.BIT:
                case Types.BOOLEAN:
                case Types.CHAR:
                case Types.DATE:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.INTEGER:
                case Types.NULL:
                case Types.NUMERIC:
                case Types.REAL:
                case Types.NVARCHAR:
                case Types.SMALLINT:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.TINYINT:
                case Types.VARCHAR:
                    flag = true;
                    break;
                default:
                    flag = false;
                    break;
            }
        }


        return flag;

    }

    public boolean isBigField(Integer sqlType) {
        // Large-object types are left out of generated insert and update statements and copied
        // separately through writeCBlob; VARBINARY and BINARY count as large here, so such columns
        // take that path too.
        boolean flag = false;
        if (sqlType != null) {
            switch (sqlType) {
                case Types.BLOB:
                case Types.CLOB:
                case Types.LONGNVARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGVARBINARY:
                case Types.NCLOB:
                case Types.VARBINARY:
                case Types.BINARY:
                    flag = true;
                    break;
                default:
                    flag = false;
                    break;
            }
        }


        return flag;
    }

    public boolean isBlobField(Integer sqlType) {
        // Binary half of the large-object types; with isClobField it splits the isBigField list
        // into two parts with no overlap.
        boolean flag = false;
        if (sqlType != null) {
            switch (sqlType) {
                case Types.BLOB:
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    flag = true;
                    break;
                default:
                    flag = false;
                    break;
            }
        }


        return flag;
    }

    public boolean isClobField(Integer sqlType) {
        // Character half of the large-object types; every type isBigField accepts is in exactly
        // one of isBlobField and isClobField.
        boolean flag = false;
        if (sqlType != null) {
            switch (sqlType) {
                case Types.CLOB:
                case Types.LONGNVARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCLOB:
                    flag = true;
                    break;
                default:
                    flag = false;
                    break;
            }
        }


        return flag;
    }

    //插入大字段值
    public void inserForBigField(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage, List<Map<String, Object>> insertDataDestMaps) {
        //源 信息
        Map packageDataSourceFrom = dbDataPackage.getDbDataPackageEx().getDataSourceFrom();
        // For each freshly inserted row, every large-object mapping is updated in the target row
        // found by its new key. The content is either re-read from the source query, matched by
        // the source key columns, or taken as text from the row JSON. A failure is logged per
        // field and the loop continues, so this method does not throw for those failures.
        List<DataColumn> packageDataColumnList = dbDataPackage.getDbDataPackageEx().getDataColumnList();
        String packageDataSql = dbDataPackage.getDbDataPackageEx().getSql();
        // The source database code is taken from "db_int_type" and passed to the writers as
        // sourceDbType, where it is compared with the same fixed codes as the target type.
        String packageDataDBType = (String) packageDataSourceFrom.get("db_int_type");
        //目标 插件信息
        String destDbType = dBInsertSet.getDbType();
        String destTableName = dBInsertSet.getTableName();
        List<UIfieldMap> fieldMapList = dBInsertSet.getFieldMapList();
        UIfieldMap pkInfo = dBInsertSet.getPkInfo();
        //判断 是否是大字段
        boolean hasBigField = false;
        for (UIfieldMap uIfieldMap : fieldMapList) {
            if (isBigField(uIfieldMap.getDestType())) {
                hasBigField = true;
                break;
            }
        }
        if (hasBigField) {

            //查询源时的 where
            StringBuffer selectWhere = new StringBuffer("  where ");
            List<String> selectWhereParams = new ArrayList<>();
            for (DataColumn dataColumn : packageDataColumnList) {
                if ("true".equals(dataColumn.getIsPk())) {
                    selectWhere.append(dataColumn.getFieldlableName()).append(" = ? and ");
                    selectWhereParams.add(dataColumn.getFieldlableName());
                }
            }
            // Removing the last four characters drops the trailing "and "; columns id and seq give
            // "  where id = ? and seq = ? ".
            selectWhere.delete(selectWhere.toString().length() - 4, selectWhere.toString().length());
            //查询源的链接
            Connection connSource = getConn(packageDataSourceFrom);


            for (Map<String, Object> dataMap : insertDataDestMaps) {
                //更新目标的语句
                StringBuffer updateSQL = new StringBuffer();
                if (fieldMapList != null) {
                    for (UIfieldMap uIfieldMap : fieldMapList) {
                        //过滤大字段
                        if (isBigField(uIfieldMap.getDestType())) {
                            String sourceName = uIfieldMap.getSourceName();
                            int SourceType = uIfieldMap.getSourceType();
                            String destName = uIfieldMap.getDestName();
                            int destType = uIfieldMap.getDestType();
                            PreparedStatement selectPreparedStatement = null;
                            ResultSet selectResultSet = null;

                            String where = "";
                            List updateWhereParams = new ArrayList();
                            try {
                                String destPKField = pkInfo.getDestName();
                                int destPKType = pkInfo.getDestType();
                                where = where + " where " + destPKField + " = ? ";
                                // The key saved as destId after the insert is converted to the
                                // key's destination type to locate the target row.
                                Object dataObject = getObjectBySQLType(destPKType, null, dataMap.get("destId"), conn);
                                updateWhereParams.add(dataObject);

                                // Content is re-read from the source only when the source column
                                // is itself a large object; otherwise the value already in the row
                                // JSON is written as text.
                                if (isBigField(SourceType)) {
                                    // The source SQL is wrapped as a derived table and the key
                                    // filter goes after it.
                                    String selectSql = " select " + sourceName + " from ( " + packageDataSql + " )  tempS" + selectWhere.toString();
                                    selectPreparedStatement = connSource.prepareStatement(selectSql);
                                    for (int i = 0; selectWhereParams != null && i < selectWhereParams.size(); i++) {
                                        selectPreparedStatement.setObject(i + 1, dataMap.get(selectWhereParams.get(i)));
                                    }
                                    selectResultSet = selectPreparedStatement.executeQuery();
                                    writeCBlob(conn, destDbType, destType, destName, destTableName, where, updateWhereParams, packageDataDBType, selectResultSet, null);
                                } else {
                                    String bigStr = String.valueOf(dataMap.get(sourceName));
                                    writeCBlob(conn, destDbType, destType, destName, destTableName, where, updateWhereParams, null, null, bigStr);
                                }

                                // The statement and result set are closed after each field, so one
                                // source query is open at a time.
                                if (selectPreparedStatement != null) {
                                    selectPreparedStatement.close();
                                }
                                if (selectResultSet != null) {
                                    selectResultSet.close();
                                    selectResultSet = null;
                                }

                            } catch (Exception e) {
                                logger.info(workFlowParameter.getPluginName() + "  读取大字段失败: ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The source connection opened by this method is closed after all rows; close errors
            // are only printed.
            if (connSource != null) {
                try {
                    connSource.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //更新大字段
    public void updateForBigField(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage, List<String> jsonRowList) throws Exception {
        //源 信息
        Map packageDataSourceFrom = dbDataPackage.getDbDataPackageEx().getDataSourceFrom();
        // For each row in jsonRowList, every large-object mapping is re-read from the source query
        // by the source key columns and written into the target rows matched by the update
        // conditions. Unlike inserForBigField, any failure is rethrown after logging, so the
        // calling update phase rolls back.
        List<DataColumn> packageDataColumnList = dbDataPackage.getDbDataPackageEx().getDataColumnList();
        String packageDataSql = dbDataPackage.getDbDataPackageEx().getSql();
        String packageDataDBType = (String) packageDataSourceFrom.get("db_int_type");
        //目标 插件信息
        String destDbType = dBInsertSet.getDbType();
        String destTableName = dBInsertSet.getTableName();
        List<UIfieldMap> fieldMapList = dBInsertSet.getFieldMapList();
        List<UIQueryBuilder> queryBuilderList = dBInsertSet.getQueryBuilderList();
        Connection connSource = null;
        //判断 是否是大字段
        boolean hasBigField = false;
        for (UIfieldMap uIfieldMap : fieldMapList) {
            if (isBigField(uIfieldMap.getDestType())) {
                hasBigField = true;
                break;
            }
        }
        if (hasBigField) {
            try {

                //查询源时的 where
                StringBuffer selectWhere = new StringBuffer("  where ");
                List<String> selectWhereFields = new ArrayList<>();
                for (DataColumn dataColumn : packageDataColumnList) {
                    if ("true".equals(dataColumn.getIsPk())) {
                        selectWhere.append(dataColumn.getFieldlableName()).append(" = ? and ");
                        selectWhereFields.add(dataColumn.getFieldlableName());
                    }
                }
                selectWhere.delete(selectWhere.toString().length() - 4, selectWhere.toString().length());
                //查询源的链接
                connSource = getConn(packageDataSourceFrom);


                //更新所目标sql
                StringBuffer updateWhere = new StringBuffer();
                if (queryBuilderList == null || queryBuilderList.size() < 0) {

                } else {
                    // Here every builder gets a placeholder, and whereParams below receives one
                    // value per builder, null-check conditions included, so the clause and its
                    // values stay the same length.
                    updateWhere.append(" where ");
                    for (UIQueryBuilder uiQueryBuilder : queryBuilderList) {
                        updateWhere.append((uiQueryBuilder.getFirstBracket() == null) ? "" : uiQueryBuilder.getFirstBracket())
                                .append(" ")
                                .append(uiQueryBuilder.getFieldName())
                                .append(" ")
                                .append(RelDBCondition.getName(uiQueryBuilder.getCondition()))
                                .append(" ")
                                .append("?")
                                .append(" ")
                                .append((uiQueryBuilder.getSencondBracket() == null) ? "" : uiQueryBuilder.getSencondBracket())
                                .append(" ")
                                .append((uiQueryBuilder.getAndOr() == null) ? "" : uiQueryBuilder.getAndOr())
                                .append(" ");
                    }
                }

                for (String jsonRowMapStr : jsonRowList) {
                    //更新目标的语句
                    Map<String, Object> dataMap = JSON.parseObject(jsonRowMapStr, Map.class);
                    StringBuffer updateSQL = new StringBuffer();

                    if (fieldMapList != null) {
                        for (UIfieldMap uIfieldMap : fieldMapList) {
                            //过滤大字段
                            if (isBigField(uIfieldMap.getDestType())) {
                                String sourceName = uIfieldMap.getSourceName();
                                int SourceType = uIfieldMap.getSourceType();
                                String destName = uIfieldMap.getDestName();
                                int destType = uIfieldMap.getDestType();
                                Object CBObject = null;
                                ResultSet selectResultSet = null;
                                PreparedStatement selectPreparedStatement = null;

                                // The source query is wrapped as a derived table and filtered by
                                // the key columns of the current row.
                                String selectSql = " select " + sourceName + " from ( " + packageDataSql + ")   tmpA" + selectWhere.toString();
                                selectPreparedStatement = connSource.prepareStatement(selectSql);
                                for (int i = 0; i < selectWhereFields.size(); i++) {
                                    selectPreparedStatement.setObject(i + 1, dataMap.get(selectWhereFields.get(i)));
                                }
                                selectResultSet = selectPreparedStatement.executeQuery();
                                //获取更新条件的字段以及字段值
                                List whereParams = new ArrayList();
                                if (queryBuilderList != null) {
                                    int setfieldCount = 1;
                                    for (UIQueryBuilder uiQueryBuilder : queryBuilderList) {
                                        String value = uiQueryBuilder.getValue();
                                        try {

                                            Object dataObject = null;
                                            // Constant builders bind their literal value, and the
                                            // others bind the row value named by the builder, each
                                            // converted with getObjectBySQLType.
                                            if (uiQueryBuilder.getIsConstant()) {
                                                dataObject = getObjectBySQLType(uiQueryBuilder.getFieldType(), null, value, conn);
                                            } else {
                                                dataObject = getObjectBySQLType(uiQueryBuilder.getFieldType(), null, dataMap.get(value), conn);
                                            }
                                            whereParams.add(dataObject);

                                            setfieldCount++;
                                        } catch (Exception e) {
                                            logger.error(workFlowParameter.getPluginName() + " 设置条件失败：" + JSON.toJSONString(uiQueryBuilder), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            logger.error(workFlowParameter.getPluginName() + " 失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                                            throw e;
                                        }
                                    }
                                }

                                writeCBlob(conn, destDbType, destType, destName, destTableName, updateWhere.toString(), whereParams, packageDataDBType, selectResultSet, null);

                                if (selectPreparedStatement != null) {
                                    selectPreparedStatement.close();
                                }
                                if (selectResultSet != null) {
                                    selectResultSet.close();
                                    selectResultSet = null;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(workFlowParameter.getPluginName() + "  存储大字段失败: ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e.printStackTrace();
                // Rethrowing after logging lets excuteUpdate or excuteUpsert roll back and count
                // the update rows as failed; the finally block closes the source connection either
                // way.
                throw e;
            } finally {
                if (connSource != null) {
                    try {
                        connSource.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //同步大字段
    public void syncForBigField(Connection conn, DBInsertSet dBInsertSet, DBDataPackage dbDataPackage, List<String> jsonRowList) throws Exception {
        //源 信息
        Map packageDataSourceFrom = dbDataPackage.getDbDataPackageEx().getDataSourceFrom();
        // Copies large objects for rows matched through the destination-id cache, using the single
        // key mapping on both sides: the source is filtered by the key's source field and the
        // target by the key's destination field. Failures are logged and rethrown, which makes
        // DBSync roll back its update phase.
        List<DataColumn> packageDataColumnList = dbDataPackage.getDbDataPackageEx().getDataColumnList();
        String packageDataSql = dbDataPackage.getDbDataPackageEx().getSql();
        String packageDataDBType = (String) packageDataSourceFrom.get("db_int_type");
        //源中的主键
        UIfieldMap pkUIfieldMap = dBInsertSet.getPkInfo();
        String pkdestName = pkUIfieldMap.getDestName();
        int pkdestType = pkUIfieldMap.getDestType();
        String pksourceName = pkUIfieldMap.getSourceName();
        int pksourceType = pkUIfieldMap.getSourceType();

        //目标 插件信息
        String destDbType = dBInsertSet.getDbType();
        String destTableName = dBInsertSet.getTableName();
        List<UIfieldMap> fieldMapList = dBInsertSet.getFieldMapList();
        Connection connSource = null;
        //判断 是否是大字段
        boolean hasBigField = false;
        for (UIfieldMap uIfieldMap : fieldMapList) {
            if (isBigField(uIfieldMap.getDestType())) {
                hasBigField = true;
                break;
            }
        }
        if (hasBigField) {
            try {

                //查询源时的 where
                StringBuffer selectWhere = new StringBuffer("  where ").append(pksourceName).append("=? ");
                List<String> selectWhereFields = new ArrayList<>();
                selectWhereFields.add(pksourceName);
                //查询源的链接
                connSource = getConn(packageDataSourceFrom);


                //更新所目标sql
                StringBuffer updateWhere = new StringBuffer(" where ").append(pkdestName).append("=? ");

                for (String jsonRowMapStr : jsonRowList) {
                    //更新目标的语句
                    Map<String, Object> dataMap = JSON.parseObject(jsonRowMapStr, Map.class);
                    StringBuffer updateSQL = new StringBuffer();

                    if (fieldMapList != null) {
                        for (UIfieldMap uIfieldMap : fieldMapList) {
                            //过滤大字段
                            if (isBigField(uIfieldMap.getDestType())) {
                                String sourceName = uIfieldMap.getSourceName();
                                int SourceType = uIfieldMap.getSourceType();
                                String destName = uIfieldMap.getDestName();
                                int destType = uIfieldMap.getDestType();
                                Object CBObject = null;
                                ResultSet selectResultSet = null;
                                PreparedStatement selectPreparedStatement = null;

                                String selectSql = " select " + sourceName + " from ( " + packageDataSql + ")   tmpA" + selectWhere.toString();
                                selectPreparedStatement = connSource.prepareStatement(selectSql);
                                // The source key value from the row is bound as it is, with no
                                // type conversion, because it filters the source query.
                                selectPreparedStatement.setObject(1, dataMap.get(pksourceName));
                                selectResultSet = selectPreparedStatement.executeQuery();
                                //获取更新条件的字段以及字段值
                                List whereParams = new ArrayList();

                                // The same row value, converted to the key's destination type,
                                // identifies the target row.
                                Object dataObject = getObjectBySQLType(pkdestType, null, dataMap.get(pksourceName), conn);

                                whereParams.add(dataObject);

                                writeCBlob(conn, destDbType, destType, destName, destTableName, updateWhere.toString(), whereParams, packageDataDBType, selectResultSet, null);

                                if (selectPreparedStatement != null) {
                                    selectPreparedStatement.close();
                                }
                                if (selectResultSet != null) {
                                    selectResultSet.close();
                                    selectResultSet = null;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(workFlowParameter.getPluginName() + "  存储大字段失败: ", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                e.printStackTrace();
                throw e;
            } finally {
                if (connSource != null) {
                    try {
                        connSource.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }


    /**
     * 写大字段
     *
     * @param conn
     * @param destDbType
     * @param fieldType
     * @param field
     * @param tableName
     * @param where
     * @param whereParas
     * @param sourceDbType
     * @param selectResultSet
     * @param bigStr
     * @return
     * @throws Exception
     */
    public boolean writeCBlob(Connection conn, String destDbType, int fieldType, String field, String tableName, String where, List whereParas, String sourceDbType, ResultSet selectResultSet, String bigStr) throws Exception {
        // Three fixed target codes select the MySQL, Oracle or SQL Server writer; any other code
        // writes nothing and still returns true.
        if ("00000000".equals(destDbType)) {
            return writeMySQLCBlob(conn, fieldType, field, tableName, where, whereParas, sourceDbType, selectResultSet, bigStr);
        } else if ("00000001".equals(destDbType)) {
            return writeORACLECBlob(conn, fieldType, field, tableName, where, whereParas, sourceDbType, selectResultSet, bigStr);
        } else if ("00000002".equals(destDbType)) {
            return writeMSSqlServerCBlob(conn, fieldType, field, tableName, where, whereParas, sourceDbType, selectResultSet, bigStr);
        }
        return true;
    }


    /**
     * Writes one large-object column with a single "update table set field = ? where ..." and
     * commits. With a result set, the first source row's Blob or Clob is bound directly; with no
     * result set, bigStr is bound as bytes.
     */
    public boolean writeMySQLCBlob(Connection conn, int fieldType, String field, String tableName, String where, List whereParas, String sourceDbType, ResultSet selectResultSet, String bigStr) throws Exception {
        Object sourceObject = null;
        if (selectResultSet != null && selectResultSet.next()) {
            ResultSetMetaData selectMetaData = selectResultSet.getMetaData();
            List<DataColumn> selectDataColumnList = generatorColumnListBy(selectMetaData);
            int selectfileType = selectDataColumnList.get(0).getFieldType();
            String selectColumnName = selectDataColumnList.get(0).getFieldlableName();

            // When sourceDbType is one of the three known codes, binary columns are read as a Blob
            // and character columns as a Clob; other codes leave the source object null.
            if ("00000001".equals(sourceDbType) && isBlobField(selectfileType)) {
                sourceObject = selectResultSet.getBlob(selectColumnName);
            }
            if ("00000001".equals(sourceDbType) && isClobField(selectfileType)) {
                sourceObject = selectResultSet.getClob(selectColumnName);
            }
            if ("00000000".equals(sourceDbType) && isBlobField(selectfileType)) {
                sourceObject = selectResultSet.getBlob(selectColumnName);
            }
            if ("00000000".equals(sourceDbType) && isClobField(selectfileType)) {
                sourceObject = selectResultSet.getClob(selectColumnName);
            }
            if ("00000002".equals(sourceDbType) && isBlobField(selectfileType)) {
                sourceObject = selectResultSet.getBlob(selectColumnName);
            }
            if ("00000002".equals(sourceDbType) && isClobField(selectfileType)) {
                sourceObject = selectResultSet.getClob(selectColumnName);
            }
        }


        StringBuffer forUpdateSql = new StringBuffer(" update  ").append(tableName).append(" set  ").append(field).append(" = ?  ").append(where);
        PreparedStatement forUpdateSqlPstmt = conn.prepareStatement(forUpdateSql.toString());

        for (int p = 0; whereParas != null && p < whereParas.size(); p++) {
            // Where values start at parameter 2 because parameter 1 is the new field value.
            forUpdateSqlPstmt.setObject(p + 2, whereParas.get(p));
        }

        if (selectResultSet == null) {
            if (isBlobField(fieldType)) {
                // bigStr must be non-null when no result set is given; its bytes use the platform
                // default charset.
                ByteArrayInputStream sourceIn = new ByteArrayInputStream(bigStr.getBytes());
                forUpdateSqlPstmt.setBinaryStream(1, sourceIn, sourceIn.available());
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                if (sourceIn != null) {
                    sourceIn.close();
                }
                bigStr = null;

            } else if (isClobField(fieldType)) {
                // Character large objects from text are also bound as raw bytes, with the same
                // default-charset encoding.
                forUpdateSqlPstmt.setBytes(1, bigStr.getBytes());
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                bigStr = null;
            }
        } else {
            if (isBlobField(fieldType)) {
                java.sql.Blob sourceBlob = (java.sql.Blob) sourceObject;
                forUpdateSqlPstmt.setBlob(1, sourceBlob);
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();

            } else if (isClobField(fieldType)) {
                java.sql.Clob sourceClob = (java.sql.Clob) sourceObject;
                forUpdateSqlPstmt.setClob(1, sourceClob);
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                sourceClob = null;
            }
        }


        if (forUpdateSqlPstmt != null) {
            forUpdateSqlPstmt.close();
        }
        return true;

    }

    /**
     * Writes in two committed steps: the field is first set to EMPTY_CLOB() or EMPTY_BLOB(), then
     * selected FOR UPDATE and its content streamed in through the driver's Oracle locator. Oracle
     * sources are read through oracle.sql types and other sources through java.sql ones, each held
     * as an input stream or reader.
     */
    public boolean writeORACLECBlob(Connection conn, int fieldType, String field, String tableName, String where, List whereParas, String sourceDbType, ResultSet selectResultSet, String bigStr) throws Exception {
        Object sourceObject = null;
        if (selectResultSet != null && selectResultSet.next()) {
            ResultSetMetaData selectMetaData = selectResultSet.getMetaData();
            List<DataColumn> selectDataColumnList = generatorColumnListBy(selectMetaData);
            int selectfileType = selectDataColumnList.get(0).getFieldType();
            String selectColumnName = selectDataColumnList.get(0).getFieldlableName();

            if ("00000001".equals(sourceDbType) && isBlobField(selectfileType)) {
                // An Oracle source column is cast to the Oracle driver's BLOB class, so the source
                // connection must use that driver.
                oracle.sql.BLOB blob = (oracle.sql.BLOB) selectResultSet.getBlob(selectColumnName);
                sourceObject = blob == null ? null : new BufferedInputStream(blob.getBinaryStream());
            }
            if ("00000001".equals(sourceDbType) && isClobField(selectfileType)) {
                oracle.sql.CLOB clob = (oracle.sql.CLOB) selectResultSet.getClob(selectColumnName);
                sourceObject = clob == null ? null : clob.getCharacterStream();
            }
            if ("00000000".equals(sourceDbType) && isBlobField(selectfileType)) {
                java.sql.Blob blob = selectResultSet.getBlob(selectColumnName);
                sourceObject = blob == null ? null : new BufferedInputStream(blob.getBinaryStream());
            }
            if ("00000000".equals(sourceDbType) && isClobField(selectfileType)) {
                java.sql.Clob clob = selectResultSet.getClob(selectColumnName);
                sourceObject = clob == null ? null : clob.getCharacterStream();
            }
            if ("00000002".equals(sourceDbType) && isBlobField(selectfileType)) {
                java.sql.Blob blob = selectResultSet.getBlob(selectColumnName);
                sourceObject = blob == null ? null : new BufferedInputStream(blob.getBinaryStream());
            }
            if ("00000002".equals(sourceDbType) && isClobField(selectfileType)) {
                java.sql.Clob clob = selectResultSet.getClob(selectColumnName);
                sourceObject = clob == null ? null : clob.getCharacterStream();
            }
        }

        StringBuffer updateSQL = new StringBuffer(" update " + tableName + " set " + field + "=");
        // The target field is emptied according to fieldType, the declared destination type,
        // before any content is written.
        if (isClobField(fieldType)) {
            updateSQL.append("  EMPTY_CLOB() ");
        }
        if (isBlobField(fieldType)) {
            updateSQL.append("  EMPTY_BLOB() ");
        }
        updateSQL.append(where);


        PreparedStatement updateSQLPstmt = conn.prepareStatement(updateSQL.toString());

        // Unlike the other two writers, this one has no null check on whereParas, so a list must
        // be given, even an empty one; the values start at parameter 1 because the emptying
        // statement has no value placeholder.
        for (int p = 0; p < whereParas.size(); p++) {
            updateSQLPstmt.setObject(p + 1, whereParas.get(p));
        }
        updateSQLPstmt.executeUpdate();
        // The emptied value is committed before content is written, so if the second step fails
        // the field stays empty.
        conn.commit();
        if (updateSQLPstmt != null) {
            updateSQLPstmt.close();
        }


        // 无源数据且无字符串内容时，只保留清空后的字段
        if (sourceObject == null && (selectResultSet != null || bigStr == null)) {
            return true;
        }

        // FOR UPDATE locks the matching target rows and returns their locators, which the loop
        // below writes into.
        StringBuffer SelectForUpdateSql = new StringBuffer(" select  ").append(field).append(" from ").append(tableName).append(" ").append(where).append(" FOR UPDATE ");
        PreparedStatement SelectForUpdateSqlPstmt = conn.prepareStatement(SelectForUpdateSql.toString());
        for (int p = 0; p < whereParas.size(); p++) {
            SelectForUpdateSqlPstmt.setObject(p + 1, whereParas.get(p));
        }
        ResultSet SelectForUpdateSqlPstmtRs = SelectForUpdateSqlPstmt.executeQuery();

        ResultSetMetaData selectForUpdateMetaData = SelectForUpdateSqlPstmtRs.getMetaData();
        List<DataColumn> selectForUpdateDataColumnList = generatorColumnListBy(selectForUpdateMetaData);
        // Every target row matched by the where clause receives content, and a commit after each
        // row ends its lock.
        while (SelectForUpdateSqlPstmtRs.next()) {
            int SelectForUpdatefileType = selectForUpdateDataColumnList.get(0).getFieldType();
            String SelectForUpdateColumnName = selectForUpdateDataColumnList.get(0).getFieldlableName();


            if (selectResultSet == null) {
                if (isBlobField(fieldType)) {
                    ByteArrayInputStream sourceIn = new ByteArrayInputStream(bigStr.getBytes());
                    BufferedOutputStream destOut = null;

                    // The locator is cast to the Oracle driver's BLOB class, so the target
                    // connection must also use that driver.
                    oracle.sql.BLOB blob = (oracle.sql.BLOB) SelectForUpdateSqlPstmtRs.getBlob(SelectForUpdateColumnName);
                    destOut = new BufferedOutputStream(blob.getBinaryOutputStream());

                    int c = 0;
                    // Content is copied in 1024-byte chunks; 2500 bytes are written as 1024, 1024
                    // and 452.
                    byte[] b = new byte[1024];
                    while ((c = sourceIn.read(b)) != -1) {
                        destOut.write(b, 0, c);
                    }
                    destOut.flush();

                    if (sourceIn != null) {
                        sourceIn.close();
                    }
                    if (destOut != null) {
                        destOut.close();
                    }
                    bigStr = null;

                } else if (isClobField(fieldType)) {
                    Writer destOut = null;
                    oracle.sql.CLOB clob = (oracle.sql.CLOB) SelectForUpdateSqlPstmtRs.getClob(SelectForUpdateColumnName);
                    destOut = new BufferedWriter(clob.getCharacterOutputStream());

                    // bigStr is read char by char, so multi-byte characters reach the field whole.
                    StringReader sourceIn = new StringReader(bigStr);
                    int c = 0;
                    while ((c = sourceIn.read()) != -1) {
                        destOut.write(c);
                    }
                    destOut.flush();
                    if (sourceIn != null) {
                        sourceIn.close();
                    }
                    if (destOut != null) {
                        destOut.close();
                    }
                    bigStr = null;
                }
            } else {
                // In the result-set path, the column type comes from the FOR UPDATE query's
                // metadata rather than from fieldType.
                if (sourceObject != null && isBlobField(SelectForUpdatefileType)) {
                    BufferedOutputStream destOut = null;

                    oracle.sql.BLOB blob = (oracle.sql.BLOB) SelectForUpdateSqlPstmtRs.getBlob(SelectForUpdateColumnName);
                    destOut = new BufferedOutputStream(blob.getBinaryOutputStream());


                    BufferedInputStream sourceIn = (BufferedInputStream) sourceObject;

                    int c = 0;
                    byte[] b = new byte[1024];
                    while ((c = sourceIn.read(b)) != -1) {
                        destOut.write(b, 0, c);
                    }
                    destOut.flush();

                    if (sourceIn != null) {
                        sourceIn.close();
                    }
                    if (destOut != null) {
                        destOut.close();
                    }
                } else if (sourceObject != null && isClobField(SelectForUpdatefileType)) {
                    Writer destOut = null;

                    oracle.sql.CLOB clob = (oracle.sql.CLOB) SelectForUpdateSqlPstmtRs.getClob(SelectForUpdateColumnName);
                    destOut = new BufferedWriter(clob.getCharacterOutputStream());


                    Reader sourceIn = (Reader) sourceObject;
                    int c = 0;
                    while ((c = sourceIn.read()) != -1) {
                        destOut.write(c);
                    }
                    destOut.flush();
                    if (sourceIn != null) {
                        sourceIn.close();
                    }
                    if (destOut != null) {
                        destOut.close();
                    }
                }
            }
            conn.commit();
        }
        if (SelectForUpdateSqlPstmt != null) {
            SelectForUpdateSqlPstmt.close();
        }
        if (SelectForUpdateSqlPstmtRs != null) {
            SelectForUpdateSqlPstmtRs.close();
        }


        return true;

    }


    /**
     * Same single-statement approach as the MySQL writer, except that with no result set both
     * binary and character fields are bound with setBytes from bigStr in the default charset.
     */
    public boolean writeMSSqlServerCBlob(Connection conn, int fieldType, String field, String tableName, String where, List whereParas, String sourceDbType, ResultSet selectResultSet, String bigStr) throws Exception {
        Object sourceObject = null;
        if (selectResultSet != null && selectResultSet.next()) {
            ResultSetMetaData selectMetaData = selectResultSet.getMetaData();
            List<DataColumn> selectDataColumnList = generatorColumnListBy(selectMetaData);
            int selectfileType = selectDataColumnList.get(0).getFieldType();
            String selectColumnName = selectDataColumnList.get(0).getFieldlableName();

            if ("00000001".equals(sourceDbType) && isBlobField(selectfileType)) {
                sourceObject = selectResultSet.getBlob(selectColumnName);
            }
            if ("00000001".equals(sourceDbType) && isClobField(selectfileType)) {
                sourceObject = selectResultSet.getClob(selectColumnName);
            }
            if ("00000000".equals(sourceDbType) && isBlobField(selectfileType)) {
                sourceObject = selectResultSet.getBlob(selectColumnName);
            }
            if ("00000000".equals(sourceDbType) && isClobField(selectfileType)) {
                sourceObject = selectResultSet.getClob(selectColumnName);
            }
            if ("00000002".equals(sourceDbType) && isBlobField(selectfileType)) {
                sourceObject = selectResultSet.getBlob(selectColumnName);
            }
            if ("00000002".equals(sourceDbType) && isClobField(selectfileType)) {
                sourceObject = selectResultSet.getClob(selectColumnName);
            }
        }


        StringBuffer forUpdateSql = new StringBuffer(" update  ").append(tableName).append(" set  ").append(field).append(" = ?  ").append(where);
        PreparedStatement forUpdateSqlPstmt = conn.prepareStatement(forUpdateSql.toString());

        for (int p = 0; whereParas != null && p < whereParas.size(); p++) {
            // Where values start at parameter 2 because parameter 1 is the new field value.
            forUpdateSqlPstmt.setObject(p + 2, whereParas.get(p));
        }

        if (selectResultSet == null) {
            if (isBlobField(fieldType)) {
                forUpdateSqlPstmt.setBytes(1, bigStr.getBytes());
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                bigStr = null;
            } else if (isClobField(fieldType)) {
                forUpdateSqlPstmt.setBytes(1, bigStr.getBytes());
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                bigStr = null;
            }
        } else {
            if (isBlobField(fieldType)) {
                java.sql.Blob sourceBlob = (java.sql.Blob) sourceObject;
                forUpdateSqlPstmt.setBlob(1, sourceBlob);
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                sourceBlob = null;
            } else if (isClobField(fieldType)) {
                java.sql.Clob sourceClob = (java.sql.Clob) sourceObject;
                forUpdateSqlPstmt.setClob(1, sourceClob);
                forUpdateSqlPstmt.executeUpdate();
                conn.commit();
                sourceClob = null;
            }
        }


        if (forUpdateSqlPstmt != null) {
            forUpdateSqlPstmt.close();
        }
        return true;

    }


    /**
     * Opens its own connection, reads the first column of the first row of sql, and closes
     * everything before returning. The params argument is not bound, so sql must contain no
     * placeholders. A max query over no rows yields SQL NULL, returned as null, which
     * generateIncrementSelectSql takes to mean no bounds.
     */
    public Object findMaxValue(Map<String, String> dsmap, String sql, List<Object> params, String dateOrNumber) throws Exception {
        Object maxValue = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        Connection conn = null;

        try {
            conn = getConn(dsmap);
            preparedStatement = conn.prepareStatement(sql);
            resultSet = preparedStatement.executeQuery();
            resultSet.next();
            // The "time" mode reads a Timestamp so the caller can take its milliseconds; any other
            // mode returns the driver's own object, such as a number for a "long" field.
            if ("time".equals(dateOrNumber)) {
                maxValue = resultSet.getTimestamp(1);
            } else {
                maxValue = resultSet.getObject(1);
            }
        } catch (Exception e) {
            logger.error(workFlowParameter.getPluginName() + "  查询计数器最大值失败，sql:" + sql, workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            logger.error(workFlowParameter.getPluginName() + "  失败原因：" + e.getMessage(), workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
            throw e;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                logger.error(workFlowParameter.getPluginName() + "  查询计数器最大值数据库联接回滚失败！", workFlowParameter.getWfCode(), workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
                // Failures while closing are logged and rethrown, which replaces any value this
                // method would have returned.
                throw e;
            }
        }
        return maxValue;
    }


}
