/*
 * Connects to an Elasticsearch cluster described by a string map (keys ip, port, es_cluster,
 * es_index, es_doctype). It turns a flat list of bracketed and/or conditions into one nested bool
 * query, then uses it to count, page through and read documents, or to write rows back. Reading
 * runs a count, then a page list, then one excuteSelect per page: each page's hits become JSON row
 * strings, with the index mapping as the column list, and are grouped into DBDataPackage objects
 * with per-row log counts. Writing takes such packages and either bulk-upserts them through a
 * field map or saves them one by one. getTotalByQuery and findMaxValue open and close their own
 * client, while the select, upsert and insert methods use a client the caller owns.
 */
package com.weltedex.plugin.utils;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.config.ConfigHelper;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.common.tool.DateUtil;
import com.weltedex.common.utils.IDGenerator;
import com.weltedex.entity.contants.ESFieldType;
import com.weltedex.log.LoggerAdapter;
import com.weltedex.log.LoggerAdapterFacory;
import com.weltedex.plugin.bean.WorkflowErrordataLog;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.db.DataColumn;
import com.weltedex.workflow.parameter.WorkFlowParameter;
import com.weltedex.workflow.workflowui.base.UIfieldMap;
import com.weltedex.workflow.workflowui.input.indexdb.ESQueryBuilder;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticExecuteSet;
import com.weltedex.workflow.workflowui.input.indexdb.ElasticIncrementSelectSet;
import com.weltedex.workflow.workflowui.output.IndexDBSet.ElasticInsertSet;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;
import com.tscloud.sdk.cloudindexdb.CloudIndexClientConfig;

import java.net.InetAddress;
import java.sql.Date;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.format.ISODateTimeFormat;

public class ElasticUtil {
	
	private static LoggerAdapter logger = LoggerAdapterFacory.getLoggerAdapter(ElasticUtil.class);
	
	/**
	 * Only ever appended to and never reset, so the memo written into each error record also holds
	 * the column messages of every earlier failed row handled by this instance.
	 */
	private StringBuffer errorMemo = new StringBuffer();
	/**
	 * Gives the plugin name, workflow code, run id and system for every log line and error record.
	 * The no-argument constructor leaves it null, so paths that log, record errors or call
	 * generateIncrementValue with an ElasticIncrementSelectSet need the other constructor.
	 */
	private WorkFlowParameter workFlowParameter = null;
	
	public ElasticUtil() {
		
	}
	public ElasticUtil(WorkFlowParameter workFlowParameter) {
		this.workFlowParameter = workFlowParameter;
	}
	
	/**
	 * Builds a new client from one seed address with transport sniffing on, which lets the client
	 * add the other cluster nodes it discovers from that seed. Each call returns a fresh client
	 * that the caller must close. A host name that cannot be resolved makes InetAddress.getByName
	 * throw.
	 */
	public CloudIndexClient getICloudIndexClient(String ip,int port,String clusterName) throws Exception{
		CloudIndexClientConfig config = new CloudIndexClientConfig();
		config.setClusterName(clusterName);
		config.setTransportSniff(true);
		InetSocketTransportAddress host = new InetSocketTransportAddress(InetAddress.getByName(ip), port);
		List<InetSocketTransportAddress> list = new ArrayList<InetSocketTransportAddress>();
		list.add(host);
		config.setHosts(list);
		return new CloudIndexClient(config);
	}
	/**
	 * Reads ip, port and es_cluster from the data-source map. A missing or non-numeric port makes
	 * Integer.parseInt throw NumberFormatException before any connection is tried. The lock is on
	 * this instance, so threads sharing one ElasticUtil open clients one at a time.
	 */
	public synchronized CloudIndexClient getICloudIndexClient(Map<String,String> dsmap) throws Exception{
		String ip = dsmap.get("ip");
		int port = Integer.parseInt(dsmap.get("port"));
		String clusterName = dsmap.get("es_cluster");
		return this.getICloudIndexClient(ip, port, clusterName);
	}

