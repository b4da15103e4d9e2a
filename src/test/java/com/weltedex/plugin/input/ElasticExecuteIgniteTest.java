/*
 * Tests ElasticSelectResolveIgnite followed by ElasticExecuteIgnite on an index of people, created
 * once from EsIndex.PEOPLE with its mapping and dropped after the class. The first test resolves
 * the conditions into groups of pages and runs execute once per group, taking the conditions from
 * resolve's elasticIncrementValue and collecting every package. The second test runs execute alone
 * with a lower and an upper increment bound.
 */
package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.TestCluster;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * ElasticSelectResolveIgnite, then ElasticExecuteIgnite fed as the master feeds it: each group of pages resolve
 * returned, with the conditions it returned, is read into packages; an increment is read between the maxima given.
 */
public class ElasticExecuteIgniteTest {

    /**
     * Description of the test index as EsIndex.create returns it; EsIndex.para, packages and drop
     * all take it.
     */
    private static Map<String, String> index;

    @BeforeClass
    public static void fill() throws Exception {
        index = EsIndex.create(EsIndex.PEOPLE_MAPPING, EsIndex.PEOPLE);
    }

    @AfterClass
    public static void drop() throws Exception {
        // Drops the index so the next class can create it again from scratch.
        EsIndex.drop(index);
    }

    @Test
    public void thePagesResolveReturnedAreReadIntoPackages() throws Exception {
        Ignite ignite = TestCluster.client();
        // city term Berlin OR name wildcard ar. With pageSize 1 and packageSize 2, the three
        // matches make three pages in two groups.
        WorkFlowParameter resolve = TestCluster.parameter("esresolve", EsIndex.para(index, "'pageSize':'1','packageSize':'2',"
                + "'queryBuilderList':[{'fieldName':'city','condition':'term','value':'Berlin','andOr':'or'},"
                + "{'fieldName':'name','condition':'wildcard','value':'ar','andOr':''}]"));
        new ElasticSelectResolveIgnite().actionCall(resolve);
        List<List> groups = (List<List>) resolve.getResponseMap().get(resolve.getOutValue());
        assertEquals(2, groups.size());

        List<DBDataPackage> packages = new ArrayList<>();
        for (List group : groups) {
            WorkFlowParameter execute = TestCluster.parameter("esexecute", EsIndex.para(index, "'pageList':"
                    + JSON.toJSONString(group) + ",'queryBuilderList':" + JSON.toJSONString(resolve.getResponseMap().get("elasticIncrementValue"))));
            new ElasticExecuteIgnite().actionCall(execute);
            packages.addAll(EsIndex.packages(ignite, execute.getPluginCacheName()));
        }
        // Three packages hold the three matches: ann and bob from Berlin, and carl from the
        // wildcard.
        assertEquals(3, packages.size());
        assertEquals("ann,bob,carl", EsIndex.names(packages));
    }

    @Test
    public void anIncrementReadsAfterTheLastMaximumUpToTheGivenOne() throws Exception {
        Ignite ignite = TestCluster.client();
        WorkFlowParameter execute = TestCluster.parameter("esexecute", EsIndex.para(index, "'pageList':[{'pageSize':10,'pageNumber':1}],"
                + "'queryBuilderList':[],'incrementField':'seq','incrementFieldType':'long','incrementFielValue':1,'incrementFielMaxValue':3"));
        new ElasticExecuteIgnite().actionCall(execute);
        assertEquals("anna,bob", EsIndex.names(EsIndex.packages(ignite, execute.getPluginCacheName())));
    }
}
