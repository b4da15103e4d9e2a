/*
 * Replays the stored error records of one workflow run by splitting them into pages and running
 * one Ignite task per page across the cluster. The workflow code and run id of the first list
 * entry feed a term query that selects the run's records in the error index. The count of those
 * records sets the number of pages. Each task re-indexes its page into the target index named by
 * the data source and marks those records processed. The method waits for all tasks and returns
 * true whenever no exception escapes, including when the list is null or empty.
 */
package com.weltedex.errorData;

import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.entity.dg.DgWorkflowErrordataLog;
import com.weltedex.plugin.BaseIgniteUtil;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.lang.IgniteCallable;
import org.apache.log4j.Logger;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class ErrorDataDealByBatch {
	
	private static Logger logger   = Logger.getLogger(ErrorDataDealByBatch.class);
	
	public boolean deal(ErrorDataDealParameters errorDataDealParameters) throws Exception{
		
		if(errorDataDealParameters != null && errorDataDealParameters.getList() != null && errorDataDealParameters.getList().size()>0) {
			
			 Collection<Boolean> list = null;
			 Ignite ignite = null;
			 // Rows per page handed to each Page object, and so the most records a single task
			 // reads.
			 int defaultPageSize = 10000;
			 Map<String,String> dataSourceMap = errorDataDealParameters.getDataSource();
			 // The compute facade of this client runs the page tasks on the cluster's nodes.
			 ignite = BaseIgniteUtil.getZkpIgniteClient();
		     IgniteCompute compute = ignite.compute();
		     
		     // This es_index comes from the request's data source and names the target index for
		     // replayed documents; the es_index read from configuration below names the index
		     // holding the error records.
		     String index = dataSourceMap.get("es_index");
		     
		     // Only the first entry supplies the workflow code and run id; the other entries are
		     // not read here.
		     DgWorkflowErrordataLog dgWorkflowErrordataLog = errorDataDealParameters.getList().get(0);
		     
		     String errorDataDocType = ConfigHelper.getValue("es_errordata_dg_doctype");
		     String dg_index = ConfigHelper.getValue("es_index");
		     String docType = dataSourceMap.get("es_doctype"); 	
		     
		     // every error record of this workflow run: the pages run at once and replaying marks
		     // records processed, so paging over the unprocessed ones only would shift the later pages
		     BoolQueryBuilder boolQueryBuilderTotal = QueryBuilders.boolQuery();
		     QueryBuilder workFlowCodeBuilder = QueryBuilders.termQuery("workflow_code", dgWorkflowErrordataLog.getWorkflowCode());
		     QueryBuilder workFlowRunIdBuilder = QueryBuilders.termQuery("workflow_run_id", dgWorkflowErrordataLog.getWorkflowRunId());
		     
		     boolQueryBuilderTotal.must(workFlowCodeBuilder);
		     boolQueryBuilderTotal.must(workFlowRunIdBuilder);
		     
		     ErrorDataDealUtil errorDataDealUtil = new ErrorDataDealUtil();
		     // Counting opens and closes its own client, and the count fixes every page before any
		     // task is created.
		     int rowTotal = errorDataDealUtil.getTotalByQuery(dataSourceMap, boolQueryBuilderTotal,dg_index,errorDataDocType);
		     
		     List<Page> pageSQLList = errorDataDealUtil.generatorPageSQLList(defaultPageSize, rowTotal);
		     
		     Collection<IgniteCallable<Boolean>> igniteTasks = new ArrayList<>();
		     
		     if(pageSQLList != null && pageSQLList.size()>0) {
		    	 for(Page page : pageSQLList) {
		    		 
		    		 // The intersection cast makes the lambda Serializable so Ignite can send it
		    		 // to the node that runs it.
		    		 igniteTasks.add((IgniteCallable<Boolean> & Serializable) () -> {
		                  Boolean dealFlag = true;
		                  CloudIndexClient cloudIndexClient = null;
		                  try {
		                
		                	// Each task builds its own client from the data source map rather than
		                	// sharing one.
		                	cloudIndexClient = errorDataDealUtil.getICloudIndexClient(dataSourceMap);
		                	errorDataDealUtil.excuteSelectUpdate(cloudIndexClient,index,dg_index,docType,errorDataDocType,boolQueryBuilderTotal, page);
		                	logger.info(" deal success !");
		                	
		                  } catch (Exception e) {
		                      dealFlag = false;
		                      e.printStackTrace();
		                      logger.info(" deal fail !");
		                      // Rethrowing makes compute.call fail as a whole instead of this page
		                      // quietly reporting false.
		                      throw e;
		                  }finally {
		                      if (cloudIndexClient != null) {
		                         try {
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
		     }
		     
		     if(igniteTasks != null && igniteTasks.size()>0) {
		         // Blocks until every page task has finished, and surfaces a task's exception if
		         // one failed.
		         list = compute.call(igniteTasks);	
		     }	
			
		}
		// True reports only that no exception escaped, also when there was nothing to replay.
		return true;
	}
}
