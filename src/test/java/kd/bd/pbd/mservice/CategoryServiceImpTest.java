/*
 * Checks CategoryServiceImp against rows set up in MemoryDb for each test. It covers which central
 * purchase list row answers a request, how the lookup widens from the request's org, business type
 * and material to broader rows, and how purchase strategies are matched. Each result map holds
 * success, error and data, and data is keyed by the request's key fields joined with "-". The
 * central and strategy helpers give each row an audit date that grows with its id.
 */
package kd.bd.pbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bd.pbd.mservice.api.ICategoryService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryDb;

class CategoryServiceImpTest {

    private static final String CENTRAL = "bd_centralpurchaselist";
    private static final String ENTITY = "pm_purorderbill";

    private final ICategoryService service = new CategoryServiceImp();

    /**
     * Clears the store, then sets up default standard 10 with group 202 ("01!0101") under 201
     * ("01") and puts material 3002 in 202.
     */
    @BeforeEach
    void groups() {
        MemoryDb.clear();
        MemoryDb.insert("bd_materialgroupstandard", "id", 10L, "isdefault", true);
        MemoryDb.insert("bd_materialgroup", "id", 201L, "number", "01", "longnumber", "01", "standard", 10L);
        MemoryDb.insert("bd_materialgroup", "id", 202L, "number", "0101", "longnumber", "01!0101", "standard", 10L);
        MemoryDb.insert("bd_materialgroupdetail", "material", 3002L, "group", 202L, "standard", 10L);
    }

    /**
     * Runs with and without the new-model marking and expects the same answers. Org 300 has no
     * row, so it gets 599 from the org-0 row 1. Material 3002 has no material row and gets 501
     * from category row 4 through group 202, although it asks for business type 2 and row 4 has 1.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void purchaseOrgOfEachRequest(boolean newModel) {
        if (newModel) {
            MemoryDb.markNewModel(CENTRAL);
        }
        central(1, "5", "1", "2", 3001, 0, "1", 599);
        central(2, "7", "1", "2", 3001, 100, "1", 500);
        central(3, "6", "1", "2", 3001, 200, "1", 502);
        MemoryDb.assign(CENTRAL, 200L, 3L);
        central(4, "5", "1", "1", 202, 0, "1", 501);

        Map<String, Map<String, Object>> data = data(service.batchGetPurChaseOrg(Arrays.asList(
                request(100L, 3001L, "1", "2"), request(200L, 3001L, "1", "2"),
                request(300L, 3001L, "1", "2"), request(100L, 3002L, "2", "2")), ENTITY));

        assertEquals(500L, data.get("100-3001-1-2").get("orgId"));
        assertEquals(502L, data.get("200-3001-1-2").get("orgId"));
        assertEquals(599L, data.get("300-3001-1-2").get("orgId"));
        assertEquals(501L, data.get("100-3002-2-2").get("orgId"));
        assertEquals("1", data.get("100-3002-2-2").get("classtype"));
    }

    /**
     * The caller's key list leaves out baseDataType, so keys have three parts. The results map
     * exposes the selected buyer column as buyerOrg.
     */
    @Test
    void purchaseOrgWithCallerKeysAndColumns() {
        central(1, "7", "1", "2", 3001, 100, "1", 500);
        central(2, "7", "1", "2", 3001, 200, "1", 502).set("createorg", 200L);
        Map<String, String> columns = new HashMap<>();
        columns.put("orgId", "entryentity.orgsch.entryentity.entryreqorg");
        columns.put("bizType", "entryentity.biztype");
        columns.put("baseDataType", "type");
        columns.put("buyer", "entryentity.orgsch.entryentity.entryorg");
        Map<String, String> results = Collections.singletonMap("buyerOrg", "buyer");

        Map<String, Map<String, Object>> data = data(service.batchGetPurChaseOrg(Arrays.asList(
                request(100L, 3001L, "1", "2"), request(200L, 3001L, "1", "2")),
                Arrays.asList("orgId", "baseDataId", "bizType"), columns, results, ENTITY));

        assertEquals(500L, data.get("100-3001-1").get("buyerOrg"));
        assertEquals(502L, data.get("200-3001-1").get("buyerOrg"));
    }