	/**
	 * Counts documents in es_index/es_doctype, matching the query when one is given and all
	 * documents when it is null. The client is opened for this call alone and closed in finally,
	 * whether the count succeeds or throws; the cast narrows the long count to int.
	 */
	public int getTotalByQuery(Map<String,String> dsmap,BoolQueryBuilder boolQueryBuilder) throws Exception {
		int rowTotal = 0;
		CloudIndexClient cloudIndexClient = null;
		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			cloudIndexClient = getICloudIndexClient(dsmap);
			if(boolQueryBuilder!=null){
				rowTotal = (int) cloudIndexClient.getDocCount(indexName, docType, boolQueryBuilder);
			}else{
				rowTotal = (int) cloudIndexClient.getDocCount(indexName, docType);
			}	
		} catch (Exception e) {
			// The stack trace is printed and the same exception rethrown, so callers still see the
			// failure after finally closes the client.
			e.printStackTrace();
			throw e;
		}finally{
			if(cloudIndexClient!=null){
				cloudIndexClient.close();
			}
		}
		return rowTotal;
	}
	/**
	 * Same count as above, but the query is built from the condition list by getQueryBuilder; a
	 * null or empty list counts every document.
	 */
	public int getTotalByQuery(Map<String,String> dsmap,List<ESQueryBuilder>  queryBuilderList)throws Exception {
		int rowTotal = 0;
		CloudIndexClient cloudIndexClient = null;
		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			cloudIndexClient = getICloudIndexClient(dsmap);
			BoolQueryBuilder boolQueryBuilder = null;
			if(queryBuilderList != null && queryBuilderList.size()>0) {
				boolQueryBuilder = this.getQueryBuilder(queryBuilderList);
				rowTotal = (int) cloudIndexClient.getDocCount(indexName, docType, boolQueryBuilder);
			}else{
				rowTotal = (int) cloudIndexClient.getDocCount(indexName, docType);
			}	
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(cloudIndexClient!=null){
				cloudIndexClient.close();
			}
		}
		return rowTotal;
	}
	/**
	 * Folds the conditions left to right into one bool query. Each entry's andOr is the connector
	 * to the next entry, and frontAndOr is the previous entry's connector. Entries from a "("
	 * entry up to a ")" entry collect in a group builder that joins the total when the group
	 * closes; other entries go straight into the total. Example: A(and), B("(", or), C(")") gives
	 * must A plus a group of should B and should C joined as must, that is A and (B or C). And and
	 * or have no precedence, so A(and), B(or), C also gives A and (B or C).
	 */
	public BoolQueryBuilder getQueryBuilder(List<ESQueryBuilder>  queryBuilderList) {
		BoolQueryBuilder boolQueryBuilderTotal = QueryBuilders.boolQuery();
		String totalAndOr = null;
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolean firstBracketFlag = false;
		boolean sencondBracketFlag = false;
		String frontAndOr = null;
		int i = 0;
		if(queryBuilderList!=null) {
			for (ESQueryBuilder childQuery : queryBuilderList) {
				String firstBracket = childQuery.getFirstBracket();
				String fieldName = childQuery.getFieldName();
				String fieldType = childQuery.getFieldType();
				String condition = childQuery.getCondition();
				String value = childQuery.getValue();
				String sencondBracket = childQuery.getSencondBracket();
				// An empty connector is treated as absent, so an entry with a blank connector
				// falls back to the one before it.
				String andOr = "".equals(childQuery.getAndOr())?null:childQuery.getAndOr();
				if(i>0) {
					// frontAndOr is taken as stored, without the empty-to-null step, so an empty
					// previous connector stays "" rather than null.
					frontAndOr = queryBuilderList.get(i-1).getAndOr();
				}
				if("(".equals(firstBracket)) {
					// The flag stays set for the middle entries of a group, which carry no
					// bracket, so they also land in the group builder.
					firstBracketFlag = true;
					// The connector that links the group to the entry before it.
					totalAndOr = frontAndOr;
				} 
				
				if(")".equals(sencondBracket)) {
					// Set when ")" is seen and cleared only when a group closes.
					sencondBracketFlag = true;
				}
				// Null for a condition getSingleQueryBuilder does not recognise.
				QueryBuilder queryBuilder = getSingleQueryBuilder(childQuery);	
				boolean partFlag = false;
				// Inside an open group that this entry does not close, the entry's own connector
				// decides must or should, falling back to the connector before it.
				if(firstBracketFlag && !sencondBracketFlag) {
					partFlag = true;
					this.setQueryBuilder(partFlag, boolQueryBuilderTotal, boolQueryBuilder, andOr, frontAndOr, queryBuilder);
				}else if(firstBracketFlag && sencondBracketFlag ) {
					// Also reached by an entry that carries both "(" and ")", which forms a group
					// of one.
					partFlag = true;
					// The last entry of the group joins it by the connector before it (its own
					// connector links the group to the next entry).
					this.setQueryBuilder(partFlag, boolQueryBuilderTotal, boolQueryBuilder, frontAndOr, andOr, queryBuilder);
					// A closed group joins the total as a condition outside brackets does: should
					// when the connector before or after the group is "or", otherwise must.
					// Beside must clauses should clauses are optional, so one of the "or"
					// alternatives is required.
					if(!boolQueryBuilder.should().isEmpty()) {
						boolQueryBuilder.minimumShouldMatch(1);
					}
					if("or".equals(totalAndOr) || "or".equals(andOr)) {
						boolQueryBuilderTotal.should(boolQueryBuilder);
					}else {
						boolQueryBuilderTotal.must(boolQueryBuilder);
					}
					// Resetting both flags and starting a new group builder lets a later "("
					// collect a second group, while the closed builder stays attached to the
					// total.
					firstBracketFlag = false;
					sencondBracketFlag = false;
					partFlag = false;
					boolQueryBuilder = QueryBuilders.boolQuery();
			    }else {
			    	// Outside any group an entry becomes a should clause when either connector
			    	// touching it is "or", otherwise a must clause; a lone entry with no
			    	// connectors becomes must.
			    	if(!firstBracketFlag) {
			    		if("or".equals(andOr) || "or".equals(frontAndOr)) {
			    			boolQueryBuilderTotal.should(queryBuilder);
			    		}else {
			    			boolQueryBuilderTotal.must(queryBuilder);
			    		}
			    		partFlag = false;
			    	}
				}
				i++;
			}
		}
		if(!boolQueryBuilderTotal.should().isEmpty()) {
			boolQueryBuilderTotal.minimumShouldMatch(1);
		}
		// With no clauses at all the bool query has no conditions and matches every document, so
		// an empty or null list behaves like match-all.
		return boolQueryBuilderTotal;
	}
	/**
	 * Maps one condition to a leaf query on fieldName with the raw value: term for an exact match,
	 * prefix, wildcard, a negated term, a missing-field test for "null" and an exists test for
	 * "notnull". Any other condition value returns null.
	 */
	public QueryBuilder getSingleQueryBuilder(ESQueryBuilder childQuery) {
		String firstBracket = childQuery.getFirstBracket();
		String fieldName = childQuery.getFieldName();
		String fieldType = childQuery.getFieldType();
		String condition = childQuery.getCondition();
		String value = childQuery.getValue();
		String sencondBracket = childQuery.getSencondBracket();
		String andOr = childQuery.getAndOr();
		QueryBuilder queryBuilder = null;
		if("term".equals(condition)) {
			queryBuilder = QueryBuilders.termQuery(fieldName, value);
		}else if("prefix".equals(condition)) {
			queryBuilder = QueryBuilders.prefixQuery(fieldName, value);
		}else if("wildcard".equals(condition)) {
			// The value is wrapped in * on both sides, so "abc" becomes "*abc*" and matches any
			// term containing abc.
			queryBuilder = QueryBuilders.wildcardQuery(fieldName, '*'+value+'*');
		}else if("mustNot".equals(condition)) {
			// The negation is wrapped in its own bool query, so it stays a single clause that the
			// caller can place under must or should.
			queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(fieldName, value));
		}else if("null".equals(condition)) {
			// "null" matches documents where the field has no indexed value; "notnull" matches the
			// opposite.
			queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(fieldName));
		}else if("notnull".equals(condition)) {
			queryBuilder = QueryBuilders.boolQuery().must(QueryBuilders.existsQuery(fieldName));
		}
		return queryBuilder;
	}
	/**
	 * Adds one leaf to the group builder when partFlag is true, else to the total. The first
	 * connector argument wins when present, the second is used when the first is null, and must is
	 * the default when both are null. A non-null connector other than "and" or "or" adds nothing.
	 * In this class it is only called with partFlag true, and the close step passes the connectors
	 * swapped so that the previous one wins.
	 */
	public void setQueryBuilder(boolean partFlag, BoolQueryBuilder boolQueryBuilderTotal,
			BoolQueryBuilder boolQueryBuilder, String andOr, String frontAndOr, QueryBuilder queryBuilder) {
		if(andOr !=null ) {
			if("and".equals(andOr)) {
				if(partFlag) {
					boolQueryBuilder.must(queryBuilder);
				}else {
					boolQueryBuilderTotal.must(queryBuilder);
				}
			}else if("or".equals(andOr)){
				if(partFlag) {
					boolQueryBuilder.should(queryBuilder);
				}else {
					boolQueryBuilderTotal.should(queryBuilder);
				}
			}
		}else {
			if(frontAndOr!=null) {
				if("and".equals(frontAndOr)) {
					if(partFlag) {
						boolQueryBuilder.must(queryBuilder);
					}else {
						boolQueryBuilderTotal.must(queryBuilder);
					}
				}else if("or".equals(frontAndOr)){
					if(partFlag) {
						boolQueryBuilder.should(queryBuilder);
					}else {
						boolQueryBuilderTotal.should(queryBuilder);
					}
				}
			}else {
				if(partFlag) {
					boolQueryBuilder.must(queryBuilder);
				}else {
					boolQueryBuilderTotal.must(queryBuilder);
				}
			}
		}
	}
	public void setQueryBuilder(BoolQueryBuilder boolQueryBuilderTotal,
			BoolQueryBuilder boolQueryBuilder, String andOr, String frontAndOr) {
	
	}
	
	/***
	 * 按总行数和每页大小生成分页列表
	 */
	public List<Page> generatorPageSQLList(int pageSize,int rowTotal) {
		// Builds one Page per page number, numbered from 1 to the total page count that Page
		// derives from pageSize and rowTotal. Each entry is a new Page object, so setting one page
		// number leaves the others unchanged.
		List<Page> pageSQLList = new ArrayList<Page>();
		Page page = new Page(pageSize,rowTotal);
		int totalPageNum = page.getTotalPageNum();
		for (int i = 0; i < totalPageNum; i++) {
			Page newpage = new Page(pageSize,rowTotal);
			newpage.setPageNumber(i+1);
			pageSQLList.add(newpage);
		}
		return pageSQLList;
	}
	/**
	 * Same page list, but grouped into sublists. current counts rows as if every page were full,
	 * and a sublist closes each time that count is a multiple of packageSize. Example: pageSize
	 * 100 and packageSize 300 close sublists after pages 3, 6 and 9; with packageSize 250 the
	 * count first hits a multiple at 500, so each sublist holds 5 pages. A packageSize of 0 makes
	 * the modulo throw ArithmeticException.
	 */
	public List generatorPageSQLList(int pageSize,int rowTotal,int packageSize) {
		List pageList = new ArrayList();
		List pageSQLList = new ArrayList();
		Page page = new Page(pageSize,rowTotal);
		int current = 0;
		int totalPageNum = page.getTotalPageNum();
		for (int i = 0; i < totalPageNum; i++) {
			Page newpage = new Page(pageSize,rowTotal);
			newpage.setPageNumber(i+1);
			pageSQLList.add(newpage);		
			current = current + pageSize;
			if(current%packageSize == 0){
				pageList.add(pageSQLList);
				pageSQLList = new ArrayList();
			}
		}
		// Pages left after the last full sublist form a shorter final one.
		if(pageSQLList!=null && pageSQLList.size()>0){
			pageList.add(pageSQLList);
		}
		return pageList;
	}
	/**
	 * Builds the query for one incremental read: the base conditions, capped at the current
	 * maximum of incrementField within them, and after the first run limited to values above the
	 * maximum saved last time. The new maximum is written into incrementSelectSet and serialized
	 * into the request map under pluginPara, so the next run starts from it. Example: saved 1000
	 * and current maximum 1500 give the window 1000 < value <= 1500, and 1500 is saved.
	 */
	public BoolQueryBuilder generateIncrementValue(Map<String,String> dsmap,ElasticIncrementSelectSet incrementSelectSet,List  queryBuilderList) throws Exception {
		BoolQueryBuilder boolQueryBuilder = null;
		try {
			String incrementField = incrementSelectSet.getIncrementField();
			String incrementFieldType = incrementSelectSet.getIncrementFieldType();
			Long lastMaxValue = incrementSelectSet.getIncrementFielValue();
			boolQueryBuilder = getQueryBuilder(queryBuilderList);
			if("time".equals(incrementFieldType)) {
				// The maximum is read before any range is added, so it reflects the base
				// conditions only.
				Object dbmaxValue = findMaxValue(dsmap,boolQueryBuilder,incrementField);
				// Max.getValue is a double boxed into the Object, hence the cast. With no matching
				// documents the maximum is negative infinity, which longValue turns into
				// Long.MIN_VALUE; the >= 0 checks then fail, and neither a range nor a new saved
				// value is set.
				Long dateValue = ((Double)dbmaxValue).longValue();
				if(dbmaxValue!=null && dateValue>=0) {
					incrementSelectSet.setIncrementFielValue(dateValue);
					// The lte cap leaves documents indexed after the maximum was read out of this
					// run, so the next run picks them up.
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).lte(dateValue)));
				}
				// A null saved value means the first run, so only the cap applies and all
				// documents up to the current maximum are read.
				if(!(lastMaxValue==null || "".equals(lastMaxValue)) && dbmaxValue!=null && dateValue>=0) {
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).gt(lastMaxValue)));
				}
			}else if("long".equals(incrementFieldType)) {
				Object dbmaxValue = findMaxValue(dsmap,boolQueryBuilder,incrementField);
				Long dateValue = ((Double)dbmaxValue).longValue();
				if(dbmaxValue!=null && dateValue>=0) {
					incrementSelectSet.setIncrementFielValue(dateValue);
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).lte(dateValue)));
				}
				if(!(lastMaxValue==null || "".equals(lastMaxValue)) && dbmaxValue!=null && dateValue>=0) {
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).gt(lastMaxValue)));
				}
			}
			// Runs for every field type, so an unchanged set is written back when no new maximum
			// was found.
			workFlowParameter.getRequestMap().put("pluginPara",JSON.toJSONString(incrementSelectSet));
			return boolQueryBuilder;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Same window as above, but the upper bound comes from the incrementFielMaxValue already
	 * stored in the set instead of a query to the cluster, and nothing is written back. A missing
	 * or negative stored maximum adds no range at all, even when a previous value exists.
	 */
	public BoolQueryBuilder generateIncrementValue(Map<String,String> dsmap,ElasticExecuteSet incrementSelectSet,List  queryBuilderList) throws Exception {
		BoolQueryBuilder boolQueryBuilder = null;
		try {
			String incrementField = incrementSelectSet.getIncrementField();
			String incrementFieldType = incrementSelectSet.getIncrementFieldType();
			Long lastMaxValue = incrementSelectSet.getIncrementFielValue();
			Long incrementFielMaxValue = incrementSelectSet.getIncrementFielMaxValue();
			boolQueryBuilder = getQueryBuilder(queryBuilderList);
			if("time".equals(incrementFieldType)) {		
				if(incrementFielMaxValue!=null && incrementFielMaxValue>=0) {					
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).lte(incrementFielMaxValue)));
				}
				if(!(lastMaxValue==null || "".equals(lastMaxValue)) && incrementFielMaxValue!=null && incrementFielMaxValue>=0) {
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).gt(lastMaxValue)));
				}
			}else if("long".equals(incrementFieldType)) {
				if(incrementFielMaxValue!=null && incrementFielMaxValue>=0) {
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).lte(incrementFielMaxValue)));
				}
				if(!(lastMaxValue==null || "".equals(lastMaxValue)) && incrementFielMaxValue!=null && incrementFielMaxValue>=0) {
					boolQueryBuilder.must().add(QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery(incrementField).gt(lastMaxValue)));
				}
			}
			return boolQueryBuilder;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Runs a max aggregation named "max" over incrementField, limited to the query when one is
	 * given, on a client opened and closed here. The two branches differ only in passing the query
	 * or null. Failures are not caught; they propagate after finally closes the client.
	 */
	public Object findMaxValue(Map<String,String> dsmap,BoolQueryBuilder boolQueryBuilder,String incrementField) throws Exception{
		Object maxValue = null;
		String indexName = dsmap.get("es_index");
		String docType = dsmap.get("es_doctype");
		CloudIndexClient cloudIndexClient = null;
		try {
			cloudIndexClient = this.getICloudIndexClient(dsmap);
			if(null != boolQueryBuilder){
				Map<String, Aggregation> aggregations = cloudIndexClient.aggregate(indexName, docType, boolQueryBuilder, new AggregationBuilder[]{AggregationBuilders.max("max").field(incrementField)});
				Max max = (Max)aggregations.get("max");
				maxValue = max.getValue();
			}else{
				Map<String, Aggregation> aggregations = cloudIndexClient.aggregate(indexName, docType,  null, new AggregationBuilder[]{AggregationBuilders.max("max").field(incrementField)});
				Max max = (Max)aggregations.get("max");
				maxValue = max.getValue();
			}
		} finally{
			if(cloudIndexClient != null) {
				cloudIndexClient.close();
			}
		}
		return maxValue;
	}
	/**
	 * Reads one page of hits through the caller's client, which stays open. Columns come from the
	 * index mapping. Every hit becomes a JSON object with one entry per column, null where the hit
	 * lacks the field, and date columns become epoch-millisecond text. A row whose conversion
	 * fails is counted, logged and sent as an error record, and the rest of the page goes on. The
	 * result holds "log" with readNum, inputNum, errorNum, rejectNum and status, and "data" with
	 * the packages.
	 */
	public Map<String, Object> excuteSelect(Map<String, String> dsmap,List<ESQueryBuilder> queryBuilderList ,Page page,int packageSize,CloudIndexClient cloudIndexClient) {
		Map reMap = new HashMap();
		List<DBDataPackage> reList = null;
		List<String> packageList = new ArrayList<String>();
		Map logMap = new HashMap();		
		int readNum = 0;// 读取记录数
		int inputNum = 0;// 输入记录数
		int errorNum = 0;// 错误记录数
		int rejectNum = 0;// 拒绝记录数
		String status = "1";
		BoolQueryBuilder boolQueryBuilder = null;
		List<Map<String, Object>> resultSetList = null;
		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			// Only fields listed in the mapping's properties become columns, so hit fields outside
			// the mapping are dropped.
			List<DataColumn> dataColumnList = this.getTableField(cloudIndexClient,indexName, docType);
			if(queryBuilderList != null && queryBuilderList.size()>0) {
				boolQueryBuilder = this.getQueryBuilder(queryBuilderList);
				// Sorting on _uid gives the same order on every call, so the from/size windows of
				// successive pages neither overlap nor skip hits while the index does not change.
				resultSetList = cloudIndexClient.searchByQuery(indexName, docType, boolQueryBuilder,	page.getStartRowNum(),page.getPageSize(), new SortBuilder[]{SortBuilders.fieldSort("_uid").order(SortOrder.DESC)});
			}else {
				MatchAllQueryBuilder matchAllQueryBuilder = QueryBuilders.matchAllQuery();
				resultSetList = cloudIndexClient.searchByQuery(indexName, docType, matchAllQueryBuilder,page.getStartRowNum(),page.getPageSize(), new SortBuilder[]{SortBuilders.fieldSort("_uid").order(SortOrder.DESC)});
			}
			if (resultSetList != null) {
				for (Map<String, Object> rowMap : resultSetList) {
					try {
						Map newRowMap = new HashMap();
						for (DataColumn dataColumn : dataColumnList) {								
							// Column label names are the mapping keys, so they match the source
							// field names in the hit.
							Object object = rowMap.get(dataColumn.getFieldlableName());
							if (object != null) {
								try {
									newRowMap.put(dataColumn.getFieldlableName(), this.getStringBySQLType(dataColumn, object));
								} catch (Exception convertError) {
									// The message is appended and the error rethrown, so the whole
									// row is rejected, not just this column.
									errorMemo.append("clolum:" + dataColumn.getFieldlableName() + ",数据转换失败");
									throw convertError;
								}
							} else {
								newRowMap.put(dataColumn.getFieldlableName(), null);
							}
						}
						packageList.add(JSON.toJSONString(newRowMap));
						inputNum++;
					} catch (Exception x) {
						errorNum++;
						// status drops to "0" for the whole call once any row fails, even though
						// the other rows are kept.
						status = "0";
						logger.info(workFlowParameter.getPluginName() + "格式转换出错:" + String.valueOf(x), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
						x.printStackTrace();
						// 错误记录生成
						WorkflowErrordataLog  workflowErrordataLog = new WorkflowErrordataLog();
						rowMap.put("original_data",null);
						ErrorDataLogUtil.initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog,workFlowParameter);
						workflowErrordataLog.setType("error");
						workflowErrordataLog.setErrordata(JSON.toJSONString(rowMap));
						workflowErrordataLog.setErrormemo(errorMemo.toString());
						// 生成错误数据记录日志
						ErrorDataLogUtil.sendErrorData(workflowErrordataLog,workFlowParameter.getUseSystem());
					}
					// Counted for every hit, so readNum equals inputNum plus errorNum.
					readNum++;
				}
			}
			// The converted rows are cut into packages of packageSize.
			reList = this.packageByDataList(indexName+":"+docType,packageList,dataColumnList,packageSize);
		}catch (Exception e) {
			status = "0";
			logger.info(workFlowParameter.getPluginName() + "数据查询出错:" + String.valueOf(e), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			e.printStackTrace();
			// finally runs before this return and puts the counts so far and a null "data" into
			// the same reMap, so the caller still gets the log.
			return reMap;
		} finally {
			logMap.put("readNum", readNum);
			logMap.put("inputNum", inputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
			reMap.put("log", logMap);
			reMap.put("data", reList);
		}
		return reMap;
	}
	/**
	 * Same page read as above, but with a prepared query such as one from generateIncrementValue;
	 * a null query reads all documents.
	 */
	public Map<String, Object> excuteSelect(Map<String, String> dsmap,BoolQueryBuilder boolQueryBuilder ,Page page,int packageSize,CloudIndexClient cloudIndexClient) {
		Map reMap = new HashMap();
		List<DBDataPackage> reList = null;
		List<String> packageList = new ArrayList<String>();
		Map logMap = new HashMap();		
		int readNum = 0;// 读取记录数
		int inputNum = 0;// 输入记录数
		int errorNum = 0;// 错误记录数
		int rejectNum = 0;// 拒绝记录数
		String status = "1";
		List<Map<String, Object>> resultSetList = null;
		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			List<DataColumn> dataColumnList = this.getTableField(cloudIndexClient,indexName, docType);
			if(null != boolQueryBuilder) {
				resultSetList = cloudIndexClient.searchByQuery(indexName, docType, boolQueryBuilder,	page.getStartRowNum(),page.getPageSize(), new SortBuilder[]{SortBuilders.fieldSort("_uid").order(SortOrder.DESC)});
			}else {
				MatchAllQueryBuilder matchAllQueryBuilder = QueryBuilders.matchAllQuery();
				resultSetList = cloudIndexClient.searchByQuery(indexName, docType, matchAllQueryBuilder,page.getStartRowNum(),page.getPageSize(), new SortBuilder[]{SortBuilders.fieldSort("_uid").order(SortOrder.DESC)});
			}
			if (resultSetList != null) {
				for (Map<String, Object> rowMap : resultSetList) {
					try {
						Map newRowMap = new HashMap();
						for (DataColumn dataColumn : dataColumnList) {								
							Object object = rowMap.get(dataColumn.getFieldlableName());
							if (object != null) {
								try {
									newRowMap.put(dataColumn.getFieldlableName(), this.getStringBySQLType(dataColumn, object));
								} catch (Exception convertError) {
									errorMemo.append("clolum:" + dataColumn.getFieldlableName() + ",数据转换失败");
									throw convertError;
								}
							} else {
								newRowMap.put(dataColumn.getFieldlableName(), null);
							}
						}
						packageList.add(JSON.toJSONString(newRowMap));
						inputNum++;
					} catch (Exception x) {
						errorNum++;
						status = "0";
						logger.info(workFlowParameter.getPluginName() + "格式转换出错:" + String.valueOf(x), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
						x.printStackTrace();
						// 错误记录生成
						WorkflowErrordataLog  workflowErrordataLog = new WorkflowErrordataLog();
						rowMap.put("original_data",null);
						ErrorDataLogUtil.initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog,workFlowParameter);
						workflowErrordataLog.setType("error");
						workflowErrordataLog.setErrordata(JSON.toJSONString(rowMap));
						workflowErrordataLog.setErrormemo(errorMemo.toString());
						// 生成错误数据记录日志
						ErrorDataLogUtil.sendErrorData(workflowErrordataLog,workFlowParameter.getUseSystem());
					}
					readNum++;
				}
			}
			reList = this.packageByDataList(indexName+":"+docType,packageList,dataColumnList,packageSize);
		}catch (Exception e) {
			status = "0";
			logger.info(workFlowParameter.getPluginName() + "数据查询出错:" + String.valueOf(e), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			e.printStackTrace();
			return reMap;
		} finally {
			logMap.put("readNum", readNum);
			logMap.put("inputNum", inputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
			reMap.put("log", logMap);
			reMap.put("data", reList);
		}
		return reMap;
	}
	/**
	 * Splits the row strings into packages of packageSize that all share one column list. Full
	 * packages record packageSize; the last, partial one records its real count. Example: 250 rows
	 * with packageSize 100 give packages of 100, 100 and 50, while 200 rows give exactly two
	 * because the trailing list is empty. A packageSize of 0 makes the modulo throw.
	 */
	public List<DBDataPackage> packageByDataList(String dataSourceFrom,  List<String> packageList,List<DataColumn> dataColumnList, int packageSize) {
		List<DBDataPackage> reList = new ArrayList<DBDataPackage>();
		List<String> perPackageList = new ArrayList<String>();
		int count = 0;
		if (packageList != null) {
			for (String data : packageList) {
				perPackageList.add(data);
				count++;
				if (count % packageSize == 0) {
					DBDataPackage dataPackage = new DBDataPackage();
					dataPackage.setDataColumnList(dataColumnList);
					dataPackage.setListDataJson(perPackageList);
					dataPackage.setPackageSize(packageSize);
					reList.add(dataPackage);
					count = 0;
					perPackageList = new ArrayList<String>();
				}
			}
		}
		if (perPackageList != null && perPackageList.size() > 0) {
			DBDataPackage dataPackage = new DBDataPackage();
			dataPackage.setDataColumnList(dataColumnList);
			dataPackage.setListDataJson(perPackageList);
			dataPackage.setPackageSize(count);
			reList.add(dataPackage);
			perPackageList = null;
		}
		return reList;
	}
	/**
	 * Turns the mapping's top-level properties into columns. The key serves as both name and
	 * label, the mapping type string is kept as text, and ESFieldType maps it to the int code that
	 * the conversion switches compare with java.sql.Types. The mapping format is carried along for
	 * date parsing, and the doc type becomes the table name. A mapping without properties gives an
	 * empty list; a null client gives null.
	 */
	public List<DataColumn> getTableField(CloudIndexClient cloudIndexClient,String indexName,String docType) throws Exception{	
		//读取索引映射生成字段列表
		if(cloudIndexClient!=null) {
			Map<String, Object> indexTypes = cloudIndexClient.getManager().getMapping(indexName, docType);
			List<DataColumn> dbColumnList = new ArrayList<DataColumn>();
			Map<String, Object> colum = (Map<String, Object>)indexTypes.get("properties");
			if(colum!=null&&colum.keySet()!=null)
				for(String key : colum.keySet()){
					Map<String,String> value=(Map<String,String>)colum.get(key);
					String typeString =value.get("type");
					DataColumn dbColumn = new DataColumn();
					dbColumn.setFieldName(key);
					dbColumn.setFieldType(ESFieldType.getType(typeString));
					dbColumn.setFieldlableName(key);
					dbColumn.setFieldTypeName(typeString);
					dbColumn.setFieldFormat(value.get("format"));
					dbColumn.setTableName(docType);
					dbColumnList.add(dbColumn);
			}
			return dbColumnList;
		}
		return null;
	}
	/**
	 * Converts each JSON row of the package through the field map and writes all of them with one
	 * bulkUpsert. For each field-map entry, the first column whose label equals its source name
	 * supplies the value, which is converted to the destination type and stored under the
	 * destination name. Rows that fail conversion are counted, logged and sent one by one, and are
	 * left out of the bulk call; if the bulk call itself fails, the whole package is sent as an
	 * error batch.
	 */
	public Map excuteUpsert(ElasticInsertSet elasticInsertSet,DBDataPackage dbDataPackage,CloudIndexClient iCloudIndexClient) {
		Map reMap = new HashMap();
		String docType = elasticInsertSet.getDocType();
		List<UIfieldMap> uIfieldMapList = elasticInsertSet.getFieldMapList();
		List<DataColumn> dataColumnList = dbDataPackage.getDataColumnList();
		Map logMap = new HashMap();		
		int readNum = 0;// 读取记录数
		int outputNum = 0;// 输入记录数
		int errorNum = 0;// 错误记录数
		int rejectNum = 0;// 拒绝记录数
		String status = "1";
		try {
			Map<String, String> dataSourceMap = elasticInsertSet.getDataSourceMap();
			String index = dataSourceMap.get("es_index");
			if(dbDataPackage !=null && dbDataPackage.getListDataJson()!=null){
				// readNum is the number of rows in the package, whether or not they convert.
				readNum = dbDataPackage.getListDataJson().size();
				List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
				for (String DataStr : dbDataPackage.getListDataJson()) {
					try {
						Map<String,String> insertData = JSON.parseObject(DataStr, Map.class);
						Map<String,Object> dataMap = new HashMap<String,Object>();
						String id = null;
						for (UIfieldMap uIfieldMap : uIfieldMapList) {
							for (DataColumn dataColumn : dataColumnList) {							
								if(uIfieldMap.getSourceName().equals(dataColumn.getFieldlableName())){
									Object data = insertData.get(dataColumn.getFieldlableName());
									String destTypeName = uIfieldMap.getDestTypeName();
									Object dataObject = this.getObjectByESTypeName(uIfieldMap.getFormateCode(),destTypeName,data);
									dataMap.put(uIfieldMap.getDestName() ,dataObject);
									// A field marked as key supplies the id text; with several
									// marked fields, the last one processed wins.
									if(uIfieldMap.getPkFlag()){
										id = String.valueOf(data);
									}
									break;
								}
							}
						}
						// Every converted row gets _index_id, either the key value or a generated
						// ID. outputNum counts rows prepared for the bulk call, before that call
						// runs.
						if(id != null){
							dataMap.put("_index_id",id);
							outputNum++;
						}else{
							dataMap.put("_index_id",IDGenerator.getID());
							outputNum++;
						}
						listMap.add(dataMap);
					}catch (Exception e) {
						errorNum++;
						status = "0";
						e.printStackTrace();
						logger.error(workFlowParameter.getPluginName() + "  es插入失败: " + readNum + "条",workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());
						logger.error(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(),workFlowParameter.getWfCode(),workFlowParameter.getWfRunId(),workFlowParameter.getUseSystem());		
						ErrorDataLogUtil.sendErrorData(workFlowParameter,DataStr,"error","",e,workFlowParameter.getUseSystem());
					}
				}
				// One call for the whole package, after the loop, so a bad row does not stop the
				// others.
				iCloudIndexClient.bulkUpsert(index, docType,listMap, true);
			}
		}catch (Exception e) {
			errorNum = readNum - outputNum;
			status = "0";
			e.printStackTrace();
			logger.info(workFlowParameter.getPluginName() + "  es插入失败: " + readNum + "条",workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(),workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			// If sending the error batch also fails, the method returns at once, and finally still
			// adds the log.
			try {
				ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter,dbDataPackage,"error",e,workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				e1.printStackTrace();
				return reMap;
			}
		} finally {
			logMap.put("readNum", readNum);
			logMap.put("outPutDataNum", outputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
			reMap.put("log", logMap);
		}
		return reMap;
	}
	/***
	 * 数据类型(转换的类型格式,当前数据类型,值)
	 */	
	@SuppressWarnings("deprecation")
	public Object getObjectByESTypeName(String destFormat,String sqlTypeName, Object data) {
		// Converts one value to the Java type that matches the destination type name, and null
		// data gives null. For text types a date format reads the value as epoch milliseconds and
		// formats it as a date, a format containing 0 formats it as a number through
		// DataConvertUtil, and any other format returns the value unchanged. Parse errors
		// propagate to the caller, which rejects the row.
		Object value = null;
		if (data != null) {
			String convStr = String.valueOf(data);
			switch (ESFieldType.getType(sqlTypeName)) {
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				if(destFormat==null || "".equals(destFormat)) {
					value = convStr;
				}else {
					// The MM and HH tests upper-case the format first, so minute (mm) and 12-hour
					// (hh) patterns match as well. Example: "#,##0.00" contains none of these
					// letters, so it goes to the number branch.
					if ((destFormat.indexOf("yyyy") >= 0) || (destFormat.indexOf("yyyy") >= 0) || (destFormat.toUpperCase().indexOf("MM") >= 0)
							|| (destFormat.indexOf("dd") > 0) || (destFormat.toUpperCase().indexOf("HH") >= 0) || destFormat.indexOf("ss") >= 0) {
						value = DateUtil.formatDate(new Date(Long.parseLong(convStr)), destFormat);
					} else if (destFormat.indexOf("0") >= 0) {
						value = DataConvertUtil.stringToNumberFornatString(convStr, destFormat);
					} else {
						value = data;
					}
				}
				break;
			case Types.BIGINT:
				value = Long.parseLong(convStr);
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
				value = Double.parseDouble(convStr);
				break;
			case Types.FLOAT:
				value = Float.parseFloat(convStr);
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
				// Parsed as a double first so that text such as "12.0" is accepted; intValue
				// truncates, so "12.7" becomes 12.
				Double doubleStr = Double.parseDouble(convStr);
				value = doubleStr.intValue();
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				// The value must be epoch milliseconds; other text throws NumberFormatException.
				value = new java.util.Date(Long.parseLong(String.valueOf(data)));
				break;
			case Types.BOOLEAN:
				// Any text except "true", in any letter case, gives false.
				value = Boolean.parseBoolean(convStr);
				break;
			default:
				// Unknown type codes keep the original object.
				value = data;
				break;
			}
		}
		return value;
	}
	/**
	 * The reverse for reading: date columns become epoch-millisecond text, and every other type
	 * becomes its String.valueOf text, so a number 5 becomes "5". Date text is parsed with the ISO
	 * date-optional-time parser when the mapping gives no format or dateOptionalTime, otherwise
	 * with a SimpleDateFormat built from the mapping format. A parse failure throws, and
	 * excuteSelect rejects the row.
	 */
	public String getStringBySQLType(DataColumn dataColumn, Object data) throws ParseException {
		String value = null;
		int  type = dataColumn.getFieldType();
		String formate =  dataColumn.getFieldFormat();
		if (data != null) {
			String dateStr = String.valueOf(data);
			switch (type) {
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				if(formate == null || "dateOptionalTime".equals(formate)){
					value = String.valueOf(ISODateTimeFormat.dateOptionalTimeParser().parseDateTime(dateStr).getMillis());
				}else{
					// A new formatter is created on each call, since SimpleDateFormat keeps parse
					// state and cannot be shared across threads.
					SimpleDateFormat formatter = new SimpleDateFormat(formate);
					value = String.valueOf(formatter.parse(dateStr).getTime());
				}	
				break;			
			default:
				value = String.valueOf(data);
				break;	
			}
		}
		return value;
	}
	
	

	/**
	 * Collects the filepath field of every hit into a map whose keys and values are both the path,
	 * so repeated paths collapse into one entry and a lookup tells whether a path was read. The
	 * search passes no from/size, so the client decides how many hits come back. Only the path map
	 * is returned, including the paths gathered before any failure.
	 */
	public Map<String,String> excuteSelect(Map<String, String> dsmap,List<ESQueryBuilder> queryBuilderList ,CloudIndexClient cloudIndexClient) {
		Map reMap = new HashMap();
		List<DBDataPackage> reList = null;
		Map logMap = new HashMap();		
		int readNum = 0;// 读取记录数
		int inputNum = 0;// 输入记录数
		int errorNum = 0;// 错误记录数
		int rejectNum = 0;// 拒绝记录数
		String status = "1";
		BoolQueryBuilder boolQueryBuilder = null;
		List<Map<String, Object>> resultSetList = null;
		Map<String,String> readRecordMap = new HashMap<String, String>();
		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			boolQueryBuilder = this.getQueryBuilder(queryBuilderList);
			resultSetList = cloudIndexClient.searchByQuery(indexName, docType, boolQueryBuilder,new SortBuilder[]{SortBuilders.fieldSort("_uid").order(SortOrder.DESC)});
			if (resultSetList != null) {
				for (Map<String, Object> rowMap : resultSetList) {
					try {
						// A filepath that is not a String throws ClassCastException here, which
						// sends the hit to the error branch.
						String filepath =(String)rowMap.get("filepath");
						readRecordMap.put(filepath, filepath);
						inputNum++;
					} catch (Exception x) {
						errorNum++;
						status = "0";
						logger.info(workFlowParameter.getPluginName() + "格式转换出错:" + String.valueOf(x), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
						x.printStackTrace();
						// 错误记录生成
						WorkflowErrordataLog  workflowErrordataLog = new WorkflowErrordataLog();
						rowMap.put("original_data",null);
						ErrorDataLogUtil.initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog,workFlowParameter);
						workflowErrordataLog.setType("error");
						workflowErrordataLog.setErrordata(JSON.toJSONString(rowMap));
						workflowErrordataLog.setErrormemo(errorMemo.toString());
						// 生成错误数据记录日志
						ErrorDataLogUtil.sendErrorData(workflowErrordataLog,workFlowParameter.getUseSystem());
					}
					readNum++;
				}
			}
		}catch (Exception e) {
			status = "0";
			logger.info(workFlowParameter.getPluginName() + "数据查询出错:" + String.valueOf(e), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			e.printStackTrace();
			return readRecordMap;
		} finally {
			logMap.put("readNum", readNum);
			logMap.put("inputNum", inputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
			reMap.put("log", logMap);
			reMap.put("data", reList);
		}
		return readRecordMap;
	}
	/**
	 * Same path collection as above, but the doc type comes from the argument instead of
	 * es_doctype in the map.
	 */
	public Map<String, String> excuteSelect(Map<String, String> dsmap,List<ESQueryBuilder> queryBuilderList, CloudIndexClient cloudIndexClient,String docType) {
		Map reMap = new HashMap();
		List<DBDataPackage> reList = null;
		Map logMap = new HashMap();	
		int readNum = 0;// 读取记录数
		int inputNum = 0;// 输入记录数
		int errorNum = 0;// 错误记录数
		int rejectNum = 0;// 拒绝记录数
		String status = "1";
		BoolQueryBuilder boolQueryBuilder = null;
		List<Map<String, Object>> resultSetList = null;
		Map<String,String> readRecordMap = new HashMap<String, String>();
		try {
			String indexName = dsmap.get("es_index");
			boolQueryBuilder = this.getQueryBuilder(queryBuilderList);
			resultSetList = cloudIndexClient.searchByQuery(indexName, docType, boolQueryBuilder,new SortBuilder[]{SortBuilders.fieldSort("_uid").order(SortOrder.DESC)});
			if (resultSetList != null) {
				for (Map<String, Object> rowMap : resultSetList) {
					try {
						String filepath =(String)rowMap.get("filepath");
						readRecordMap.put(filepath, filepath);
						inputNum++;
					} catch (Exception x) {
						errorNum++;
						status = "0";
						logger.info(workFlowParameter.getPluginName() + "格式转换出错:" + String.valueOf(x), workFlowParameter.getWfCode(),
								workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
						x.printStackTrace();
						// 错误记录生成
						WorkflowErrordataLog  workflowErrordataLog = new WorkflowErrordataLog();
						rowMap.put("original_data",null);
						ErrorDataLogUtil.initWorkflowErrorDataLogByworkFlowParameter(workflowErrordataLog,workFlowParameter);
						workflowErrordataLog.setType("error");
						workflowErrordataLog.setErrordata(JSON.toJSONString(rowMap));
						workflowErrordataLog.setErrormemo(errorMemo.toString());
						// 生成错误数据记录日志
						ErrorDataLogUtil.sendErrorData(workflowErrordataLog,workFlowParameter.getUseSystem());
					}
					readNum++;
				}
			}
		}catch (Exception e) {
			status = "0";
			logger.info(workFlowParameter.getPluginName() + "数据查询出错:" + String.valueOf(e), workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			e.printStackTrace();
			return readRecordMap;
		} finally {
			logMap.put("readNum", readNum);
			logMap.put("inputNum", inputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
			reMap.put("log", logMap);
			reMap.put("data", reList);
		}
		return readRecordMap;
	}
	/**
	 * Saves each JSON row of the package as its own document with a generated id, copying columns
	 * by field name. A row that fails to parse, convert or save is counted, sent as error data and
	 * skipped, and later rows are still saved. outputNum counts only documents whose save
	 * returned.
	 */
	@SuppressWarnings("unused")
	public Map excuteInsert(Map<String,String> dbMap,DBDataPackage dbDataPackage,CloudIndexClient iCloudIndexClient,String docType) {
		Map reMap = new HashMap();
		List<DataColumn> dataColumnList = dbDataPackage.getDataColumnList();
		Map logMap = new HashMap();		
		int readNum = 0;// 读取记录数
		int outputNum = 0;// 输入记录数
		int errorNum = 0;// 错误记录数
		int rejectNum = 0;// 拒绝记录数
		String status = "1";
		try {
			String index = dbMap.get("es_index");
			if(dbDataPackage !=null && dbDataPackage.getListDataJson()!=null){
				readNum = dbDataPackage.getListDataJson().size();
				for (String DataStr : dbDataPackage.getListDataJson()) {
					try {
						Map<String,Object> insertData = JSON.parseObject(DataStr, Map.class);
						Map<String,Object> dataMap = new HashMap<String,Object>();
						dataMap.put("id", IDGenerator.getID());
						for (DataColumn dataColumn : dataColumnList) {
							// create_date and update_date are expected as epoch milliseconds, a number
							// or its text as the select path leaves it, and are stored as dates. Other
							// columns are copied as they are.
							if(!dataColumn.getFieldName().equals("create_date") && !dataColumn.getFieldName().equals("update_date")){
								dataMap.put(dataColumn.getFieldName(), insertData.get(dataColumn.getFieldName()));
							}else{
								// A missing value becomes the text "null", which Long.parseLong
								// rejects, so the row fails.
								dataMap.put(dataColumn.getFieldName(), new java.util.Date(Long.parseLong(String.valueOf(insertData.get(dataColumn.getFieldName())))));
							}
						}
						// One save call per row, unlike the single bulk call in excuteUpsert.
						iCloudIndexClient.saveDoc(index,docType, IDGenerator.getID(), dataMap, true);
						outputNum++;
					}catch (Exception e) {
						errorNum++;
						status = "0";
						e.printStackTrace();
						ErrorDataLogUtil.sendErrorData(workFlowParameter,DataStr,"error","",e,workFlowParameter.getUseSystem());
					}
				}
			}
		}catch (Exception e) {
			errorNum = readNum - outputNum;
			status = "0";
			e.printStackTrace();
			logger.info(workFlowParameter.getPluginName() + "  es插入失败: " + readNum + "条",workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			logger.info(workFlowParameter.getPluginName() + "  失败原因: " + e.getMessage(),workFlowParameter.getWfCode(),
					workFlowParameter.getWfRunId(), workFlowParameter.getUseSystem());
			try {
				ErrorDataLogUtil.sendErrorDataBatch(workFlowParameter,dbDataPackage,"error",e,workFlowParameter.getUseSystem());
			} catch (Exception e1) {
				e1.printStackTrace();
				return reMap;
			}
		} finally {
			logMap.put("readNum", readNum);
			logMap.put("outPutDataNum", outputNum);
			logMap.put("errorNum", errorNum);
			logMap.put("rejectNum", rejectNum);
			logMap.put("status", status);
			reMap.put("log", logMap);
		}
		return reMap;
	}
	/**
	 * Reads the data-source settings from configuration into the keys that getICloudIndexClient
	 * and the search methods read. The map is filled only when db.type is "index" and stays empty
	 * for any other value. es_doctype is not set here, and port stays text until a client is
	 * opened.
	 */
	public static Map<String, String> getProperties() {
		String dbType = ConfigHelper.getValue("db.type");
		Map<String, String> dsMap = new HashMap<String, String>();
		if(dbType.equals("index")){
			dsMap.put("db_type", dbType);//DB类型
			dsMap.put("es_cluster", ConfigHelper.getValue("es_cluster"));//ES集群名称
			dsMap.put("ip", ConfigHelper.getValue("ip"));//IP
			dsMap.put("port", ConfigHelper.getValue("port"));//port
			dsMap.put("es_index", ConfigHelper.getValue("es_index"));//数据库
		}
		return dsMap;
	}

}
