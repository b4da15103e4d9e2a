package com.weltedex.plugin.input;

import com.alibaba.fastjson.JSON;
import com.weltedex.plugin.utils.ElasticUtil;
import com.weltedex.workflow.db.DBDataPackage;
import com.tscloud.sdk.cloudindexdb.CloudIndexClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * A test index (type "doc") on the Elasticsearch node of configs/config.properties, created with a mapping and
 * filled through the index client, and its data source map (ip, port, es_cluster, es_index, es_doctype).
 */
public final class EsIndex {

    /** 5 people: seq 1..5; a note only on ann, bob and dora */
    public static final String PEOPLE_MAPPING = "{'properties':{'name':{'type':'keyword'},'city':{'type':'keyword'},"
            + "'age':{'type':'integer'},'seq':{'type':'long'},'score':{'type':'double'},'born':{'type':'date'},"
            + "'ok':{'type':'boolean'},'note':{'type':'keyword'}}}";

    /**
     * Single-quoted JSON, which fastjson accepts. Each "_index_id" becomes the document id. A row
     * without a note leaves the field out rather than setting it to null.
     */
    public static final String[] PEOPLE = {
        "{'_index_id':'1','name':'ann','city':'Berlin','age':31,'seq':1,'score':1.5,'born':'1990-01-02T03:04:05Z','ok':true,'note':'x'}",
        "{'_index_id':'2','name':'anna','city':'Bern','age':25,'seq':2,'score':2.5,'born':'1995-06-01T00:00:00Z','ok':false}",
        "{'_index_id':'3','name':'bob','city':'Berlin','age':40,'seq':3,'score':3.5,'born':'1980-03-03T00:00:00Z','ok':true,'note':'y'}",
        "{'_index_id':'4','name':'carl','city':'Paris','age':52,'seq':4,'score':4.5,'born':'1970-12-24T12:00:00Z','ok':true}",
        "{'_index_id':'5','name':'dora','city':'Bonn','age':19,'seq':5,'score':5.5,'born':'2001-07-07T07:07:07Z','ok':false,'note':'z'}"};

    private EsIndex() {
    }

    /**
     * The caller owns the returned client and must close it. "es_cluster" has to match the node's
     * cluster.name, or the transport client will not connect to that node.
     */
    private static TransportClient admin(Map<String, String> dsmap) throws Exception {
        return new PreBuiltTransportClient(Settings.builder().put("cluster.name", dsmap.get("es_cluster")).build())
                .addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(dsmap.get("ip")),
                        Integer.parseInt(dsmap.get("port"))));
    }

    /** A new index with the mapping and the documents (see add); returns its data source map. */
    public static Map<String, String> create(String mapping, String... docs) throws Exception {
        Map<String, String> dsmap = ElasticUtil.getProperties();
        // A nanoTime suffix gives every create its own index, so documents from other runs never
        // show up. Elasticsearch index names must be lowercase, and "i7_" plus digits is.
        dsmap.put("es_index", "i7_" + System.nanoTime());
        dsmap.put("es_doctype", "doc");
        try (TransportClient admin = admin(dsmap)) {
            // The mapping is created before any document goes in, so fields get the given types
            // (for example 'born' as date, 'note' as keyword) and not types guessed from the first
            // document.
            admin.admin().indices().prepareCreate(dsmap.get("es_index")).addMapping("doc", JSON.parseObject(mapping)).get();
        }
        add(dsmap, docs);
        return dsmap;
    }

    /** Indexes the documents (JSON, single quotes allowed; "_index_id" is the id), searchable at once. */
    public static void add(Map<String, String> dsmap, String... docs) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String doc : docs) {
            list.add(JSON.parseObject(doc));
        }
        CloudIndexClient client = new ElasticUtil().getICloudIndexClient(dsmap);
        client.bulkIndex(dsmap.get("es_index"), "doc", list, true);
        client.close();
    }

    public static void drop(Map<String, String> dsmap) throws Exception {
        try (TransportClient admin = admin(dsmap)) {
            admin.admin().indices().prepareDelete(dsmap.get("es_index")).get();
        }
    }

    /** pluginPara of an ES reader of the index: its data source, type "doc" and the given settings */
    public static String para(Map<String, String> dsmap, String settings) {
        // settings is the inside of a JSON object without braces, such as "'packageSize':'2'"; an
        // empty string gives {}. dataSourceMap and docType below replace any keys of the same name
        // in settings.
        Map<String, Object> para = JSON.parseObject("{" + settings + "}");
        para.put("dataSourceMap", dsmap);
        para.put("docType", "doc");
        return JSON.toJSONString(para);
    }

    /** The packages a reader left in its cache. */
    public static List<DBDataPackage> packages(Ignite ignite, String cacheName) {
        List<DBDataPackage> packages = new ArrayList<>();
        // getOrCreateCache makes an absent cache empty, so an unknown name yields an empty list,
        // not an error.
        for (Cache.Entry<String, DBDataPackage> entry : ignite.<String, DBDataPackage>getOrCreateCache(cacheName)) {
            packages.add(entry.getValue());
        }
        return packages;
    }

    /** The "name" of every row of the packages, sorted, joined by "," */
    public static String names(List<DBDataPackage> packages) {
        List<String> names = new ArrayList<>();
        for (DBDataPackage dataPackage : packages) {
            for (String row : dataPackage.getListDataJson()) {
                names.add(JSON.parseObject(row).getString("name"));
            }
        }
        // Cache iteration order is not the order rows were read, so the names are sorted to make
        // results comparable, e.g. "ann,bob,dora".
        names.sort(null);
        return String.join(",", names);
    }
}