    /**
     * Keys omit the null bizType, as in "100-3001-2". Strategy 2 wins for 3001, and isMal comes
     * back as the string "true". 3002 is answered by category 202. 3009 matches nothing, so its
     * key is absent.
     */
    @Test
    void purchaseStrategyByMaterialThenCategory() {
        strategy(1, "5", "2", "material", 3001, false);
        strategy(2, "7", "2", "material", 3001, true);
        strategy(3, "5", "1", "category", 202, false);

        Map<String, Map<String, Object>> data = data(service.matchPurChaseStrategy(Arrays.asList(
                request(100L, 3001L, null, "2"), request(100L, 3002L, null, "2"), request(100L, 3009L, null, "2")),
                ENTITY));

        assertEquals("true", data.get("100-3001-2").get("isMal"));
        assertEquals("false", data.get("100-3002-2").get("isMal"));
        assertFalse(data.containsKey("100-3009-2"));
    }

    /**
     * Org 100 asking for type 2 gets 601 from the org-0 type-2 row rather than 602, so the org
     * widens before the business type does. Type 3 has no rows: org 100 then gets 602 from its own
     * type-1 row, and org 200 gets 603 from the org-0 type-1 row.
     */
    @Test
    void fallsBackToOrgZeroThenToBizTypeOne() {
        central(1, "5", "1", "2", 3001, 0, "2", 601);
        central(2, "5", "1", "2", 3001, 100, "1", 602);
        central(3, "5", "1", "2", 3001, 0, "1", 603);

        Map<String, Map<String, Object>> data = data(service.batchGetPurChaseOrg(Arrays.asList(
                request(100L, 3001L, "2", "2"), request(100L, 3001L, "3", "2"), request(200L, 3001L, "3", "2")),
                ENTITY));

        assertEquals(601L, data.get("100-3001-2-2").get("orgId"));
        assertEquals(602L, data.get("100-3001-3-2").get("orgId"));
        assertEquals(603L, data.get("200-3001-3-2").get("orgId"));
    }

    /**
     * Row 2 is created by and requested for org 200. Org 100 asking for material 3002, or directly
     * for category 202, climbs to group 201 and gets 701, while org 200 gets 702 from 202 itself.
     * Material 3004 is linked to 202 only under standard 99, not the default 10, so it gets no
     * answer.
     */
    @Test
    void fallsBackToCategoryThenToItsParents() {
        MemoryDb.markNewModel(CENTRAL);
        central(1, "5", "1", "1", 201, 0, "1", 701);
        central(2, "7", "1", "1", 202, 200, "1", 702).set("createorg", 200L);
        MemoryDb.insert("bd_materialgroupdetail", "material", 3004L, "group", 202L, "standard", 99L);

        Map<String, Map<String, Object>> data = data(service.batchGetPurChaseOrg(Arrays.asList(
                request(100L, 3002L, "1", "2"), request(100L, 202L, "1", "1"), request(200L, 3002L, "1", "2"),
                request(100L, 3004L, "1", "2")), ENTITY));

        assertEquals(701L, data.get("100-3002-1-2").get("orgId"));
        assertEquals(701L, data.get("100-202-1-1").get("orgId"));
        assertEquals(702L, data.get("200-3002-1-2").get("orgId"));
        assertFalse(data.containsKey("100-3004-1-2"));
    }

    /**
     * A classtype "2" row reduces the whole answer to the classtype, with no orgId.
     */
    @Test
    void classTypeTwoMarksTheRequest() {
        MemoryDb.markNewModel(CENTRAL);
        central(1, "7", "2", "2", 3003, 100, "1", 503);

        Map<String, Object> result = data(service.batchGetPurChaseOrg(Collections.singletonList(
                request(100L, 3003L, "1", "2")), ENTITY)).get("100-3003-1-2");

        assertEquals(Collections.singletonMap("classtype", "2"), result);
    }

    /**
     * For 3001, row 2 wins over rows 1, 3 and 4 even though row 4 has the latest audit date. For
     * 3005, rows 6 and 5 share ctrlstrategy "7", and row 6 wins: it was inserted first but audited
     * a day later. Row 7 has no audit date, so 3006 gets no answer.
     */
    @Test
    void rowsOfOneKeyKeepHighestPriorityThenLatestAudit() {
        central(1, "5", "1", "2", 3001, 100, "1", 801);
        central(2, "7", "1", "2", 3001, 100, "1", 802);
        central(3, "5", "1", "2", 3001, 0, "1", 811);
        central(4, "6", "1", "2", 3001, 100, "1", 803).set("createorg", 300L);
        MemoryDb.assign(CENTRAL, 100L, 4L);
        central(6, "7", "1", "2", 3005, 100, "1", 804);
        central(5, "7", "1", "2", 3005, 100, "1", 805);
        central(7, "7", "1", "2", 3006, 100, "1", 806).set("auditdate", null);

        Map<String, Map<String, Object>> data = data(service.batchGetPurChaseOrg(Arrays.asList(
                request(100L, 3001L, "1", "2"), request(100L, 3005L, "1", "2"), request(100L, 3006L, "1", "2")),
                ENTITY));

        assertEquals(802L, data.get("100-3001-1-2").get("orgId"));
        assertEquals(804L, data.get("100-3005-1-2").get("orgId"));
        assertFalse(data.containsKey("100-3006-1-2"));
    }

