/*
 * Calls each method of the two service interfaces once, plus one transaction step, against a small
 * fixed data set, and prints each result under a label. main runs loadData first and then builds
 * the services. It feeds the category service request maps made by request, and the grade service
 * models made by gradeModel. The history loop casts back to PbdSupplierGradeServiceImp, because
 * propMapGradeModel is not on the PbdSupplierGradeService interface.
 */
package kd.bd.pbd.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.pbd.SupplierGradeModel;
import kd.bd.pbd.mservice.CategoryServiceImp;
import kd.bd.pbd.mservice.PbdSupplierGradeServiceImp;
import kd.bd.pbd.mservice.PmmClassCommentTempUpdateService;
import kd.bd.pbd.mservice.api.ICategoryService;
import kd.bd.pbd.mservice.api.PbdSupplierGradeService;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.service.KDDateUtils;
import kd.bos.stub.MemoryDb;

/**
 * Does the host platform's part: puts a small data set into the stand-in, creates the service classes
 * and calls each job once, printing its result.
 */
public class PbdServiceExample {

    /**
     * One year before now. Every central-list and strategy row uses it as its audit date, so those
     * rows tie on audit date, and each grade model uses it as its start date.
     */
    private static final Date AUDITED = KDDateUtils.addYears(new Date(), -1);

    public static void main(String[] args) {
        // Must come before any service call, because the queries below read the rows inserted
        // here.
        loadData();
        ICategoryService categoryService = new CategoryServiceImp();
        // Org 200 is served by row 4, which org 100 created and which names org 200 as requester.
        // Material 3002 has no row of its own and is linked only to group 202. Material 3003 hits
        // row 3, whose classtype is "2".
        List<Map<String, Object>> requests = Arrays.asList(
                request(100L, 3001L, "1", "2"), request(200L, 3001L, "1", "2"),
                request(100L, 3002L, "2", "2"), request(100L, 3003L, "1", "2"));
        // Uses the default key of all four request fields, so each result key has four parts, for
        // example "100-3001-1-2".
        print("purchase org", categoryService.batchGetPurChaseOrg(requests, "pm_purorderbill"));

        // Maps each request field, and the extra alias purchaseOrg, to the central-list column it
        // is read from; these are the same paths centralRow writes.
        Map<String, String> columns = new HashMap<>();
        columns.put("orgId", "entryentity.orgsch.entryentity.entryreqorg");
        columns.put("bizType", "entryentity.biztype");
        columns.put("baseDataType", "type");
        columns.put("purchaseOrg", "entryentity.orgsch.entryentity.entryorg");
        // Output key on the left, selected alias on the right; here both are purchaseOrg.
        Map<String, String> results = new HashMap<>();
        results.put("purchaseOrg", "purchaseOrg");
        // Only the first two requests, keyed without baseDataType, so result keys have three parts
        // such as "100-3001-1".
        print("purchase org, own keys", categoryService.batchGetPurChaseOrg(requests.subList(0, 2),
                Arrays.asList("orgId", "baseDataId", "bizType"), columns, results, "pm_purorderbill"));

        // bizType is null. Material 3001 is named by strategy 1, while 3002 can reach only
        // strategy 2, through its group 202.
        print("purchase strategy", categoryService.matchPurChaseStrategy(Arrays.asList(
                request(100L, 3001L, null, "2"), request(100L, 3002L, null, "2")), "pm_purorderbill"));

        PbdSupplierGradeService gradeService = new PbdSupplierGradeServiceImp();
        // The 202 model has the same org, supplier and category as grade record 1; the 201 model
        // matches no record.
        ArrayList<HashMap<String, Object>> models = new ArrayList<>();
        models.add(gradeModel(202L, 12L));
        models.add(gradeModel(201L, 13L));
        print("grade sync", gradeService.synchroSupplierGrade(models));
        // Org 200 holds no grade record, and record 1 is stored with enable "0".
        print("enabled grades", gradeService.querySupplierGrade(7001L, Arrays.asList(100L, 200L)));
        print("grade entries", gradeService.queryGrade(100L, 7001L, "bd_suppliergrade"));
        // The enter bill, score report and group score report from loadData were all created one
        // year back, inside the two-year history window.
        List<SupplierGradeModel> history = gradeService.queryHistoryGrade(100L, 7001L);
        for (SupplierGradeModel model : history) {
            print("grade history", ((PbdSupplierGradeServiceImp) gradeService).propMapGradeModel("entryold_source", model)
                    + " category " + model.getCategoryid() + " grade " + model.getEvalGradeid()
                    + " sourcetype " + model.getSourcetype() + " from " + model.getDateform());
        }

        BaseECService step = new PmmClassCommentTempUpdateService();
        print("comment template step", step.doExecute(null, null));
    }

