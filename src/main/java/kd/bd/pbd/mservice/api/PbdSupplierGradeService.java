/*
 * Stores supplier grades synchronised from models and reads them back: enabled grades of a
 * supplier in given orgs, grade entries of one org and supplier, and the supplier's grade history.
 */
package kd.bd.pbd.mservice.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bd.pbd.SupplierGradeModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 供应商分级服务
 */
public interface PbdSupplierGradeService {

    HashMap<String, Object> synchroSupplierGrade(ArrayList<HashMap<String, Object>> gradeModels);

    DynamicObjectCollection querySupplierGrade(Long supplierId, List<Long> orgs);

    DynamicObjectCollection queryGrade(Long orgid, Long bdsupplierid, String entity);

    List<SupplierGradeModel> queryHistoryGrade(Long orgid, Long bdsupplierid);
}
