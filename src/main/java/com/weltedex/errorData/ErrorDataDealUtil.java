/*
 * Helpers shared by both replay paths. They build a cloud index client from a data source map,
 * count and page the error records of a run, turn stored error records back into their original
 * documents, and re-index one page while marking its records processed. Records travel as maps
 * whose _index_id holds the error record id, and that key links each re-indexed document to the
 * isProcessor update on its error record. Methods that create or receive a client close it before
 * returning, except the two client factories, whose callers must close what they return.
 */
package com.weltedex.errorData;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.entity.dg.DgWorkflowErrordataLog;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;
import com.tscloud.sdk.cloudindexdb.CloudIndexClientConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;

public class ErrorDataDealUtil {
	
	private static Logger logger   = Logger.getLogger(ErrorDataDealUtil.class);
	
	public CloudIndexClient getICloudIndexClient(String ip,int port,String clusterName) throws Exception{

		CloudIndexClientConfig config = new CloudIndexClientConfig();
		config.setClusterName(clusterName); 
		// Transport sniffing is turned on so the client can learn further cluster nodes beyond the
		// single host listed.
		config.setTransportSniff(true); 
		// getByName resolves a host name or a literal address and throws UnknownHostException if
		// it cannot.
		InetSocketTransportAddress host = new InetSocketTransportAddress(InetAddress.getByName(ip), port);
		List<InetSocketTransportAddress> list = new ArrayList<InetSocketTransportAddress>();
		list.add(host);

		config.setHosts(list);
		CloudIndexClient client = new CloudIndexClient(config);
		
		return client;
	}
	
	/**
	 * Synchronized on the util instance, so tasks sharing one instance build clients one at a
	 * time; parseInt throws NumberFormatException if port is missing or not numeric.
	 */
	public synchronized CloudIndexClient getICloudIndexClient(Map<String,String> dsmap) throws Exception{
		
		String ip           = dsmap.get("ip");
		int port            = Integer.parseInt(dsmap.get("port"));
		String clusterName  = dsmap.get("es_cluster");

		return getICloudIndexClient(ip,port,clusterName);
		
	}
	
	/**
	 * Splits the error records into batches of original data, each tagged with its error record id.
	 */
	public List<List<Map<String,Object>>> taskDataList(List<DgWorkflowErrordataLog> dataList){
		 // Batch size; for example, 25000 records become batches of 10000, 10000 and 5000.
		 int defaultPageSize = 10000;
		 List<List<Map<String,Object>>> taskData = new ArrayList<List<Map<String,Object>>>();
		 List<Map<String,Object>> insertList = new ArrayList<Map<String,Object>>();  
         for (int i = 0;i<dataList.size();i++) {	        
        	DgWorkflowErrordataLog dgWorkflowErrordataLog = dataList.get(i);
	        // The errordata JSON holds original_data, which is itself JSON and is parsed a second
	        // time into the document to re-index.
	        Map<String,Object> dataMap = (Map<String,Object>)JSON.parseObject(dgWorkflowErrordataLog.getErrordata(),Map.class);
	        Map inserMap = (Map<String,Object>)JSON.parseObject(String.valueOf(dataMap.get("original_data")), Map.class);
	        inserMap.put("_index_id", dgWorkflowErrordataLog.getId());
			insertList.add(inserMap);
			// A batch is closed after every 10000th record, the remainder is added after the loop,
			// and an empty input gives an empty list.
			if((i+1)%defaultPageSize==0) {
				taskData.add(insertList);
				insertList = new ArrayList<Map<String,Object>>(); 
			}
         }
         if(insertList != null && insertList.size()>0) {
        	 taskData.add(insertList);
         }    
         return taskData;
	}
	
	public int getTotalByQuery(Map<String,String> dsmap,
			BoolQueryBuilder boolQueryBuilderTotal,String dg_index,String errorDataDocType) throws Exception{
		
		 int rowTotal = 0;
		 CloudIndexClient cloudIndexClient = null;
		 try {
      	    cloudIndexClient = getICloudIndexClient(dsmap);
      	    // Counts the matching error records without fetching them; finally closes the client
      	    // whether or not counting succeeded.
      	    rowTotal = (int) cloudIndexClient.getDocCount(dg_index, errorDataDocType, boolQueryBuilderTotal);
      	}catch(Exception e) {
      		e.printStackTrace();
      		throw e;
      	}finally {
            if (cloudIndexClient != null) {
            	cloudIndexClient.close();
            }	
		 }
		return rowTotal;
	}
	
