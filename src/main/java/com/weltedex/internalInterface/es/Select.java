/*
 * Provides helpers that query an Elasticsearch index through CloudIndexClient, driven by a data
 * source map with ip, port, es_cluster, es_index and es_doctype keys. A caller opens a client,
 * turns Condition objects into a bool query whose clauses must all match, and counts the matching
 * documents. It then builds paging from that total, fetches one page and serializes each row map
 * to a JSON string. excuteSelect closes the client it is given, so it has to be the last call made
 * on that client.
 */
package com.weltedex.internalInterface.es;

import com.alibaba.fastjson.JSON;
import com.weltedex.common.framework.rest.view.Page;
import com.weltedex.internalInterface.Condition;
import com.weltedex.internalInterface.DataPackage;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;
import com.tscloud.sdk.cloudindexdb.CloudIndexClientConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class Select {
	private static Logger logger = Logger.getLogger(Select.class);
	/**
	 * 配置并获取CloudIndexClient客户端
	 * 
	 * @param ip
	 * @param port
	 * @param clusterName
	 * @return
	 * @throws Exception
	 */
	public CloudIndexClient getICloudIndexClient(String ip, int port, String clusterName) throws Exception {
		CloudIndexClientConfig config = new CloudIndexClientConfig();
		config.setClusterName(clusterName);
		// Sniffing is switched on while only one seed host is listed below.
		config.setTransportSniff(true);
		InetSocketTransportAddress host = new InetSocketTransportAddress(InetAddress.getByName(ip), port);
		List<InetSocketTransportAddress> list=new ArrayList<InetSocketTransportAddress>();
		list.add(host);
		config.setHosts(list);
		return new CloudIndexClient(config);
	}

	public synchronized CloudIndexClient getICloudIndexClient(Map<String, String> dsmap) throws Exception {
		String ip = dsmap.get("ip");
		// parseInt throws NumberFormatException when the port entry is missing or not numeric, so
		// no client is created.
		int port = Integer.parseInt(dsmap.get("port"));
		String clusterName = dsmap.get("es_cluster");
		return getICloudIndexClient(ip, port, clusterName);
	}

	/**
	 * 查询总记录数
	 * 
	 * @param dsmap
	 * @param conditionList
	 * @param boolQueryBuilder
	 * @param cloudIndexClient
	 * @return
	 * @throws Exception
	 */
	public int getTotalByQuery(Map<String, String> dsmap, List<Condition> conditionList,
			BoolQueryBuilder boolQueryBuilder, CloudIndexClient cloudIndexClient) throws Exception {
		int rowTotal = 0;
		
		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			// The boolQueryBuilder argument is replaced by one built fresh from conditionList, so
			// the count depends only on the conditions; with none, every document of the index and
			// type is counted.
			if (conditionList != null && conditionList.size() > 0) {
				boolQueryBuilder = getQueryBuilder(conditionList);
				// The long count is narrowed to int, so a count above Integer.MAX_VALUE does not
				// keep its value.
				rowTotal = (int) cloudIndexClient.getDocCount(indexName, docType, boolQueryBuilder);
			} else {
				rowTotal = (int) cloudIndexClient.getDocCount(indexName, docType);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return rowTotal;
	}

	/**
	 * 组装queryBuilder
	 * 
	 * @param conditionList
	 * @return
	 */
	public BoolQueryBuilder getQueryBuilder(List<Condition> conditionList) {
		BoolQueryBuilder boolQueryBuilderTotal = QueryBuilders.boolQuery();
		if (conditionList != null) {
			// Each condition becomes a must clause, so documents have to match all of them. For
			// example, a term on status "1" plus a prefix on name "ab" matches only documents with
			// status 1 and a name starting with "ab".
			for (Condition condition : conditionList) {
				QueryBuilder queryBuilder = this.getSingleQueryBuilder(condition);
				boolQueryBuilderTotal.must(queryBuilder);
			}
		}
		return boolQueryBuilderTotal;
	}

	/**
	 * 单个查询条件queryBuilder
	 * 
	 * @param condition
	 * @return
	 */
	public QueryBuilder getSingleQueryBuilder(Condition condition) {
		String fieldName = condition.getFieldName();
		String fieldValue = condition.getFieldValue();
		String condMark = condition.getCondMark();
		QueryBuilder queryBuilder = null;
		// Only the marks term, prefix and wildcard are mapped; any other mark, including null,
		// leaves queryBuilder null.
		if ("term".equals(condMark)) {// =
			queryBuilder = QueryBuilders.termQuery(fieldName, fieldValue);
		} else if ("prefix".equals(condMark)) {// like xx%
			queryBuilder = QueryBuilders.prefixQuery(fieldName, fieldValue);
		} else if ("wildcard".equals(condMark)){// like %xx%
			// The value is wrapped in asterisks on both sides, so "abc" becomes "*abc*" and
			// matches abc anywhere in the field.
			queryBuilder = QueryBuilders.wildcardQuery(fieldName, "*"+fieldValue+"*");
		}
		return queryBuilder;

	}

	/**
	 * 方法描述：生成分页对象
	 * 
	 * @param pageSize
	 * @param rowTotal
	 * @param currentPage
	 * @param TaskDataPackage
	 * @return
	 */
	public Page generatorPageSQLList(int pageSize, int rowTotal, int currentPage, DataPackage TaskDataPackage) {
		// 计算起始行号
		Page page = new Page(pageSize, rowTotal);
		page.setPageNum(currentPage);

		// page初始化，需要初始化dataPackage的pageSize
		TaskDataPackage.setPagerSize(page.getPageSize());
		TaskDataPackage.setCurrentPage(page.getPageNum());
		TaskDataPackage.setTotalPage(page.getTotalPageNum());

		page.setPageNumber(currentPage);
		return page;
	}

	/**
	 * @param dsmap
	 * @param page
	 * @param cloudIndexClient
	 * @param boolQueryBuilder
	 * @return
	 * @throws Exception
	 */
	public List<String> excuteSelect(Map<String, String> dsmap, Page page, CloudIndexClient cloudIndexClient,
			BoolQueryBuilder boolQueryBuilder) throws Exception {
		List<String> dataList = new ArrayList<String>();
		List<Map<String, Object>> resultSetList = null;

		try {
			String indexName = dsmap.get("es_index");
			String docType = dsmap.get("es_doctype");
			// A null builder means no conditions were given. In both branches the page's start row
			// and page size limit the hits returned.
			if (boolQueryBuilder != null) {
				resultSetList = cloudIndexClient.searchByQuery(indexName, docType, boolQueryBuilder,
						page.getStartRowNum(), page.getPageSize(), null);
			} else {
				MatchAllQueryBuilder matchAllQueryBuilder = QueryBuilders.matchAllQuery();
				resultSetList = cloudIndexClient.searchByQuery(indexName, docType, matchAllQueryBuilder,
						page.getStartRowNum(), page.getPageSize(), null);
			}
			if (resultSetList != null) {
				// Each row map is turned into one JSON string, keeping the order of the search
				// results.
				for (Map<String, Object> rowMap : resultSetList) {
					dataList.add(JSON.toJSONString(rowMap));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The client is closed here even on success, so the caller must not reuse it after
			// this method returns.
			if (cloudIndexClient != null) {
				try {
					cloudIndexClient.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return dataList;
	}

}
