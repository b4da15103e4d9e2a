/*
 * Runs one paged query for a request on the Ignite cluster and returns its DataPackage. A single
 * serializable callable is handed to compute.call. On the node that runs it, the callable opens a
 * JDBC connection from the request's data source map and folds the query conditions into the SQL.
 * It then counts the rows, builds the page query for the database dialect through Select, runs it,
 * and writes a service log entry marked as success or failure.
 */
package com.weltedex.internalInterface.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.weltedex.entity.resource.RsServiceLogs;
import com.weltedex.internalInterface.Condition;
import com.weltedex.internalInterface.DataPackage;
import com.weltedex.internalInterface.set.InternalDBParameter;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.BaseIgniteUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;

/**
 * 可通过客户端直接调用集群 无需写 job定时运行
 * 
 *
 */
public class DbSelect {
    
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(DbSelect.class);
	

	
	public DataPackage generateAndRunTask(InternalDBParameter idbp) throws Exception{
		
		DataPackage reDataPackage = null;//最终返回数据 result
		Collection<DataPackage> list = null;
		
		Ignite ignite = null;
		
		ignite = BaseIgniteUtil.getZkpIgniteClient();
		
		IgniteCompute compute = ignite.compute();
		
		Collection<IgniteCallable<DataPackage>> igniteTasks = new ArrayList<IgniteCallable<DataPackage>>();
		
		// The intersection cast makes the lambda serializable so Ignite can send it to another
		// node; it captures idbp and reads every input from it there.
		igniteTasks.add((IgniteCallable< DataPackage> & Serializable) () -> {
			RsServiceLogs rsServcieLogs=new RsServiceLogs();//服务日志
			rsServcieLogs.setServiceId(idbp.getServiceId());
			rsServcieLogs.setServiceName(idbp.getServiceName());
			rsServcieLogs.setClientId(idbp.getClientId());
			rsServcieLogs.setClientName(idbp.getClientName());
			// The request is logged as JSON with the dataSource property filtered out, so that
			// map's connection settings are left out of the log text.
			rsServcieLogs.setParameter(JSON.toJSONString(idbp, (PropertyFilter) (object, name, value) -> !"dataSource".equals(name)));
			long time1=System.currentTimeMillis();
			rsServcieLogs.setStartDate(new Date(time1));
			
			DataPackage TaskDataPackage = new DataPackage();
			Connection conn = null;
			Select select = new Select();
			Map<String,String> dsmap = idbp.getDataSource();
			// db_type picks the paging dialect in Select.getPageSql; a value it does not match
			// gives an empty page query.
			String DBType = dsmap.get("db_type");
			
	    	try {
	    		TaskDataPackage.setDataColumnList(idbp.getDataColumnList());
	    		
	    		conn = select.getConn(dsmap);//获取连接
	    		String sql = idbp.getSql();
	    		
	    		int currentPage = idbp.getCurrentPage();//当前页
	    		int pageSize = idbp.getPagerSize();//每页大小
	    		
	    		String sortField = idbp.getSortField();//排序字段
	    		String sortType = idbp.getSortType();//排序类型
	    		
	    		List<Condition> conditionList = idbp.getConditionList();//查询条件
	    		idbp.getDataColumnList();
	    		
	    		// Each condition adds one placeholder. The first condition wraps the original SQL
	    		// as subquery r with a WHERE clause, and later ones append AND. Example:
	    		// conditions a = and b > turn "select x" into " select * from ( select x )  r
	    		// where  a = ?  and b > ? ". Placeholders follow list order, which is how Select
	    		// binds each getFieldValue().
	    		if(conditionList!= null && conditionList.size()>0){//查询条件不为空，需要将查询条件添加到sql中
	    			int i = 0;
	    			for(Condition condition : conditionList){
	    				if(i==0){
	    					sql = " select * from ( "+sql+" )  r where  "+ condition.getFieldName() + " "+condition.getCondMark()+" ? ";
	    				}else{
	    					sql = sql + " and "+ condition.getFieldName() + " "+condition.getCondMark()+" ? ";
	    				}
	    				i++;
	    			}
	    		}
	    		
	    		// The count runs on the filtered SQL with the same condition values, so the row
	    		// total and the page count both reflect the filters.
	    		int totalRow = select.getRowTotal(conn, sql,conditionList);//数据总数
	    		
	    		// Besides returning the paged SQL, this call stores page size, current page and
	    		// total pages into TaskDataPackage.
	    		String pageSQL = select.generatorPageSQL(DBType, sql, pageSize, currentPage, totalRow, TaskDataPackage, sortField, sortType);//根据sql分页
	    		
	    		// The condition values are bound again in list order. The paging wrappers only
	    		// surround the SQL and add no placeholders, so the "?" order is unchanged.
	    		List<String > resultList = select.excuteSelectSql(conn, pageSQL, currentPage, pageSize,conditionList);//执行sql
	    		
	    		TaskDataPackage.setListDataJson(resultList);//数据
	    		
	    		//记录服务日志
				long time2=System.currentTimeMillis();
				rsServcieLogs.setEndDate(new Date(time2));
				rsServcieLogs.setDuration(String.valueOf(time2-time1));//毫秒
				rsServcieLogs.setStatus("1");//成功
				rsServcieLogs.setLog("执行成功");
				logger.serviceLogInfo(rsServcieLogs);
				
			}catch (Exception e) {
				// The full stack trace is captured as text for the failure log entry, and the
				// exception is then rethrown so that the task itself fails.
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				e.printStackTrace(new PrintWriter(buf, true));
		        String expMessage = buf.toString();
		        buf.close();
				//记录服务日志
				long time2=System.currentTimeMillis();
				rsServcieLogs.setEndDate(new Date(time2));
				rsServcieLogs.setDuration(String.valueOf(time2-time1));//毫秒
				rsServcieLogs.setStatus("0");//失败
				rsServcieLogs.setLog("执行失败："+expMessage);
				logger.serviceLogInfo(rsServcieLogs);
				throw e;
			} finally {
				// The connection is closed whether the query succeeded or failed; an error while
				// closing is only printed.
				try {
					if(conn != null){
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
	    	return TaskDataPackage;
        });
		
		 // Only one task is added, so at most one DataPackage comes back. It is taken as the
		 // result, and null is returned if none arrives.
		 if(igniteTasks!= null && igniteTasks.size()>0 ){
	   		    list = compute.call(igniteTasks);
	   			if(list!= null && list.iterator().hasNext()){
	   				reDataPackage = list.iterator().next();
	   			}
	   		}
		return reDataPackage;
	}
	
}
