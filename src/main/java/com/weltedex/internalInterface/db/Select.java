/*
 * JDBC helpers behind DbSelect: they get a connection from a data source map, count a query's
 * rows, wrap the query in a paging query for the database dialect, and run it so that each row
 * comes back as a JSON string. Page computes the paging values, which are written into the
 * DataPackage passed in. Condition values are bound by position with setObject, in list order, for
 * both the count query and the page query, so the SQL must hold one "?" per condition in that
 * order. Two further converters turn raw values into typed values, based on a target SQL type and
 * an optional date or number pattern.
 */
package com.weltedex.internalInterface.db;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.common.tool.DateUtil;
import com.weltedex.internalInterface.Condition;
import com.weltedex.internalInterface.DataPackage;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.plugin.utils.DataConvertUtil;
import com.weltedex.workflow.db.DataColumn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Select {
	/**
	 * Messages from this class are logged under the DbSelect logger category.
	 */
	private static Logger logger = Logger.getLogger(DbSelect.class);
	
	public Connection getConn(Map<String, String> dsmap) {
		// Any failure is caught and logged rather than thrown, so the caller gets null and fails
		// only when it first uses the connection, for example in prepareStatement.
		Connection conn = null;
		DataSourceTool dataSourceTool = DataSourceTool.init();
    	try {
    		conn =	(Connection) dataSourceTool.getDataSource(dsmap);
    		if(conn == null){
    			throw new Exception("数据链接失败");
    		}
		} catch (Exception e) {
			logger.error(" 数据链接失败！ ");
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Overload without conditions: the SQL must contain no placeholders.
	 */
	public int getRowTotal(Connection conn,String sql) throws Exception{
		return getRowTotal(conn, sql, null);
	}
	
	public int getRowTotal(Connection conn,String sql,List<Condition >conditionList) throws Exception{
		// Wraps sql as a derived table named counttable and reads the single count. Example:
		// "select * from t" becomes " select count(1) from (select * from t)  counttable ".
		int rowTotal = 0;//结果
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		String countSql = null;
		
		try {
			//组装sql，统计 sql总共有多少数据量
			countSql = " select count(1) from ("+sql+") "+" counttable ";
			
			preparedStatement = conn.prepareStatement(countSql);
			
			// JDBC parameters start at 1, so condition i binds placeholder i+1.
			if(conditionList!= null && conditionList.size()>0){
			    for (int i = 0; i < conditionList.size(); i++) {
			    	preparedStatement.setObject((i + 1), conditionList.get(i).getFieldValue());
				}
			}
			
			resultSet = preparedStatement.executeQuery();
			// An aggregate count with no GROUP BY always yields exactly one row, so the result of
			// next() is not checked.
			resultSet.next();
			rowTotal = resultSet.getInt(1);
		} catch (Exception e) {
			logger.error("  统计数据量失败，sql:"+countSql);
			e.printStackTrace();
			// The error is rethrown after logging; the finally block still closes the result set
			// first and the statement after it.
			throw e;
		}finally{
			try {
				if(resultSet != null){
					resultSet.close();
				}
				if(preparedStatement != null){
					preparedStatement.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return rowTotal;
	}

	public List<String> excuteSelectSql(Connection conn, String sql,int currentPage,int pageSize,List<Condition >conditionList) throws Exception{
		// Runs SQL that is already paged and returns one JSON object string per row, keyed by
		// column label, in result order. Numbers come back as the driver's string form, so an
		// INTEGER column ID holding 7 is stored as the string "7".
		List<String> reList = new ArrayList<String> ();//结果
		
		PreparedStatement preparedStatement = null;//准备语句
		ResultSet resultSet = null;//结果集
		
		try {
			preparedStatement = conn.prepareStatement(sql);
			
			if(conditionList!= null && conditionList.size()>0){
			    for (int i = 0; i < conditionList.size(); i++) {
			    	preparedStatement.setObject((i + 1), conditionList.get(i).getFieldValue());
				}
			}
			
			resultSet = preparedStatement.executeQuery();
			ResultSetMetaData metaData = resultSet.getMetaData();
			
			generatorColumnListBy(metaData);//生成通用的列表格式
			
			int columnCount = metaData.getColumnCount();
			
			Object value = null;
			Object data = null;
			Map<String,Object> rowMap = null;
			
			while (resultSet.next()) {
		        rowMap = new HashMap<String,Object>();
	            for (int i = 1; i <= columnCount; i++) {
	    			// getObject is read first only to detect SQL NULL. Non-null values are read
	    			// again through getString for type handling, and a null value is put under its
	    			// label as null.
	    			value = resultSet.getObject(i);
	    			if(value != null ){
	    				data = getString(resultSet, metaData, i);
	    				// Labels are used as map keys, so when two columns share a label only the
	    				// later column's value is kept.
	    				rowMap.put(metaData.getColumnLabel(i), data);
	    			}else{
	    				rowMap.put(metaData.getColumnLabel(i), null);
	    			}
	    		}
	            reList.add(JSON.toJSONString(rowMap));
	        }
		} catch (Exception e) {
			logger.error("出错原因："+e.getMessage());
			throw e;
		}finally{
			try {
				if(resultSet != null){
					resultSet.close();
				}
				if(preparedStatement != null){
					preparedStatement.close();
				}
			} catch (Exception e) {
				logger.info("出错原因："+e.getMessage());
				throw e;
			}
		}
		return reList;
	}
	
	
	/**
	 * 不同类型数据的获取
	 * @param ResultSet resultSet
	 * @param ResultSetMetaData metaData
	 * @param int columnIndex
	 * @return
	 * @throws Exception
	 */
	public Object getString(ResultSet resultSet, ResultSetMetaData metaData ,int columnIndex) throws Exception {
        Object value = null;
        // DATE, TIME and TIMESTAMP columns become java.util.Date built from their epoch
        // milliseconds. Every other type, numbers included, is returned as the driver's string.
        // For date-like columns the getter is called twice, once for the null check and once for
        // the value.
        switch (metaData.getColumnType(columnIndex)) {
	    	case Types.DATE:
	    		value = resultSet.getDate(columnIndex) == null ? null : new Date(resultSet.getDate(columnIndex).getTime());
	    		break;
	    	case Types.TIME:
	    		value = resultSet.getTime(columnIndex) == null ? null : new Date(resultSet.getTime(columnIndex).getTime());
	    		break;
	    	case Types.TIMESTAMP:
	    		value =  resultSet.getTimestamp(columnIndex) == null ? null : new Date(resultSet.getTimestamp(columnIndex).getTime());
	    		break;
	    	default:
	    		value =  resultSet.getString(columnIndex);
	    		break;
    	}
        return value;
    }
	
	
	/**
	 * 根据resultSet 数据结果 生成 对应的 dataColumnList集合 ，方便展示数据
	 * @param ResultSetMetaData metaData
	 * @return List<DataColumn>
	 * @throws Exception
	 */
	public List<DataColumn> generatorColumnListBy(ResultSetMetaData metaData) throws Exception{
		
		// Builds one DataColumn per result column, in column order, from the column name, label,
		// numeric JDBC type and type name; null metadata gives an empty list.
		List<DataColumn> dataColumnList  = new ArrayList<DataColumn>();
		if(metaData != null){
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
	 * 基础SQL分页
	 * @param pageSize 页面
	 * @param currentPage 当前页
	 * @param rowTotal 总共有多少数据
	 * @param TaskDataPackage 由于此类无法返回sql（无法获取，只能通过分页工具）所以通过包名，带进去
	 * @param sortField 排序
	 * @param sortType 排序
	 * @return 分页后的sql
	 */
	public  String generatorPageSQL(String DBType,String primarySQL,int pageSize, int currentPage, int rowTotal,DataPackage TaskDataPackage,String sortField,String sortType){
		
		// Page derives start and end row numbers from page size, total rows and the requested
		// page. The page size and page number read back from Page, not the raw arguments, are
		// stored in TaskDataPackage, and that page number is what getPageSql receives.
		String pageSQL = null;
		Page page = new Page(pageSize,rowTotal);
		page.setPageNum(currentPage);
		int startRowNum = page.getStartRowNum();
		int endRowNum = page.getEndRowNum();
		
		TaskDataPackage.setPagerSize(page.getPageSize());//页面大小
		TaskDataPackage.setCurrentPage(page.getPageNum());//当前页
		TaskDataPackage.setTotalPage(page.getTotalPageNum());//总共页
		
		pageSQL = getPageSql(DBType,primarySQL,startRowNum,endRowNum,pageSize,page.getPageNum(),sortField,sortType);
		
		return pageSQL;
	}
	
	/**
	 * 根据 startRowNum endRowNum 页面大小 当前页数 转变 sql参数
	 * 生成分页数据
	 * @return
	 */
	private String getPageSql(String DBType,String primarySQL,int startRowNum,int endRowNum,int pageSize,int pageNumber,String sortField,String sortType) {
		// The dialect is chosen by an exact, case-sensitive match on DBType. ORDER BY is appended
		// only when both sortField and sortType are non-empty, and both are inserted as plain
		// text.
		StringBuffer sql = new StringBuffer();
		
		// MySQL uses LIMIT offset,count. Example: startRowNum 20 and pageSize 10 give " ) as a
		// limit  20,10 ", which returns rows 21 to 30.
		if("MySQL".equals(DBType)){//mysql
			sql.append(" Select * from ( ");
				sql.append(primarySQL);
				if(sortField!=null && !"".equals(sortField) && sortType!=null && !"".equals(sortType)){
					sql.append(" order by "+sortField+" "+sortType);
				}
			sql.append( " ) as a limit  ");
			sql.append(startRowNum);
			sql.append(",");
			sql.append( pageSize+" ");
		}else if("Oracle".equals(DBType)){
			// Oracle numbers rows with rownum as iswaprn in an inner query capped at endRowNum,
			// then keeps the rows above startRowNum. Example: start 20 and end 30 keep iswaprn 21
			// to 30.
			sql.append("Select *  from (Select a. * ,rownum iswaprn from ( ");
				sql.append(primarySQL);
				if(sortField!=null && !"".equals(sortField) && sortType!=null && !"".equals(sortType)){
					sql.append(" order by "+sortField+" "+sortType);
				}
				sql.append(" ) a where rownum<=");//小于等于最大值
				sql.append(endRowNum);
				sql.append(" )  where iswaprn>");//大于最小值
				sql.append(startRowNum);
		}else if("DB2".equals(DBType)){
			// DB2 numbers rows with ROW_NUMBER() OVER() and keeps ROWNUM greater than startRowNum
			// and at most endRowNum.
			sql.append("Select * from (Select ROW_NUMBER() OVER() AS ROWNUM ,a.*  from ( ");
				sql.append(primarySQL);
				if(sortField!=null && !"".equals(sortField) && sortType!=null && !"".equals(sortType)){
					sql.append(" order by "+sortField+" "+sortType);
				}
				
				sql.append(" ) as a)  as r where r.ROWNUM<=");//小于等于最大值
				sql.append(endRowNum);
				sql.append(" and r.ROWNUM>");//大于最小值
				sql.append(startRowNum);
		}else if("sqlserver".equals(DBType)){
		    // SQL Server takes the first startRowNum+pageSize rows with TOP, tags each with a
		    // constant tempcolumn so that row_number() has a column to order by, then drops the
		    // first startRowNum. Example: start 20 and pageSize 10 give top 30 and
		    // temprownumber>20, which is rows 21 to 30.
		    sql.append("select * ");
		    sql.append("from ("); 
            sql.append("select row_number() over(order by  tempcolumn)temprownumber,*"); 
            sql.append("from ("); 
            sql.append("select top "+(startRowNum+pageSize)+"  tempcolumn=0,* from ( select * from ("+primarySQL+" )aafirst ) aatow  "); 
            if(sortField!=null && !"".equals(sortField) && sortType!=null && !"".equals(sortType)){
                sql.append(" order by "+sortField+" "+sortType);
            }
            sql.append(" )aathree");
	        sql.append(")aafour where temprownumber>"+startRowNum+" ");
		}else{
		    // Any other DBType gives an empty string, which the caller then runs as the page
		    // query.
		    sql.append("");
		}
		
		return sql.toString();
	}
	
	
	    /**
         * 将插件的数据值 根据 数据类型 进行 封装
         * @param destSqlTypes
         * @param destFormat
         * @param data
         * @return
         * @throws Exception
         */
        public Object getObjectBySQLType(int destSqlTypes,String  destFormat,Object data,Connection connection) throws Exception {
            // Returns null when the type is 0 or data is null or empty; otherwise it converts data
            // according to the target type.
            Object value  = null;
            
            if(destSqlTypes != 0 && data != null && !"".equals(data)){
                switch (destSqlTypes) {
                
                    case Types.NVARCHAR:
                    case Types.OTHER:
                    case Types.VARCHAR:
                    case Types.NCHAR: 
                        
                        // A pattern holding a date or time token (yyyy, dd, ss, or MM or HH in
                        // either case, so mm also counts) treats data as epoch milliseconds and
                        // formats it with DateUtil. Otherwise a pattern holding 0 is treated as a
                        // number format.
                        if(destFormat != null && !"".equals(destFormat) ){//时间格式化
                            if((destFormat.indexOf("yyyy")>=0|| destFormat.indexOf("yyyy")>=0 || destFormat.toUpperCase().indexOf("MM")>=0 || destFormat.indexOf("dd")>=0
                                    || destFormat.toUpperCase().indexOf("HH")>=0 || destFormat.indexOf("ss")>=0 )){
                                value = DateUtil.formatDate(new java.sql.Date(Long.parseLong(String.valueOf(data))), destFormat);
                            }else if (destFormat.indexOf("0")>=0){//数字格式化
                                value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                            }else{
                                // A pattern with neither kind of token returns data unchanged,
                                // without turning it into a String.
                                value = data;
                            }
                        }else{
                            value = String.valueOf(data);
                        }
                        break;
                    // CHAR follows the same pattern rules as the character types above.
                    case Types.CHAR:
                        if(destFormat != null && !"".equals(destFormat) ){
                            if((destFormat.indexOf("yyyy")>=0|| destFormat.indexOf("yyyy")>=0 || destFormat.toUpperCase().indexOf("MM")>=0 || destFormat.indexOf("dd")>=0
                                    || destFormat.toUpperCase().indexOf("HH")>=0 || destFormat.indexOf("ss")>=0 )){
                                value = DateUtil.formatDate(new java.sql.Date(Long.parseLong(String.valueOf(data))), destFormat);
                            }else if (destFormat.indexOf("0")>=0){
                                value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                            }else{
                                value = data;
                            }
                        }else{
                            value = String.valueOf(data);
                        }
                        break;
                    // Time-based targets expect epoch milliseconds as a number or as text;
                    // anything else makes parseLong throw NumberFormatException.
                    case Types.TIME:
                        value = new Time(Long.parseLong(String.valueOf(data)));
                        break;
                    case Types.TIMESTAMP:
                        value = new Timestamp(Long.parseLong(String.valueOf(data)));
                        break;
                    // DATE targets are also built as a Timestamp, so the time of day is kept.
                    case Types.DATE:
                        value = new Timestamp(Long.parseLong(String.valueOf(data)));
                        break;
                        
                    case Types.DECIMAL:    
                    case Types.DOUBLE: 
                    case Types.NUMERIC:
                    case Types.FLOAT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.BIGINT:
                    case Types.TINYINT:
                        // Numeric targets are reformatted only when the pattern contains 0; a null
                        // or empty pattern leaves data as it is.
                        if( destFormat != null && destFormat.indexOf("0")>=0){
                            value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                        }else {
                            value = data;
                        }
                        break;
                    default :
                        value = data;
                        break;
                }
            }
            return value;
        } 
	 
	 

        /**
         * 将对应的值，根据sqltype 类型进行自动的类型转换
         * @param sqlTypes 数据库类型
         * @param destFormat  格式化对象
         * @param data 原始字符串数据
         * @param preSatement 准备语句
         * @param order 参数位置
         * @throws Exception 
         */
         public void setStatementBySqltypeValue(int sqlTypes,String destFormat,String data,PreparedStatement preSatement,int order) throws Exception{
             
             // Binds data at parameter position order. When the type is 0 or data is null or
             // empty, data is handed to setObject without change.
             if(sqlTypes != 0 && data != null && !"".equals(data)){
                 
                 switch (sqlTypes) {
                    case Types.NVARCHAR:
                    case Types.VARCHAR:
                    case Types.NCHAR: 
                    // Character types bind a String after the same date or number pattern rules as
                    // getObjectBySQLType; OTHER is not in this group here and falls to the
                    // default.
                    case Types.CHAR:
                        String value = null;
                        if(destFormat != null && !"".equals(destFormat) ){
                            if((destFormat.indexOf("yyyy")>=0|| destFormat.indexOf("yyyy")>=0 || destFormat.toUpperCase().indexOf("MM")>=0 || destFormat.indexOf("dd")>=0
                                    || destFormat.toUpperCase().indexOf("HH")>=0 || destFormat.indexOf("ss")>=0 )){
                                value = DateUtil.formatDate(new java.sql.Date(Long.parseLong(String.valueOf(data))), destFormat);
                            }else if (destFormat.indexOf("0")>=0){
                                value = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                            }else{
                                value = data;
                            }
                        }else{
                            value = String.valueOf(data);
                        }
                        preSatement.setString(order, value);
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                        // DATE and TIMESTAMP both bind a Timestamp parsed from epoch milliseconds;
                        // non-numeric text makes parseLong throw.
                        Timestamp timestamp = new Timestamp(Long.parseLong(data));
                        preSatement.setTimestamp(order, timestamp);
                        break;
                  
                    case Types.DECIMAL:    
                    case Types.DOUBLE: 
                    case Types.NUMERIC:
                    case Types.FLOAT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.BIGINT:
                    case Types.TINYINT:
                        String valuex = null;
                        if(destFormat != null && destFormat.indexOf("0")>=0 ){
                            valuex = DataConvertUtil.stringToNumberFornatString(String.valueOf(data), destFormat);
                        }else{
                            valuex = data;
                        }
                        // Numeric values are bound as String objects through setObject, so the
                        // driver performs any conversion.
                        preSatement.setObject(order,valuex);
                    
                          break;
                    case Types.TIME:
                        Time times = new Time(Long.parseLong(data));
                            preSatement.setTime(order, times);
                        break;
                    
                    default :
                        // Types not listed above bind the raw text with setString.
                        preSatement.setString(order, data);
                        break;
                 }
            }else {
                preSatement.setObject(order, data);
            }
         } 
	
}