    private static void loadData() {
        // One default standard, 10, with groups 201 ("01") and 202 ("01!0101"), so 202's long
        // number extends 201's. Material 3002 sits in 202 under that standard.
        MemoryDb.insert("bd_materialgroupstandard", "id", 10L, "isdefault", true);
        MemoryDb.insert("bd_materialgroup", "id", 201L, "number", "01", "longnumber", "01", "standard", 10L);
        MemoryDb.insert("bd_materialgroup", "id", 202L, "number", "0101", "longnumber", "01!0101", "standard", 10L);
        MemoryDb.insert("bd_materialgroupdetail", "material", 3002L, "group", 202L, "standard", 10L);

        // the central purchase list is in the new model: org 200 uses row 4 by assignment
        MemoryDb.markNewModel("bd_centralpurchaselist");
        centralRow(1L, 100L, "7", "1", "2", 3001L, 100L, "1", 500L);
        centralRow(2L, 100L, "5", "1", "1", 201L, 0L, "1", 501L);
        centralRow(3L, 100L, "7", "2", "2", 3003L, 100L, "1", 503L);
        centralRow(4L, 100L, "6", "1", "2", 3001L, 200L, "1", 502L);
        MemoryDb.assign("bd_centralpurchaselist", 200L, 4L);

        // Strategy 1 names material 3001 and strategy 2 names category 202. Their
        // schema.ismalpurchase values differ, so the printed result shows which one matched.
        MemoryDb.insert("bd_purstrategy", "id", 1L, "bitindex", 1, "createorg", 100L, "ctrlstrategy", "7",
                "status", "C", "enable", "1", "auditdate", AUDITED, "type", "2", "material", 3001L,
                "schema.ismalpurchase", true);
        MemoryDb.insert("bd_purstrategy", "id", 2L, "bitindex", 2, "createorg", 100L, "ctrlstrategy", "5",
                "status", "C", "enable", "1", "auditdate", AUDITED, "type", "1", "category", 202L,
                "schema.ismalpurchase", false);

        MemoryDb.require("bd_suppliergrade", "evagrade", "bdsupplier", "createorg");
        MemoryDb.insert("bd_suppliergrade", "id", 1L, "number", "SG-1", "createorg", 100L, "bdsupplier", 7001L,
                "category", 202L, "evagrade", 11L, "enable", "0", "status", "C");
        Date created = KDDateUtils.addYears(new Date(), -1);
        MemoryDb.insert("bd_suppliergrade_enter", "id", 1L, "billno", "GE-001", "org", 100L, "bdsupplier", 7001L,
                "billstatus", "C", "createtime", created, "entryentity.category", 202L, "entryentity.evagrade", 11L,
                "entryentity.datetimefrom", created, "entryentity.datetimeto", new Date());
        // scheme.synsupgrade is true; a report with false is left out of the history.
        MemoryDb.insert("srm_scorerpt", "billno", "SR-001", "org", 100L, "supplier", 7001L, "bizstatus", "G",
                "scheme.synsupgrade", true, "createtime", created, "datetimefrom", created, "datetimeto", new Date(),
                "auditgrade", 12L, "category", 201L);
        // groupevaplanno points at plan GP-001 below, whose from and to dates are the ones the
        // history reports for this row.
        MemoryDb.insert("srm_groupscorerpt", "billno", "GSR-001", "groupevaplanno", "GP-001", "org", 100L,
                "supplier", 7001L, "createtime", created, "groupevagrade", 13L, "category", 202L);
        MemoryDb.insert("srm_groupevaplan", "billno", "GP-001", "datetimefrom", created, "datetimeto", new Date());
    }

    /**
     * bitindex copies the id, and the base data id goes into category when type is "1" and into
     * material otherwise.
     */
    private static void centralRow(Long id, Long createOrg, String ctrlStrategy, String classType, String type,
            Long baseDataId, Long reqOrg, String bizType, Long purchaseOrg) {
        MemoryDb.insert("bd_centralpurchaselist", "id", id, "bitindex", id.intValue(), "createorg", createOrg,
                "ctrlstrategy", ctrlStrategy, "classtype", classType, "status", "C", "enable", "1",
                "auditdate", AUDITED, "type", type, "1".equals(type) ? "category" : "material", baseDataId,
                "entryentity.biztype", bizType, "entryentity.orgsch.entryentity.entryreqorg", reqOrg,
                "entryentity.orgsch.entryentity.entryorg", purchaseOrg);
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
     * Referenced records go under _id keys. Org 100 and supplier 7001 match grade record 1.
     */
    private static HashMap<String, Object> gradeModel(Long categoryId, Long gradeId) {
        HashMap<String, Object> model = new HashMap<>();
        model.put("createorg_id", 100L);
        model.put("bdsupplier_id", 7001L);
        model.put("category_id", categoryId);
        model.put("evagrade_id", gradeId);
        model.put("datetimefrom", AUDITED);
        model.put("datetimeto", new Date());
        model.put("source", "GB-002");
        model.put("sourcetype", "A");
        return model;
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
