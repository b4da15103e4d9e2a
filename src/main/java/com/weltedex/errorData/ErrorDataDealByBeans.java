/*
 * Replays a caller-supplied list of error records directly, without querying the error index. It
 * groups the records' original data into batches of at most 10000 and runs one Ignite task per
 * batch. Each task bulk-indexes its batch into the target index from the request's data source and
 * drops the entries whose indexing failed. It then bulk-updates the configured error index,
 * setting isProcessor to "1" for the remaining entries, keyed by _index_id. The Ignite client and
 * the configuration values are fetched before the empty-list check, so they are read even when
 * nothing is replayed; the method returns true unless an exception escapes.
 */
package com.weltedex.errorData;

import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.entity.dg.DgWorkflowErrordataLog;
import com.weltedex.plugin.BaseIgniteUtil;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.log4j.Logger;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class ErrorDataDealByBeans {
	
	private static Logger logger   = Logger.getLogger(ErrorDataDealByBeans.class);
	
	public boolean deal(ErrorDataDealParameters errorDataDealParameters) throws Exception{
		 
		 Collection<Boolean> list = null;
		 Ignite ignite = null;
		 
		 String errorDataDocType = ConfigHelper.getValue("es_errordata_dg_doctype");
	     String dg_index = ConfigHelper.getValue("es_index");
	     
		 ignite = BaseIgniteUtil.getZkpIgniteClient();
         IgniteCompute compute = ignite.compute();
         ErrorDataDealUtil errorDataDealUtil = new ErrorDataDealUtil();
         Collection<IgniteCallable<Boolean>> igniteTasks = new ArrayList<>();
         
		 if(errorDataDealParameters != null && errorDataDealParameters.getList() != null && errorDataDealParameters.getList().size()>0) {
			 
			    List<DgWorkflowErrordataLog> dataList = errorDataDealParameters.getList();
				String workFlowCode = dataList.get(0).getWorkflowCode();
				String workFlowRunId = dataList.get(0).getWorkflowRunId();
				
				BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
				QueryBuilder workFlowCodeBuilder = QueryBuilders.termQuery("workflow_code", workFlowCode);
				QueryBuilder workFlowRunIdBuilder = QueryBuilders.termQuery("workflow_run_id", workFlowRunId);
				
				boolQueryBuilder.must(workFlowCodeBuilder);
				boolQueryBuilder.must(workFlowRunIdBuilder);
				
				// taskDataList parses each record's errordata JSON and tags the original data with
				// the record id as _index_id, which later keys the processed-flag update.
				List<List<Map<String,Object>>> taskData = errorDataDealUtil.taskDataList(dataList);
			         
			     for (List<Map<String,Object>> listMap: taskData) {	
		    		 // The Serializable cast lets Ignite ship the lambda; it captures the whole
		    		 // parameters object and reads the data source on the node that runs it.
		    		 igniteTasks.add((IgniteCallable<Boolean> & Serializable) () -> {
		                  Boolean dealFlag = true;
		                  Map<String,String> dataSourceMap = errorDataDealParameters.getDataSource();
		                  CloudIndexClient cloudIndexClient = null;
		                  try {
		                	cloudIndexClient = errorDataDealUtil.getICloudIndexClient(dataSourceMap);
		    				String index = dataSourceMap.get("es_index");
		    				String docType = dataSourceMap.get("es_doctype");
		    				// removeFailObject treats the keys of the returned map as positions in
		    				// listMap, each flagged true or false for that document.
		    				Map<Integer,Boolean> inserMap = cloudIndexClient.bulkIndex(index, docType, listMap, true);	
		    				// Failed entries leave the captured batch here, so only documents that
		    				// reached the target index get marked processed, while failed ones
		    				// keep their isProcessor value and can be replayed later.
		    				errorDataDealUtil.removeFailObject(inserMap,listMap);
		    				// mark the successfully re-indexed records as processed
		    				if(listMap != null) {
		    					// Built from the entries left after removal, each update carries
		    					// only the entry's _index_id and isProcessor set to "1".
		    					List<Map<String,Object>> updateList = new ArrayList<Map<String,Object>>();
		    					for(Map<String,Object> map : listMap) {
		    						Map updateMap = new HashMap<String,Object>();
		    						updateMap.put("_index_id", map.get("_index_id"));
		    						updateMap.put("isProcessor", "1");
		    						updateList.add(updateMap);
		    					}
		    					// The update goes to the configured error index and doc type, not
		    					// to the target index from the data source.
		    					Map<Integer,Boolean> updateMap = cloudIndexClient.bulkUpdate(dg_index, errorDataDocType, updateList, true);
			    				logger.info("doc:"+errorDataDocType);
			    				logger.info("data:"+updateList);
			    				logger.info("update:"+updateMap);
		    				}	
		                	logger.info(" deal success !");
		                	
		                  } catch (Exception e) {
		                      dealFlag = false;
		                      e.printStackTrace();
		                      logger.info(" deal fail !");
		                      // Rethrowing makes compute.call fail as a whole rather than this
		                      // batch returning false.
		                      throw e;
		                  }finally {
		                      if (cloudIndexClient != null) {
		                         try {
		                        	 // The task owns the client it opened and closes it even when
		                        	 // indexing failed.
		                        	 cloudIndexClient.close();
		                         }catch(Exception e) {
		                         	e.printStackTrace();
		                         	throw e;
		                         }
		                      }
		                  }
		                  return dealFlag;
		                 }
		             );
		    	 }
			     
			     if(igniteTasks != null && igniteTasks.size()>0) {
			         // Blocks until every batch task has finished, and surfaces a task's exception
			         // if one failed.
			         list = compute.call(igniteTasks);	
			     }	
		 }
		 
		 // True whenever no exception escaped, also for a null or empty list.
		 return true;
	}

}
