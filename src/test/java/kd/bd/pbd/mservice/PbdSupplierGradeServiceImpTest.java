/*
 * Checks PbdSupplierGradeServiceImp against four grade records set up for each test. It covers
 * synchronising grade models into records, removing stored records when one save fails, the
 * enabled and per-org grade queries, and the history built from grade bills, score reports and
 * group score reports. The history cases place create times relative to now.
 */
package kd.bd.pbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.pbd.SupplierGradeModel;
import kd.bd.pbd.mservice.api.PbdSupplierGradeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.KDDateUtils;
import kd.bos.stub.MemoryDb;

class PbdSupplierGradeServiceImpTest {

    private static final String GRADE = "bd_suppliergrade";

    private final PbdSupplierGradeService service = new PbdSupplierGradeServiceImp();

    /**
     * evagrade is required. Records 2, 3 and 4 differ from record 1 in org, category and supplier
     * respectively, and only record 1 is disabled.
     */
    @BeforeEach
    void grades() {
        MemoryDb.clear();
        MemoryDb.require(GRADE, "evagrade");
        grade(1L, 100L, 7001L, 202L, "0");
        grade(2L, 200L, 7001L, 202L, "1");
        grade(3L, 100L, 7001L, 201L, "1");
        grade(4L, 100L, 7002L, 202L, "1");
    }

    /**
     * Model (100, 202) updates record 1 in place, enabling it with grade 12 and source GB-002. The
     * two 203 models create two records, giving 6, each with status C, ctrlstrategy "7" and its
     * own number. An empty list still succeeds and changes nothing.
     */
    @Test
    void synchroUpdatesMatchingRecordsAndCreatesTheRest() {
        ArrayList<HashMap<String, Object>> models = new ArrayList<>(Arrays.asList(
                model(100L, 202L, 12L), model(100L, 203L, 13L), model(200L, 203L, 14L)));

        assertEquals(Boolean.TRUE, service.synchroSupplierGrade(models).get("success"));

        DynamicObject updated = row("id", 1L);
        assertEquals("1", updated.getString("enable"));
        assertEquals(12L, updated.getLong("evagrade"));
        assertEquals("GB-002", updated.getString("source"));
        assertEquals(6, MemoryDb.rows(GRADE).size());
        DynamicObject created = row("createorg", 100L, "category", 203L);
        assertEquals("C", created.getString("status"));
        assertEquals("7", created.getString("ctrlstrategy"));
        assertEquals(13L, created.getLong("evagrade"));
        assertNotNull(created.getString("number"));
        assertNotEquals(created.getString("number"), row("createorg", 200L, "category", 203L).getString("number"));

        assertEquals(Boolean.TRUE, service.synchroSupplierGrade(new ArrayList<>()).get("success"));
        assertEquals(6, MemoryDb.rows(GRADE).size());
    }

    /**
     * The 204 model has no grade, so one save fails. The message starts with the fixed prefix and
     * names the failure count and the evagrade field. The 203 record that did save is removed
     * again, leaving the four set-up records.
     */
    @Test
    void failedSaveReportsErrorsAndDeletesWhatItStored() {
        ArrayList<HashMap<String, Object>> models = new ArrayList<>(Arrays.asList(
                model(100L, 203L, 13L), model(100L, 204L, null)));

        HashMap<String, Object> result = service.synchroSupplierGrade(models);

        assertEquals(Boolean.FALSE, result.get("success"));
        String message = (String) result.get("message");
        assertTrue(message.startsWith("同步供应商分级信息失败："), message);
        assertTrue(message.contains("1 failed") && message.contains("evagrade"), message);
        assertEquals(4, MemoryDb.rows(GRADE).size());
    }

    /**
     * Only enabled records of supplier 7001 in orgs 100 and 200 come back: 2 and 3. Record 1 is
     * disabled and record 4 belongs to another supplier. A null supplier or an empty org list
     * gives null.
     */
    @Test
    void enabledGradesOfSupplierInOrgs() {
        DynamicObjectCollection grades = service.querySupplierGrade(7001L, Arrays.asList(100L, 200L));

        assertEquals(Arrays.asList(2L, 3L), ids(grades, "id"));
        assertNull(service.querySupplierGrade(null, Arrays.asList(100L)));
        assertNull(service.querySupplierGrade(7001L, Collections.emptyList()));
    }

    /**
     * Disabled records are included: records 1 and 3 of org 100 give categories 202 then 201, and
     * the first has entry_enable "0".
     */
    @Test
    void gradeEntriesOfOrgAndSupplier() {
        DynamicObjectCollection entries = service.queryGrade(100L, 7001L, GRADE);

        assertEquals(Arrays.asList(202L, 201L), ids(entries, "entry_category"));
        assertEquals("0", entries.get(0).getString("entry_enable"));
    }

