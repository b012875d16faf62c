/*
 * Synchronizes supplier grade records in bd_suppliergrade, each identified by create org, supplier
 * and category, and reads current and historical grades. synchroSupplierGrade indexes the incoming
 * models by an org_supplier_category key and builds one OR filter.
 * updateExistSupGradeAndRemoveExistSup then overwrites the matching stored rows and removes their
 * keys from the shared map. saveSupplierNoExistGrade creates rows for whatever keys remain, so the
 * update must run before the save. If the save fails, the rows that did save are deleted.
 * queryHistoryGrade merges the past two years of grade bills, score reports and group score
 * reports into one list of SupplierGradeModel.
 */
package kd.bd.pbd.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bd.pbd.SupplierGradeModel;
import kd.bd.pbd.mservice.api.PbdSupplierGradeService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PbdSupplierGradeServiceImp implements PbdSupplierGradeService {

    @Override
    public HashMap<String, Object> synchroSupplierGrade(ArrayList<HashMap<String, Object>> gradeModels) {
        HashMap<String, Object> result = new HashMap<>(1);
        result.put("success", Boolean.TRUE);
        if (gradeModels.size() > 0) {
            HashMap<String, HashMap<String, Object>> supplierGradeModelsMap = new HashMap<>(12);
            List<QFilter> qFilters = new ArrayList<>(10);
            for (HashMap<String, Object> supplierGradeModel : gradeModels) {
                // The key uses String.valueOf on each id, so a missing id becomes the text "null"
                // in its slot.
                supplierGradeModelsMap.put(bulidKey(String.valueOf(supplierGradeModel.get("createorg_id")),
                        String.valueOf(supplierGradeModel.get("bdsupplier_id")),
                        String.valueOf(supplierGradeModel.get("category_id"))), supplierGradeModel);
                // Each condition requires all three ids to match, so one input model matches only
                // rows for its own org, supplier and category.
                qFilters.add(new QFilter("createorg", "=", supplierGradeModel.get("createorg_id")).and(new QFilter("bdsupplier", "=", supplierGradeModel.get("bdsupplier_id")).and(new QFilter("category", "=", supplierGradeModel.get("category_id")))));
            }
            if (qFilters.size() > 0 && supplierGradeModelsMap.size() > 0) {
                // Joins all per-model conditions onto the first filter so that a single load
                // fetches every stored row for any input key.
                QFilter qFilter = qFilters.get(0);
                for (int i = 1; i < qFilters.size(); i++) {
                    qFilter.or(qFilters.get(i));
                }
                // This call removes matched keys from supplierGradeModelsMap, so the save below
                // only sees models with no stored row; reversing the two calls would create second
                // rows for existing keys.
                updateExistSupGradeAndRemoveExistSup(supplierGradeModelsMap, qFilter);
                HashMap<String, Object> saveResult = saveSupplierNoExistGrade(supplierGradeModelsMap);
                return saveResult;
            }
        } else {
            BizLog.log(" saveSupplierNoExistGrade supplierGradeModelsMap is nul ");
        }
        return result;
    }

    @Override
    public DynamicObjectCollection querySupplierGrade(Long supplierId, List<Long> orgs) {
        if (!Objects.isNull(supplierId) && !CollectionUtils.isEmpty(orgs)) {
            QFilter qFilter = new QFilter("bdsupplier", "=", supplierId);
            qFilter.and(new QFilter("createorg", "in", orgs));
            qFilter.and("enable", "=", "1");
            return QueryServiceHelper.query("bd_suppliergrade", "id,bdsupplier,createorg,category,evagrade,datetimefrom,datetimeto,sourcetype,source,modifytime,enable", new QFilter[]{qFilter});
        } else {
            BizLog.log("querySupplierGrade supplierId is null or orgs is empty");
        }
        return null;
    }

    /**
     * Loads the stored rows that match the combined filter and finds each row's input model by
     * rebuilding the same key from the row's ids. It overwrites dates, source, source type and
     * grade, re-enables the row, stamps the modify time, and removes the key. All loaded rows are
     * then written back in one update.
     */
    public void updateExistSupGradeAndRemoveExistSup(HashMap<String, HashMap<String, Object>> supplierGradeModelsMap, QFilter qFilter) {
        DynamicObject[] bd_suppliergrades = BusinessDataServiceHelper.load("bd_suppliergrade", "id,createorg,enable,status,category,bdsupplier,datetimefrom,datetimeto,source,sourcetype,evagrade,modifytime", new QFilter[]{qFilter});
        if (Objects.nonNull(bd_suppliergrades) && bd_suppliergrades.length > 0) {
            for (DynamicObject bd_suppliergrade : bd_suppliergrades) {
                // The ids are read from reference fields and turned into text here, and the input
                // ids were turned into text in synchroSupplierGrade. Both sides must render an id
                // the same way, for example 100 as "100", or the lookup finds no model.
                long createorg = bd_suppliergrade.getLong("createorg.id");
                long bdsupplier = bd_suppliergrade.getLong("bdsupplier.id");
                long category = bd_suppliergrade.getLong("category.id");
                HashMap<String, Object> supplierGradeModel = supplierGradeModelsMap.get(bulidKey(String.valueOf(createorg), String.valueOf(bdsupplier), String.valueOf(category)));
                bd_suppliergrade.set("enable", "1");
                bd_suppliergrade.set("datetimefrom", supplierGradeModel.get("datetimefrom"));
                bd_suppliergrade.set("datetimeto", supplierGradeModel.get("datetimeto"));
                bd_suppliergrade.set("source", supplierGradeModel.get("source"));
                bd_suppliergrade.set("sourcetype", supplierGradeModel.get("sourcetype"));
                // The input carries the grade as evagrade_id, while the stored row's field is
                // evagrade.
                bd_suppliergrade.set("evagrade", supplierGradeModel.get("evagrade_id"));
                bd_suppliergrade.set("modifytime", TimeServiceHelper.now());
                // Removing the key is what keeps this row from being created again in
                // saveSupplierNoExistGrade.
                supplierGradeModelsMap.remove(bulidKey(String.valueOf(createorg), String.valueOf(bdsupplier), String.valueOf(category)));
            }
            SaveServiceHelper.update(bd_suppliergrades);
        } else {
            BizLog.log(" updateExistSupGradeAndRemoveExistSup bd_suppliergrades is null");
        }
    }

    /**
     * Builds one new bd_suppliergrade object for each model left in the map and saves them all
     * with a single save operation. On failure, success is set to false and message is built from
     * a localized prefix, the operation message and every error or validation message. Rows that
     * did save in that batch are then deleted. An empty map returns success true without touching
     * data.
     */
    public HashMap<String, Object> saveSupplierNoExistGrade(HashMap<String, HashMap<String, Object>> supplierGradeModelsMap) {
        HashMap<String, Object> result = new HashMap<>(1);
        result.put("success", Boolean.TRUE);
        if (supplierGradeModelsMap.size() > 0) {
            List<DynamicObject> suppliergrades = new ArrayList<>(12);
            for (HashMap<String, Object> value : supplierGradeModelsMap.values()) {
                DynamicObject suppliergrade = BusinessDataServiceHelper.newDynamicObject("bd_suppliergrade");
                suppliergrade.set("createorg_id", value.get("createorg_id"));
                suppliergrade.set("useorg_id", value.get("useorg_id"));
                suppliergrade.set("enable", "1");
                suppliergrade.set("datetimefrom", value.get("datetimefrom"));
                suppliergrade.set("datetimeto", value.get("datetimeto"));
                suppliergrade.set("source", value.get("source"));
                suppliergrade.set("sourcetype", value.get("sourcetype"));
                suppliergrade.set("evagrade_id", value.get("evagrade_id"));
                suppliergrade.set("bdsupplier_id", value.get("bdsupplier_id"));
                // The supplier id is written both to bdsupplier and to bdsupplier_id.
                suppliergrade.set("bdsupplier", value.get("bdsupplier_id"));
                suppliergrade.set("category_id", value.get("category_id"));
                // The number comes from the code rule for bd_suppliergrade, given the object as
                // filled so far and the create org id as text, so the fields above are set before
                // the number is requested.
                suppliergrade.set("number", CodeRuleServiceHelper.getNumber("bd_suppliergrade", suppliergrade, String.valueOf(value.get("createorg_id"))));
                suppliergrade.set("status", "C");
                suppliergrade.set("modifytime", TimeServiceHelper.now());
                suppliergrade.set("ctrlstrategy", "7");
                suppliergrades.add(suppliergrade);
            }
            // Existing rows are written with SaveServiceHelper.update, but new rows go through the
            // "save" operation, whose result is checked below.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bd_suppliergrade", suppliergrades.toArray(new DynamicObject[0]), OperateOption.create());
            if (!operationResult.isSuccess()) {
                result.put("success", Boolean.FALSE);
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("同步供应商分级信息失败：", "PbdSupplierGradeServiceImp_01", "bd-pbd-mservice", new Object[0]));
                sb.append(operationResult.getMessage());
                for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                    sb.append(iOperateInfo.getMessage());
                }
                result.put("message", sb.toString());
                // Deletes the rows whose primary keys the failed operation reports as saved, so a
                // partly failed batch does not stay half stored.
                DeleteServiceHelper.delete("bd_suppliergrade",
                        new QFilter[]{new QFilter("id", "in", operationResult.getSuccessPkIds())});
            }
        } else {
            BizLog.log(" saveSupplierNoExistGrade supplierGradeModelsMap is null ");
        }
        return result;
    }

    @Override
    public DynamicObjectCollection queryGrade(Long orgid, Long bdsupplierid, String entity) {
        QFilter qFilter = new QFilter("createorg.id", "=", orgid);
        qFilter.and(new QFilter("bdsupplier.id", "=", bdsupplierid));
        return QueryServiceHelper.query(entity, "category as entry_category,evagrade as entry_evagrade,datetimefrom as entry_datetimefrom,datetimeto as entry_datetimeto,enable as entry_enable,sourcetype as entry_sourcetype,source as entry_source,modifytime as entry_modifytime", new QFilter[]{qFilter});
    }

    @Override
    public List<SupplierGradeModel> queryHistoryGrade(Long orgid, Long bdsupplierid) {
        QFilter qFilter = new QFilter("org.id", "=", orgid);
        qFilter.and(new QFilter("bdsupplier.id", "=", bdsupplierid));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        // 单据创建时间按过去2年进行限制
        Date today = TimeServiceHelper.now();
        // The window is computed once and shared by all three queries, so each source covers
        // exactly the same period.
        Date twoYearsBefore = KDDateUtils.addYears(today, -2);
        qFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        qFilter.and(new QFilter("createtime", "<=", today));

        // Fields are selected from entryentity, so the result has one row per entry line, and the
        // bill number becomes each line's source.
        DynamicObjectCollection bd_suppliergrade_enter = QueryServiceHelper.query("bd_suppliergrade_enter", "createtime,billno as entryold_source,entryentity,entryentity.category as entryold_category,entryentity.evagrade as entryold_evagrade,entryentity.datetimefrom as entryold_datetimefrom,entryentity.datetimeto as entryold_datetimeto", new QFilter[]{qFilter});
        List<SupplierGradeModel> supplierGradeModels = bulidSupplierGradeEntryModels(bd_suppliergrade_enter);
        QFilter scorptQFilter = new QFilter("org.id", "=", orgid);
        scorptQFilter.and(new QFilter("supplier.id", "=", bdsupplierid));
        scorptQFilter.and(new QFilter("bizstatus", "=", "G"));
        scorptQFilter.and(new QFilter("scheme.synsupgrade", "=", Boolean.TRUE));
        // 单据创建时间按过去2年进行限制
        scorptQFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        scorptQFilter.and(new QFilter("createtime", "<=", today));
        //查询履行状态= 已评分，评估方案是：同步分级。
        //字段：createtime,billno,datetimefrom,datetimeto,auditgrade,category
        DynamicObjectCollection srm_scorerpt = QueryServiceHelper.query("srm_scorerpt", "createtime,billno,datetimefrom,datetimeto,auditgrade,category", new QFilter[]{scorptQFilter});
        List<SupplierGradeModel> rptSupplierGradeModels = bulidRptSupplierGradeEntryModels(srm_scorerpt);
        supplierGradeModels.addAll(rptSupplierGradeModels);
        QFilter groupScorptQFilter = new QFilter("org.id", "=", orgid);
        groupScorptQFilter.and(new QFilter("supplier.id", "=", bdsupplierid));
        // 单据创建时间按过去2年进行限制
        groupScorptQFilter.and(new QFilter("createtime", ">=", twoYearsBefore));
        groupScorptQFilter.and(new QFilter("createtime", "<=", today));
        // Unlike the score report query, this one has no status or scheme condition.
        DynamicObjectCollection srm_groupscorerpt = QueryServiceHelper.query("srm_groupscorerpt", "createtime,groupevaplanno,billno,groupevagrade,category", new QFilter[]{groupScorptQFilter});
        List<SupplierGradeModel> groupRptSupplierGradeModels = bulidGroupRptSupplierGradeEntryModels(srm_groupscorerpt);
        supplierGradeModels.addAll(groupRptSupplierGradeModels);
        return supplierGradeModels;
    }

    /**
     * Maps each grade bill entry row to a model with source type A, and keeps the query's row
     * order.
     */
    public List<SupplierGradeModel> bulidSupplierGradeEntryModels(DynamicObjectCollection gradeEnters) {
        List<SupplierGradeModel> supplierGradeModels = new ArrayList<>(12);
        for (DynamicObject dynamicObject : gradeEnters) {
            SupplierGradeModel supplierGradeModel = new SupplierGradeModel();
            supplierGradeModel.setCategoryid(dynamicObject.getLong("entryold_category"));
            supplierGradeModel.setSource(dynamicObject.getString("entryold_source"));
            supplierGradeModel.setDateto(dynamicObject.getDate("entryold_datetimeto"));
            supplierGradeModel.setDateform(dynamicObject.getDate("entryold_datetimefrom"));
            supplierGradeModel.setEvalGradeid(dynamicObject.getLong("entryold_evagrade"));
            supplierGradeModel.setSourcetype("A");
            supplierGradeModels.add(supplierGradeModel);
        }
        return supplierGradeModels;
    }

    /**
     * Maps each score report row to a model with source type B; the grade comes from auditgrade.
     */
    public List<SupplierGradeModel> bulidRptSupplierGradeEntryModels(DynamicObjectCollection scoreRpts) {
        List<SupplierGradeModel> supplierGradeModels = new ArrayList<>(12);
        for (DynamicObject dynamicObject : scoreRpts) {
            SupplierGradeModel supplierGradeModel = new SupplierGradeModel();
            supplierGradeModel.setCategoryid(dynamicObject.getLong("category"));
            supplierGradeModel.setSource(dynamicObject.getString("billno"));
            supplierGradeModel.setDateto(dynamicObject.getDate("datetimeto"));
            supplierGradeModel.setDateform(dynamicObject.getDate("datetimefrom"));
            supplierGradeModel.setEvalGradeid(dynamicObject.getLong("auditgrade"));
            supplierGradeModel.setSourcetype("B");
            supplierGradeModels.add(supplierGradeModel);
        }
        return supplierGradeModels;
    }

    /**
     * Maps each group score report row to a model with source type B. The dates come from the
     * group evaluation plan whose number the report holds, so each row costs two extra single-row
     * queries, one per date field.
     */
    public List<SupplierGradeModel> bulidGroupRptSupplierGradeEntryModels(DynamicObjectCollection groupEvaRpts) {
        List<SupplierGradeModel> supplierGradeModels = new ArrayList<>(12);
        for (DynamicObject groupEvaRpt : groupEvaRpts) {
            SupplierGradeModel supplierGradeModel = new SupplierGradeModel();
            supplierGradeModel.setCategoryid(groupEvaRpt.getLong("category"));
            supplierGradeModel.setSource(groupEvaRpt.getString("billno"));
            supplierGradeModel.setDateto(getSourceGroupEvaPlanDateTime(groupEvaRpt.getString("groupevaplanno"), "datetimeto"));
            supplierGradeModel.setDateform(getSourceGroupEvaPlanDateTime(groupEvaRpt.getString("groupevaplanno"), "datetimefrom"));
            supplierGradeModel.setEvalGradeid(groupEvaRpt.getLong("groupevagrade"));
            supplierGradeModel.setSourcetype("B");
            supplierGradeModels.add(supplierGradeModel);
        }
        return supplierGradeModels;
    }

    /**
     * Fetches just the one date column from the group evaluation plan with the given bill number.
     * It expects such a plan to exist.
     */
    private Date getSourceGroupEvaPlanDateTime(String groupevaplanno, String dateTimeField) {
        DynamicObject srm_groupevaplan = QueryServiceHelper.queryOne("srm_groupevaplan", dateTimeField, new QFilter[]{new QFilter("billno", "=", groupevaplanno)});
        return srm_groupevaplan.getDate(dateTimeField);
    }

    /**
     * Returns the model value for an entryold_ property name, for example entryold_evagrade gives
     * the grade id. An unknown name or a null model gives null. prop must not be null, because a
     * switch on a null String throws NullPointerException.
     */
    public Object propMapGradeModel(String prop, SupplierGradeModel supplierGradeModel) {
        if (Objects.isNull(supplierGradeModel)) return null;
        switch (prop) {
            case "entryold_category":
                return supplierGradeModel.getCategoryid();
            case "entryold_source":
                return supplierGradeModel.getSource();
            case "entryold_datetimeto":
                return supplierGradeModel.getDateto();
            case "entryold_datetimefrom":
                return supplierGradeModel.getDateform();
            case "entryold_evagrade":
                return supplierGradeModel.getEvalGradeid();
            case "entryold_sourcetype":
                return supplierGradeModel.getSourcetype();
        }
        return null;
    }


    /**
     * Builds the lookup key as createorg_bdsupplier_category, for example ("1", "2", "3") gives
     * "1_2_3". The update and synchronize steps both rely on this exact format.
     */
    public String bulidKey(String createorg, String bdsupplier, String category) {
        StringBuilder sb = new StringBuilder();
        sb.append(createorg);
        sb.append("_");
        sb.append(bdsupplier);
        sb.append("_");
        sb.append(category);
        return sb.toString();
    }

}