    /**
     * Each bad batch must fail in both methods: a missing orgId, an Integer baseDataId,
     * baseDataType "3", and 100001 requests. bizType "9" is checked only on the org lookup, and a
     * numeric bizType only on strategy matching. The missing field's name appears in the error.
     */
    @Test
    void badRequestsAnswerFailureWithTheMessage() {
        Map<String, Object> noOrg = request(100L, 3001L, "1", "2");
        noOrg.remove("orgId");
        Map<String, Object> integerId = request(100L, 3001L, "1", "2");
        integerId.put("baseDataId", 3001);
        List<List<Map<String, Object>>> badBatches = Arrays.asList(Collections.singletonList(noOrg),
                Collections.singletonList(integerId), Collections.singletonList(request(100L, 3001L, "1", "3")),
                Collections.nCopies(100001, request(100L, 3001L, "1", "2")));
        for (List<Map<String, Object>> batch : badBatches) {
            assertFailure(service.batchGetPurChaseOrg(batch, ENTITY));
            assertFailure(service.matchPurChaseStrategy(batch, ENTITY));
        }
        assertFailure(service.batchGetPurChaseOrg(Collections.singletonList(request(100L, 3001L, "9", "2")), ENTITY));
        Map<String, Object> numberBizType = request(100L, 3001L, "1", "2");
        numberBizType.put("bizType", 1);
        assertFailure(service.matchPurChaseStrategy(Collections.singletonList(numberBizType), ENTITY));
        assertTrue(((String) service.batchGetPurChaseOrg(Collections.singletonList(noOrg), ENTITY).get("error"))
                .contains("orgId"));
    }

    /**
     * With only the column map given, the select expression is each column followed by its request
     * key as alias.
     */
    @Test
    void selectListsTheColumnsWithoutUniqueKeys() {
        CategoryParamWrapper wrapper = new CategoryParamWrapper(null, Collections.singletonMap("baseDataType", "type"), null);
        assertEquals("type baseDataType", wrapper.wrapSelectExpress());
    }

    private static void assertFailure(Map<String, Object> result) {
        assertEquals(Boolean.FALSE, result.get("success"));
        assertFalse(((String) result.get("error")).isEmpty());
    }

    /**
     * Audit date is id days after the epoch, so a higher id is audited later. The base data id
     * goes into category when type is "1", else into material. Returns the row so a test can
     * override fields.
     */
    private static DynamicObject central(long id, String ctrl, String classType, String type, long baseDataId,
            long reqOrg, String bizType, long purchaseOrg) {
        return MemoryDb.insert(CENTRAL, "id", id, "bitindex", (int) id, "createorg", 100L, "ctrlstrategy", ctrl,
                "classtype", classType, "status", "C", "enable", "1", "auditdate", new Date(id * 86400000L),
                "type", type, "1".equals(type) ? "category" : "material", baseDataId, "entryentity.biztype", bizType,
                "entryentity.orgsch.entryentity.entryreqorg", reqOrg,
                "entryentity.orgsch.entryentity.entryorg", purchaseOrg);
    }

    /**
     * Same audit-date rule as central; the caller names the column that holds the base data id.
     */
    private static void strategy(long id, String ctrl, String type, String property, long baseDataId,
            boolean isMal) {
        MemoryDb.insert("bd_purstrategy", "id", id, "bitindex", (int) id, "createorg", 100L, "ctrlstrategy", ctrl,
                "status", "C", "enable", "1", "auditdate", new Date(id * 86400000L), "type", type,
                property, baseDataId, "schema.ismalpurchase", isMal);
    }

    private static Map<String, Object> request(Long orgId, Long baseDataId, String bizType, String baseDataType) {
        Map<String, Object> request = new HashMap<>();
        request.put("orgId", orgId);
        request.put("baseDataId", baseDataId);
        request.put("bizType", bizType);
        request.put("baseDataType", baseDataType);
        return request;
    }

    /**
     * Fails with the service's error text when success is not TRUE, then returns data keyed by
     * request key.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> data(Map<String, Object> result) {
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result.get("error")));
        return (Map<String, Map<String, Object>>) result.get("data");
    }
}
