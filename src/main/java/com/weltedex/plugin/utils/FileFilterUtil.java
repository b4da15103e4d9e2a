/*
 * Tracks which files each workflow node has already handled, keeping one record per file either in
 * a JDBC table or in an index store, chosen by the "db_type" key of a connection map.
 * getProperties builds that map from configuration. fileFilter uses it to load the recorded paths
 * for the current workflow code and node, and returns only the files not yet recorded. putList
 * turns one record into JSON, getDBDataPackage pairs those JSON rows with a fixed column list, and
 * excuteRacdRecordInsert writes them as one batch and reports counts. The es_docType name is
 * concatenated into both the select and the insert SQL as the table name.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.tool.FileInfo;
import com.weltedex.common.utils.IDGenerator;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.DataSourceTool;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.input.indexdb.ESQueryBuilder;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileFilterUtil{
	
	/**
	 * Shared by all methods; every message also passes the workflow code, run id and use system
	 * from WorkFlowParameter.
	 */
	private static LoggerAdapter logger=LoggerAdapterFacory.getLoggerAdapter(FileFilterUtil.class);
	/**
	 * 过滤掉当前节点已处理过的文件，返回尚未处理的文件列表
	 */
	public static List<FileInfo>  fileFilter(List<FileInfo> list,WorkFlowParameter workFlowParameter,Map<String, String> dbMap ,String es_docType ) {
		@SuppressWarnings("unused")
		List<FileInfo>   listTmp=new ArrayList<FileInfo>();
		// Used as a set of recorded paths: only whether a key is present matters, since keys and
		// values are the same path.
		Map<String, String> fileMap=new HashMap<String, String>();
		 // Only the JDBC branch runs this SQL, but the failure log below prints it for both
		 // branches; its two placeholders take the workflow code, then the node id.
		 String sql="select filepath from "+es_docType+" where workflow_code=? and NodeCode=?";
	     try {
	    	 
	    	 // A map without "db_type" makes get return null and equals throw; that is caught
	    	 // below, so an empty list is returned.
	    	 if(dbMap.get("db_type").equals("index")) {
	    		 ElasticUtil elasticUtil=new ElasticUtil(workFlowParameter);
	    		 CloudIndexClient cloudIndexClient=elasticUtil.getICloudIndexClient(dbMap);
				 
				 // The two term conditions on workflow_code and NodeCode mirror the WHERE clause
				 // of the SQL form.
				 List<ESQueryBuilder> queryBuilderList=new ArrayList<ESQueryBuilder>();
				 ESQueryBuilder esQueryBuilder=new ESQueryBuilder();
				 
				 esQueryBuilder.setFieldName("workflow_code");
				 esQueryBuilder.setFieldType(Types.VARCHAR);
				 esQueryBuilder.setCondition("term");
				 esQueryBuilder.setValue(workFlowParameter.getWfCode());
				 queryBuilderList.add(esQueryBuilder);
				 
				 esQueryBuilder=new ESQueryBuilder();
				 esQueryBuilder.setFieldName("NodeCode");
				 esQueryBuilder.setFieldType(Types.VARCHAR);
				 esQueryBuilder.setCondition("term");
				 esQueryBuilder.setValue(workFlowParameter.getActivitiNodeId());
				 queryBuilderList.add(esQueryBuilder);
				 
				 
				 fileMap=elasticUtil.excuteSelect( dbMap, queryBuilderList ,cloudIndexClient, es_docType);
	    	 }else {
	    		 // The varargs bind in order to the two placeholders of sql.
	    		 fileMap=queryFilePaths( dbMap, sql , workFlowParameter, workFlowParameter.getWfCode(), workFlowParameter.getActivitiNodeId());
	    	 }
		  
		  //遍历所有数据
		  for(FileInfo fileInfo:list) {
			  // Matching is by exact path string: a record "/data/a.txt" excludes a file with that
			  // path but not one given as "/data/./a.txt".
			  String filePath=fileMap.get(fileInfo.getFilePath());
			  //记录中没有该文件，表明当前节点尚未处理，放入待处理文件列表
			  if(filePath==null) {
				  listTmp.add(fileInfo);
				  continue;
			  }
		  }
		
		}catch(Exception e) {
			// Failures are logged and not rethrown; the list built so far is returned, which is
			// empty when the lookup itself failed, so the caller then sees no pending files.
			logger.error(workFlowParameter.getPluginName()+"  查询读取文件记录，sql:"+sql,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
		    logger.error(workFlowParameter.getPluginName()+"  失败原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
		   
			
		}
		return listTmp;
	}
	
	/**
	 * 从配置文件读取数据库或索引库的连接配置信息
	 * */
	public static Map<String,String> getProperties(){
		// A missing "db.type" makes the equals call below throw. Any value other than "index" is
		// treated as JDBC and read from jdbc.properties.
		String  dbType=ConfigHelper.getValue("db.type");
		Map<String,String> dbMap=new HashMap<String,String>();
		if(!dbType.equals("index")) {
			 Properties properties =ConfigHelper.loadProperties("jdbc.properties");
			 // The map is later handed unchanged to DataSourceTool through getConn, so these key
			 // names must stay as they are.
			 dbMap.put("db_type", dbType);
			 dbMap.put("db_drivename",properties.getProperty("jdbc.driverClassName"));
			 dbMap.put("db_url",properties.getProperty("jdbc.url"));
			 dbMap.put("db_username",properties.getProperty("jdbc.username"));
			 dbMap.put("db_password",properties.getProperty("jdbc.password"));
		}else {
			 dbMap.put("db_type", dbType);
			 // This branch's keys go to ElasticUtil in fileFilter instead of a JDBC connection.
			 dbMap.put("es_cluster", ConfigHelper.getValue("es_cluster"));
			 dbMap.put("ip", ConfigHelper.getValue("ip"));
			 dbMap.put("port",  ConfigHelper.getValue("port"));
			 dbMap.put("es_index",  ConfigHelper.getValue("es_index"));
			 dbMap.put("dg_es_doctype",  ConfigHelper.getValue("dg_es_doctype"));
			 dbMap.put("etl_es_doctype",  ConfigHelper.getValue("etl_es_doctype"));
			 
			 
		}
		
		return dbMap;
	}
	
	/**
	 * 将一条文件处理记录转为json字符串加入列表
	 */
	public static void  putList(List<String> list,String WorkflowCode,String workflowRunId,String NodeCode,String NodeName,String filepath,String fileName,String memo,long createDate,long updateDate) {
		// Key names must equal the DataColumn names in getDBDataPackage, because the insert reads
		// each value by column name. The dates are stored as numbers and turned into Timestamps on
		// insert.
		Map jsonMap = new HashMap();
		jsonMap.put("workflow_code", WorkflowCode);
        jsonMap.put("workflow_run_id", workflowRunId);
        jsonMap.put("NodeCode", NodeCode);
        jsonMap.put("NodeName", NodeName);
        jsonMap.put("filepath",filepath);
        jsonMap.put("fileName",fileName);
        jsonMap.put("memo", memo);
        jsonMap.put("create_date", createDate);
        jsonMap.put("update_date", updateDate);
        list.add(JSON.toJSONString(jsonMap));
	}
	
	
	/**
	 * 用文件处理记录的字段定义和json数据组装数据包
	 * @param listJson
	 * @return
	 */
	public static DBDataPackage getDBDataPackage(List<String> listJson) {
	     // This order sets insert parameters 2 to 10, so it must follow the column order written
	     // in the insert SQL.
	     List<DataColumn> dataColumnList = new ArrayList<DataColumn>();
	     DBDataPackage dbDataPackage = new DBDataPackage();
	     DataColumn dc = new DataColumn();
            dc.setFieldName("workflow_code");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("workflow_run_id");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("NodeCode");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("NodeName");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("filepath");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("fileName");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("memo");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            // Declared VARCHAR, but the insert method recognises create_date and update_date by
            // name and binds a Timestamp instead.
            dc.setFieldName("create_date");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dc = new DataColumn();
            dc.setFieldName("update_date");
            dc.setFieldType(Types.VARCHAR);
            dataColumnList.add(dc);
            dbDataPackage.setListDataJson(listJson);
            dbDataPackage.setDataColumnList(dataColumnList);
            return dbDataPackage;
        }
	
	/**
	 * 返回以filepath为键和值的hashmap
	 * @param dbMap
	 * @param sql
	 * @param workFlowParameter
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String>  findFileList(Map<String, String> dbMap,String sql,WorkFlowParameter workFlowParameter) throws Exception{
			// No parameters are passed, so sql given here must have no placeholders.
			return queryFilePaths(dbMap, sql, workFlowParameter);
		}

	/**
	 * params are bound to placeholders 1, 2, … in the order given.
	 */
	private static Map<String, String>  queryFilePaths(Map<String, String> dbMap,String sql,WorkFlowParameter workFlowParameter,Object... params) throws Exception{
			Map<String, String>  map=new HashMap<String, String>();
			PreparedStatement preparedStatement=null;
			ResultSet resultSet=null;
			Connection conn =null;
			String filePath="";
			try {
				 conn = getConn(dbMap,workFlowParameter);
				 preparedStatement = conn.prepareStatement(sql);
				 for (int i = 0; i < params.length; i++) {
					 preparedStatement.setObject(i + 1, params[i]);
				 }
				 resultSet=preparedStatement.executeQuery();
				 while (resultSet.next()) {
						 // Column 1 is cast to String, so a non-string column throws
						 // ClassCastException, which is logged and rethrown. Duplicate paths
						 // collapse into one key.
						 filePath=(String) resultSet.getObject(1);
		                map.put(filePath, filePath);
		            }
			} catch (Exception e) {
				logger.error(workFlowParameter.getPluginName()+"  查询读取文件记录，sql:"+sql,workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
			    logger.error(workFlowParameter.getPluginName()+"  失败原因："+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
			    // Rethrown after logging; the finally block still closes result set, statement and
			    // connection, in the reverse of the order they were opened.
			    throw e;
			}
			finally {
				// A close failure is also rethrown, and because it is thrown from finally, it
				// replaces any exception already propagating from the try block.
				try {
					if (resultSet!=null) {
						resultSet.close();
					}
					if (preparedStatement!=null) {
						preparedStatement.close();
					}
					if (conn!=null) {
						conn.close();
					}
				} 
			    catch (Exception e) {
					logger.error(workFlowParameter.getPluginName()+"  查询读取文件记录数据库连接关闭失败！",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
					throw e ;
				}
			}
			return  map;
		}
	  /**
	    * 获取数据库连接
	    * @param dsmap
	    * @return
	    */
	  public static Connection getConn(Map<String, String> dsmap,WorkFlowParameter workFlowParameter){
		  // Failures are logged and swallowed, so callers can get null. In queryFilePaths a null
		  // connection then fails at prepareStatement, and that error is rethrown.
		  Connection conn=null;
		  DataSourceTool dataSourceTool=DataSourceTool.init();
		  try {
			  // The data source result is cast to Connection, so the map given must describe a
			  // JDBC source.
			  conn=(Connection)dataSourceTool.getDataSource(dsmap);
			  if(conn==null){
				  throw new Exception("数据链接失败");
			  }
			  
		  } catch (Exception e) {
			  logger.error(workFlowParameter.getPluginName()+" 数据链接失败！ ",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
			  e.printStackTrace();
		  }
		  return conn;
	  }
	  
	  /**
		 * 数据库插入文件处理记录
		 * @param conn
		 * @param workFlowParameter
		 * @param dbDataPackage
		 * @param es_docType
		 * @throws Exception
		 */
	public static Map<String, Object>  excuteRacdRecordInsert(Connection conn,WorkFlowParameter workFlowParameter,DBDataPackage dbDataPackage,String es_docType) throws Exception{

		  // The result holds one entry, "log", with the read, output, error and reject counts and
		  // a status of "1" for success or "0" for any failure.
		  Map<String, Object>  reMap=new HashMap<String, Object> ();
		  PreparedStatement pstmt = null;
		  Map<String, Object> logMap=new HashMap<String, Object> ();
		  
		  StringBuffer errorMemo =null;
		  int readNum = 0;
		  int outputNum = 0;
		  int errorNum = 0;
		  // Nothing in this method changes rejectNum, so it is always reported as 0.
		  int rejectNum = 0;
		  String status="1";
		  List<String> listOids=new ArrayList<String>();
		 
		  try {
				List<DataColumn> dataColumnList=dbDataPackage.getDataColumnList();
				if(dbDataPackage.getListDataJson()!=null){
     				readNum = dbDataPackage.getListDataJson().size();
    				// The id column comes first, filled from IDGenerator; the nine record columns
    				// follow in the package's column order.
    				String insertSQL = "INSERT INTO "+es_docType+"(id,workflow_code,workflow_run_id,NodeCode,NodeName,filepath,fileName,memo,create_date,update_date) VALUES (?, ?, ?, ? ,?, ?, ?, ?,?,?)";
    				pstmt = conn.prepareStatement(insertSQL);
    					for (String jsonRowMapStr:dbDataPackage.getListDataJson()) {
    						int count=1;
    						// Each row is parsed on its own. The (long) cast of a date value needs
    						// the parsed number to be a Long; anything else fails only this row.
    						Map<String, Object> dataMap=JSON.parseObject(jsonRowMapStr, Map.class);
    							try{
    								errorMemo= new StringBuffer();
    								pstmt.setObject(count, IDGenerator.getID());
                                    count++;
    								for (DataColumn dc : dataColumnList) {
    										  if(dc.getFieldName().equals("create_date")||dc.getFieldName().equals("update_date")){
    					                                    pstmt.setObject(count, (new Timestamp((long)dataMap.get(dc.getFieldName()))));
    					                                    count++;
    											} else{	
    												pstmt.setObject(count, dataMap.get(dc.getFieldName()));
    					                            count++;
        									}
    								}
    								pstmt.addBatch();      
    								outputNum++;
    							}catch (Exception convertError) {
    								convertError.printStackTrace();
    								errorNum++;
    								status="0";
    								ErrorDataLogUtil.sendErrorData(workFlowParameter,dataMap,"error",errorMemo.toString(),convertError,workFlowParameter.getUseSystem());
    							}
        					}
    					
    					// The method commits and rolls back but never closes conn. The caller owns
    					// the connection and must have auto-commit turned off for this transaction
    					// handling to apply.
    					pstmt.executeBatch();
    					conn.commit();
    					logger.info(workFlowParameter.getPluginName()+"  数据插入成功: "+outputNum+"条",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
				}
                       
				}catch (Exception e) {
					e.printStackTrace();
					try {
						
	                // A batch or commit failure overrides the per-row counts: every read row
	                // counts as an error, output becomes 0, and the whole package goes to the
	                // error log.
	                errorNum=readNum;
					outputNum=0;
					status="0";
					conn.rollback();
					logger.info(workFlowParameter.getPluginName()+"  插入失败: "+readNum+"条",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
					logger.info(workFlowParameter.getPluginName()+"  失败原因: "+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
					ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter,dbDataPackage,"error",e,workFlowParameter.getUseSystem());
					}catch (Exception e1) {
						logger.error(workFlowParameter.getPluginName()+"  回滚失败: "+readNum+"条",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
		                logger.error(workFlowParameter.getPluginName()+"  失败原因: "+e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
		                e1.printStackTrace();
		            }
					
			        }finally {
			    		
			    		// Runs on success and on failure alike, so the caller always receives
			    		// counts.
			    		logMap.put("readNum", readNum);
			    		logMap.put("outPutDataNum", outputNum);
			    		logMap.put("errorNum", errorNum);
			    		logMap.put("rejectNum", rejectNum);
			    		logMap.put("status", status);
			    		
			    		reMap.put("log", logMap);
			    		try {
			    		
			    			if (pstmt!=null) {
			    				pstmt.close();
			    				pstmt=null;
							} 
			    			
						} catch (Exception e) {
							logger.error(workFlowParameter.getPluginName()+"  关闭prepareStatement失败!",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
							logger.error(workFlowParameter.getPluginName()+"  关闭prepareStatement失败原因："+ e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
							e.printStackTrace();
						}
			        }
			    return reMap;
			  }

}
