package com.weltedex.internalInterface;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.internalInterface.set.InternalDBParameter;
import com.weltedex.plugin.input.EsIndex;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * UtilSelect of type "clouddb" (EsSelect): one page of the documents meeting the conditions, with its paging.
 */
public class UtilSelectTest {

    private static DataPackage page(Map<String, String> index, int currentPage) throws Exception {
        InternalDBParameter parameter = JSON.parseObject("{'type':'clouddb','currentPage':" + currentPage + ",'pagerSize':2,"
                + "'conditionList':[{'fieldName':'city','fieldValue':'B','condMark':'prefix'}],"
                + "'dataColumnList':[{'fieldlableName':'name','fieldTypeName':'keyword'}]}", InternalDBParameter.class);
        parameter.setDataSource(index);
        return new UtilSelect().actionCall(parameter);
    }

    @Test
    public void aCloudDbSelectReturnsThePageOfTheMatchingDocuments() throws Exception {
        TestCluster.client();
        Map<String, String> index = EsIndex.create(EsIndex.PEOPLE_MAPPING, EsIndex.PEOPLE);
        try {
            TreeSet<String> names = new TreeSet<>();
            for (int currentPage = 1; currentPage <= 2; currentPage++) {
                DataPackage dataPackage = page(index, currentPage);
                assertEquals(currentPage, dataPackage.getCurrentPage());
                assertEquals(2, dataPackage.getTotalPage());
                assertEquals("name", dataPackage.getDataColumnList().get(0).getFieldlableName());
                assertEquals(2, dataPackage.getListDataJson().size());
                for (String row : dataPackage.getListDataJson()) {
                    names.add(JSON.parseObject(row).getString("name"));
                }
            }
            assertEquals("[ann, anna, bob, dora]", names.toString());
        } finally {
            EsIndex.drop(index);
        }
    }
}