    /**
     * Only bill GE-001 (status C), report SR-001 (synsupgrade true) and the group report come
     * back, in that order, with source types A, B and B. The group report's dates are those of
     * plan GP-001.
     */
    @Test
    void historyGradesFromBillsAndScoreReports() {
        Date created = KDDateUtils.addYears(new Date(), -1);
        Date planFrom = KDDateUtils.addYears(new Date(), -3);
        gradeBill("GE-001", "C", created);
        gradeBill("GE-002", "A", created);
        scoreReport("SR-001", true, created);
        scoreReport("SR-002", false, created);
        groupScoreReport("GSR-001", created);
        MemoryDb.insert("srm_groupevaplan", "billno", "GP-001", "datetimefrom", planFrom, "datetimeto", created);

        List<SupplierGradeModel> history = service.queryHistoryGrade(100L, 7001L);

        PbdSupplierGradeServiceImp imp = (PbdSupplierGradeServiceImp) service;
        assertEquals(Arrays.asList("GE-001:A:11", "SR-001:B:12", "GSR-001:B:13"), history.stream()
                .map(m -> imp.propMapGradeModel("entryold_source", m) + ":" + imp.propMapGradeModel("entryold_sourcetype", m)
                        + ":" + imp.propMapGradeModel("entryold_evagrade", m)).collect(Collectors.toList()));
        assertEquals(202L, imp.propMapGradeModel("entryold_category", history.get(0)));
        assertEquals(planFrom, imp.propMapGradeModel("entryold_datetimefrom", history.get(2)));
        assertEquals(created, imp.propMapGradeModel("entryold_datetimeto", history.get(2)));
    }

    /**
     * Rows created a day inside two years are kept, and rows a day outside are dropped for all
     * three sources.
     */
    @Test
    void historyKeepsOnlyTheLastTwoYears() {
        Date inside = new Date(KDDateUtils.addYears(new Date(), -2).getTime() + 86400000L);
        Date outside = new Date(KDDateUtils.addYears(new Date(), -2).getTime() - 86400000L);
        gradeBill("GE-IN", "C", inside);
        gradeBill("GE-OUT", "C", outside);
        scoreReport("SR-IN", true, inside);
        scoreReport("SR-OUT", true, outside);
        groupScoreReport("GSR-OUT", outside);

        List<String> sources = service.queryHistoryGrade(100L, 7001L).stream().map(SupplierGradeModel::getSource)
                .collect(Collectors.toList());

        assertEquals(Arrays.asList("GE-IN", "SR-IN"), sources);
    }

    /**
     * Every record gets number SG-<id>, grade 11 and status C.
     */
    private static void grade(Long id, Long org, Long supplier, Long category, String enable) {
        MemoryDb.insert(GRADE, "id", id, "number", "SG-" + id, "createorg", org, "bdsupplier", supplier,
                "category", category, "evagrade", 11L, "enable", enable, "status", "C");
    }

    /**
     * Referenced ids go under _id keys, and the model sets no datetimeto.
     */
    private static HashMap<String, Object> model(Long org, Long category, Long grade) {
        HashMap<String, Object> model = new HashMap<>();
        model.put("createorg_id", org);
        model.put("bdsupplier_id", 7001L);
        model.put("category_id", category);
        model.put("evagrade_id", grade);
        model.put("datetimefrom", new Date());
        model.put("source", "GB-002");
        model.put("sourcetype", "A");
        return model;
    }

    private static void gradeBill(String billno, String status, Date created) {
        MemoryDb.insert("bd_suppliergrade_enter", "billno", billno, "org", 100L, "bdsupplier", 7001L,
                "billstatus", status, "createtime", created, "entryentity.category", 202L,
                "entryentity.evagrade", 11L, "entryentity.datetimefrom", created);
    }

    private static void scoreReport(String billno, boolean synGrade, Date created) {
        MemoryDb.insert("srm_scorerpt", "billno", billno, "org", 100L, "supplier", 7001L, "bizstatus", "G",
                "scheme.synsupgrade", synGrade, "createtime", created, "auditgrade", 12L, "category", 201L);
    }

    private static void groupScoreReport(String billno, Date created) {
        MemoryDb.insert("srm_groupscorerpt", "billno", billno, "groupevaplanno", "GP-001", "org", 100L,
                "supplier", 7001L, "createtime", created, "groupevagrade", 13L, "category", 202L);
    }

    /**
     * Takes property/value pairs and returns the first grade row equal on all of them, failing the
     * test if none matches. Values compare with equals, so 1L and 1 differ.
     */
    private static DynamicObject row(Object... propertyValues) {
        return MemoryDb.rows(GRADE).stream().filter(r -> {
            for (int i = 0; i < propertyValues.length; i += 2) {
                if (!propertyValues[i + 1].equals(r.get((String) propertyValues[i]))) {
                    return false;
                }
            }
            return true;
        }).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<Long> ids(DynamicObjectCollection rows, String property) {
        return rows.stream().map(r -> r.getLong(property)).collect(Collectors.toList());
    }
}
