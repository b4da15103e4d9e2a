/*
 * Tests a round trip of DataEncryptIgnite and DataDecryptIgnite: the encrypt step writes to its
 * own plugin cache, and that cache name becomes in1 of the decrypt step. The fields helper builds
 * the same column list for both steps; only the name of the per-field type key changes
 * (encryptType or decryptType). The tests check which fields change, the exact Base64 output and
 * the column types stored in the DBDataPackage. They also check whether the input cache is
 * emptied, depending on isKill.
 */
package com.weltedex.plugin.output;

import com.weltedex.TestCluster;
import com.weltedex.workflow.db.DBDataPackage;
import com.weltedex.workflow.parameter.WorkFlowParameter;

import java.util.Map;

import org.apache.ignite.Ignite;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * DataEncryptIgnite then DataDecryptIgnite (DataEncryptUtil, DataDecryptUtil): the chosen fields are
 * encrypted with Aes, Base64 or Des and come back equal to the input after decryption.
 */
public class DataEncryptIgniteTest {

    /**
     * a, b and c use Aes, Base64 and Des; d has no type key and is expected to pass through
     * unchanged.
     */
    private static String fields(String typeKey) {
        return "[{'fieldName':'a','fieldlableName':'a','fieldType':12,'" + typeKey + "':'Aes'},"
                + "{'fieldName':'b','fieldlableName':'b','fieldType':12,'" + typeKey + "':'Base64'},"
                + "{'fieldName':'c','fieldlableName':'c','fieldType':12,'" + typeKey + "':'Des'},"
                + "{'fieldName':'d','fieldlableName':'d','fieldType':12}]";
    }

    @Test
    public void encryptedFieldsComeBackEqualAfterDecryption() throws Exception {
        Ignite ignite = TestCluster.client();
        String in = Upstream.put(ignite, "a:12,b:12,c:12,d:12", "{'a':'secret one','b':'hello','c':'third value','d':'plain'}");
        // isKill '0' leaves the input cache in place, as the row count check below confirms.
        WorkFlowParameter encrypt = Upstream.step("encrypt", "{'isKill':'0','dataEncryptInfoList':" + fields("encryptType") + "}",
                "in1", in);
        new DataEncryptIgnite().actionCall(encrypt);
        Map encrypted = Upstream.rows(ignite, encrypt.getPluginCacheName()).get(0);
        assertNotEquals("secret one", encrypted.get("a"));
        // 'aGVsbG8=' is the standard Base64 encoding of 'hello'.
        assertEquals("aGVsbG8=", encrypted.get("b"));
        // The Des result for the 11-character 'third value' is 32 lowercase hex characters, that
        // is 16 bytes.
        assertTrue(encrypted.get("c").toString().matches("[0-9a-f]{32}"));
        assertEquals("plain", encrypted.get("d"));
        assertEquals(1, Upstream.rows(ignite, in).size());

        // isKill '1' here empties this step's input, the encrypt cache, as the last assertion
        // checks.
        WorkFlowParameter decrypt = Upstream.step("decrypt", "{'isKill':'1','dataDecryptInfoList':" + fields("decryptType") + "}",
                "in1", encrypt.getPluginCacheName());
        new DataDecryptIgnite().actionCall(decrypt);
        Map decrypted = Upstream.rows(ignite, decrypt.getPluginCacheName()).get(0);
        assertEquals("secret one", decrypted.get("a"));
        assertEquals("hello", decrypted.get("b"));
        assertEquals("third value", decrypted.get("c"));
        assertEquals("plain", decrypted.get("d"));
        assertEquals("1", decrypt.getResponseMap().get("status"));
        assertTrue(Upstream.rows(ignite, encrypt.getPluginCacheName()).isEmpty());
    }

    @Test
    public void aNumberOfAFieldWithoutTypePassesThrough() throws Exception {
        Ignite ignite = TestCluster.client();
        String in = Upstream.put(ignite, "n:4,b:12", "{'n':10,'b':'hello'}");
        String fields = "[{'fieldName':'n','fieldlableName':'n','fieldType':4},"
                + "{'fieldName':'b','fieldlableName':'b','fieldType':12,'TYPE':'Base64'}]";
        WorkFlowParameter encrypt = Upstream.step("encrypt", "{'isKill':'0','dataEncryptInfoList':" + fields.replace("TYPE", "encryptType") + "}",
                "in1", in);
        new DataEncryptIgnite().actionCall(encrypt);
        assertEquals("1", encrypt.getResponseMap().get("status"));
        WorkFlowParameter decrypt = Upstream.step("decrypt", "{'isKill':'0','dataDecryptInfoList':" + fields.replace("TYPE", "decryptType") + "}",
                "in1", encrypt.getPluginCacheName());
        new DataDecryptIgnite().actionCall(decrypt);
        assertEquals("1", decrypt.getResponseMap().get("status"));
        Map decrypted = Upstream.rows(ignite, decrypt.getPluginCacheName()).get(0);
        assertEquals(10, decrypted.get("n"));
        assertEquals("hello", decrypted.get("b"));
    }

    @Test
    public void anEncryptedNumberAndDateAreTextAndComeBackInTheirType() throws Exception {
        Ignite ignite = TestCluster.client();
        // n is INTEGER (4) and d is DATE (91), with d's value given as epoch millis in text.
        String in = Upstream.put(ignite, "n:4,d:91", "{'n':'10','d':'1704067200000'}");
        WorkFlowParameter encrypt = Upstream.step("encrypt", "{'isKill':'0','dataEncryptInfoList':["
                + "{'fieldName':'n','fieldlableName':'n','fieldType':4,'encryptType':'Base64'},"
                + "{'fieldName':'d','fieldlableName':'d','fieldType':91,'encryptType':'Aes'}]}", "in1", in);
        new DataEncryptIgnite().actionCall(encrypt);
        assertEquals("1", encrypt.getResponseMap().get("status"));
        // 'MTA=' is the Base64 encoding of the text '10'.
        assertEquals("MTA=", Upstream.rows(ignite, encrypt.getPluginCacheName()).get(0).get("n"));
        // The raw DBDataPackage is read to see column metadata: after encryption both columns are
        // recorded as VARCHAR (12), because their values are now text.
        DBDataPackage encrypted = ignite.<String, DBDataPackage>getOrCreateCache(encrypt.getPluginCacheName()).iterator().next().getValue();
        assertEquals(12, encrypted.getDataColumnList().get(0).getFieldType());
        assertEquals(12, encrypted.getDataColumnList().get(1).getFieldType());

        WorkFlowParameter decrypt = Upstream.step("decrypt", "{'isKill':'1','dataDecryptInfoList':["
                + "{'fieldName':'n','fieldlableName':'n','fieldType':4,'decryptType':'Base64'},"
                + "{'fieldName':'d','fieldlableName':'d','fieldType':91,'decryptType':'Aes'}]}", "in1", encrypt.getPluginCacheName());
        new DataDecryptIgnite().actionCall(decrypt);
        assertEquals("1", decrypt.getResponseMap().get("status"));
        Map decrypted = Upstream.rows(ignite, decrypt.getPluginCacheName()).get(0);
        // Both values come back as their original text, n as "10" and d as the same millis string.
        assertEquals("10", decrypted.get("n"));
        assertEquals("1704067200000", decrypted.get("d"));
        DBDataPackage plain = ignite.<String, DBDataPackage>getOrCreateCache(decrypt.getPluginCacheName()).iterator().next().getValue();
        // The column type of d is DATE (91) again after decryption.
        assertEquals(91, plain.getDataColumnList().get(1).getFieldType());
    }
}