	/**
	 * Builds one Page per page number from 1 up to the total page count that Page derives from the
	 * two sizes; the pages differ only in their number.
	 */
	public List<Page> generatorPageSQLList(int pageSize,int rowTotal) {

		List<Page> pageSQLList = new ArrayList<Page>();
		Page page = new Page(pageSize,rowTotal);
		int totalPageNum = page.getTotalPageNum();
		for(int i=0;i<totalPageNum;i++){
			 Page newpage = new Page(pageSize,rowTotal);
			 newpage.setPageNumber(i+1);
			 pageSQLList.add(newpage);
		 }
		return pageSQLList;
	}
		
	public boolean excuteSelectUpdate(CloudIndexClient cloudIndexClient,
			                          String index,String dg_index,
			                          String docType,String errorDocType,
			                          BoolQueryBuilder boolQueryBuilder, Page page) throws Exception{
		boolean flag = true;
		List<Map<String, Object>> resultList = null;
		List<Map<String, Object>> insertList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> updateList = new ArrayList<Map<String, Object>>();
		try {
			// Reads one page of matching error records using the page's start row and size, in
			// the fixed order of their ids.
			resultList = cloudIndexClient.searchByQuery(dg_index,errorDocType,boolQueryBuilder,page.getStartRowNum(),page.getPageSize(),new SortBuilder[]{SortBuilders.fieldSort("_uid")});
			if(resultList != null) {
				Iterator iterator = resultList.iterator();
				while(iterator.hasNext()) {
					Map<String, Object> dataMapr =(Map<String,Object>) iterator.next();
					// isProcessor "0" marks records not yet replayed; processed ones are "1", so a
					// rerun skips them.
					if(!"0".equals(String.valueOf(dataMapr.get("isProcessor")))) {
						continue;
					}
					// The stored id field, not the search hit's own id, becomes _index_id; a
					// record without it makes toString throw.
					String id = dataMapr.get("id").toString();
					
					// Records read from the index carry their payload under errorData, whose
					// original_data is parsed as in taskDataList.
					Map<String,Object> jsonMap = (Map<String,Object>)JSON.parseObject(String.valueOf(dataMapr.get("errorData")),Map.class);
					Map<String, Object> inserMap = (Map<String,Object>) JSON.parseObject(String.valueOf(jsonMap.get("original_data")), Map.class);
					inserMap.put("_index_id", id);
					
				
					Map<String,Object> updateMap = new HashMap<String,Object>();
					updateMap.put("_index_id", id);
					updateMap.put("isProcessor", "1");
					
					// An update and an insert are appended together, so position n in both lists
					// refers to the same record, which removeFailObject relies on.
					updateList.add(updateMap);
					insertList.add(inserMap);
				}
				
				// Every unprocessed record of the page goes to the target index in one bulk
				// request.
				Map<Integer,Boolean> saveMap = cloudIndexClient.bulkIndex(index, docType, insertList, true);
				// Failed inserts are removed from updateList by their position, so those records
				// stay at "0" and a rerun picks them up.
				removeFailObject(saveMap, updateList);
				if(updateList != null) {
					cloudIndexClient.bulkUpdate(dg_index, errorDocType, updateList, true);
				}
			}
		}catch(Exception e) {
			flag = false;
			logger.info(" -----------------deal fail!");
			e.printStackTrace();
            throw e;
		}finally {
			if(cloudIndexClient != null) {
				// The caller's client is closed here, so it cannot be reused after this call.
				cloudIndexClient.close();
			}
		}
		return flag;
	}
	
	public boolean dealFlag(Map<Integer,Boolean> reMap) {
		boolean dealFlag = true;
		if(reMap != null) {
			Iterator iterator = reMap.keySet().iterator();
			while(iterator.hasNext()) {
				Integer key = (Integer) iterator.next();
				if(!reMap.get(key)) {
					return dealFlag;
				}
			}
		}
		return dealFlag;
	}
	
	/**
	 * Removes from listMap the entries whose position is marked as failed in reMap.
	 */
	public void removeFailObject(Map<Integer,Boolean> reMap,List<Map<String,Object>> listMap) {
		boolean dealFlag = true;
		// Failed entries are gathered first and removed afterwards, so removals do not shift
		// positions still to be looked up; with failures at 1 and 3 in a list of four, entries 0
		// and 2 remain.
		List removeList = new ArrayList<>();
		if(reMap != null && listMap != null) {
			Iterator iterator = reMap.keySet().iterator();
			while(iterator.hasNext()) {
				Integer key = (Integer) iterator.next();
				// Each key must be a valid index into listMap or get throws
				// IndexOutOfBoundsException, and a null flag throws on unboxing.
				if(!reMap.get(key)) {
					removeList.add(listMap.get(key));
				}
			}
			// removeAll matches by equals, so any entry equal to a failed one is removed too.
			listMap.removeAll(removeList);
		}
	}
	
}
