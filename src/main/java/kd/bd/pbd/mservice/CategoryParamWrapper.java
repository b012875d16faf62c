/*
 * Holds the settings and working state for matching category parameters, and turns them into the
 * pieces a query needs. The unique-key list builds a dash-joined key from each parameter's input
 * values. The external property map becomes a comma-separated select clause. The result property
 * map copies chosen columns of a DataSet row into a result map. The four result maps start empty
 * and are handed out by reference through their getters. An optional IStrategyResultService can be
 * stored here for custom handling of match results.
 */
package kd.bd.pbd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;

public class CategoryParamWrapper {

    private Set<Object> baseDataIds;

    private Set<Long> regOrgIds;

    private Map<String, List<CategoryParam>> materialToParam;

    private Map<Long, LinkedList<Long>> groupLongNumMaps;


    private String property;

    private List<String> uniqueKeys;

    private Map<String, String> extPropertyMap;

    private Map<String, String> resultPropertys;

    private String selectExpress;

    private String targetEntity;

    private String classType;

    private IStrategyResultService resultService;

    /**
     * Starts as an empty map, so the getter returns null only after a setter has been given null;
     * the same holds for the three maps below.
     */
    private Map<String, List<Map<String, Map<String, Object>>>> resultIndexMap = new HashMap<>();

    private Map<String, List<Map<String, Map<String, Object>>>> privacyMap = new HashMap<>();

    private Map<String, List<Map<String, Map<String, Object>>>> publicMap = new HashMap<>();

    private Map<String, Map<String, Object>> resultMap = new HashMap<>();



    /**
     * Package-private, so only code in this package creates instances. The three arguments are
     * stored as given, so later changes to them by the caller show up here.
     */
    CategoryParamWrapper(List<String> uniqueKeys, Map<String, String> extPropertyMap, Map<String, String> resultPropertys){
        this.uniqueKeys = uniqueKeys;
        this.extPropertyMap = extPropertyMap;
        this.resultPropertys = resultPropertys;
    }

    public final Set<Object> getBaseDataIds() {
        return baseDataIds;
    }

    public final void setBaseDataIds(Set<Object> baseDataIds) {
        this.baseDataIds = baseDataIds;
    }

    public final Set<Long> getRegOrgIds() {
        return regOrgIds;
    }

    public final void setRegOrgIds(Set<Long> regOrgIds) {
        this.regOrgIds = regOrgIds;
    }

    public final Map<String, List<CategoryParam>> getMaterialToParam() {
        return materialToParam;
    }

    public final void setMaterialToParam(Map<String, List<CategoryParam>> materialToParam) {
        this.materialToParam = materialToParam;
    }

    public final Map<Long, LinkedList<Long>> getGroupLongNumMaps() {
        return groupLongNumMaps;
    }

    public final void setGroupLongNumMaps(Map<Long, LinkedList<Long>> groupLongNumMaps) {
        this.groupLongNumMaps = groupLongNumMaps;
    }

    public final String getProperty() {
        return property;
    }

    public final void setProperty(String property) {
        this.property = property;
    }

    public final List<String> getUniqueKeys() {
        return uniqueKeys;
    }

    public final void setUniqueKeys(List<String> uniqueKeys) {
        this.uniqueKeys = uniqueKeys;
    }

    public final String getSelectExpress() {
        return selectExpress;
    }

    public final void setSelectExpress(String selectExpress) {
        this.selectExpress = selectExpress;
    }

    /**
     * Walks uniqueKeys in list order, keeps each value the parameter's input map holds for that
     * key when StringUtils.isNotBlank accepts it, and joins the kept values with "-". For example,
     * keys [material, org] with input {material: 1001, org: 2} give "1001-2". Blank values are
     * dropped without a placeholder, so {material: 1001, org: null} and {material: null, org:
     * 1001} both give "1001".
     */
    public final String buildUniqueKey(CategoryParam param){
        List<String> results = new ArrayList<String>(1);
        // A null parameter or unset key list returns the join of an empty list rather than
        // throwing; the same applies to a null input map below.
        if(param == null || uniqueKeys == null) {
            return StringUtils.join(results.toArray(), "-");
        }
        Map<String, Object> inputParam = param.getParam();
        if(inputParam == null) {
            return StringUtils.join(results.toArray(), "-");
        }
        for (String uniqueKey : uniqueKeys) {
            Object value = inputParam.get(uniqueKey);
            if(StringUtils.isNotBlank(value)){
                results.add(String.valueOf(value));
            }
        }
        return StringUtils.join(results.toArray(), "-");
    }

    /**
     * Each external property entry becomes "value key", a column expression followed by its alias,
     * and the entries are joined with ",". For example, {mat: material.id} yields "material.id
     * mat". The order follows the map's iteration order.
     */
    public final String wrapSelectExpress(){
        List<String> selects = new ArrayList<String>(4);
        if(this.extPropertyMap == null){
            return StringUtils.join(selects.toArray(), ",");
        }
        this.extPropertyMap.entrySet().forEach(info ->{
            selects.add(info.getValue() + " " + info.getKey());
        });
        return StringUtils.join(selects.toArray(), ",");
    }

    /**
     * Copies each value from the row into a new map under its result name. A null row or an unset
     * mapping returns an empty map. The local resultMap is a fresh map on every call and is
     * separate from the field of the same name.
     */
    public final Map<String, Object> dealResult(Row row, DataSet dataSet) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        if(row == null || resultPropertys == null){
            return resultMap;
        }
        // dataSet is read only when row is non-null, so callers must pass a non-null DataSet with
        // any non-null row.
        RowMeta rowMeta = dataSet.getRowMeta();
        Iterator<Map.Entry<String, String>> result =  this.resultPropertys.entrySet().iterator();
        while (result.hasNext()) {
            Map.Entry<String, String> next = result.next();
            // Columns missing from the row metadata are skipped, so a mapping that names an
            // unselected column leaves that key out instead of failing.
            if (rowMeta.getField(next.getValue()) != null) {
                resultMap.put(next.getKey(), row.get(next.getValue()));
            }
        }
        return resultMap;
    }

    public final Map<String, String> getExtPropertyMap() {
        return extPropertyMap;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getClassType() {
        return this.classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public IStrategyResultService getResultService() {
        return resultService;
    }

    public void setResultService(IStrategyResultService resultService) {
        this.resultService = resultService;
    }

    public Map<String, List<Map<String, Map<String, Object>>>> getResultIndexMap() {
        return resultIndexMap;
    }

    public void setResultIndexMap(Map<String, List<Map<String, Map<String, Object>>>> resultIndexMap) {
        this.resultIndexMap = resultIndexMap;
    }

    public Map<String, List<Map<String, Map<String, Object>>>> getPrivacyMap() {
        return privacyMap;
    }

    public void setPrivacyMap(Map<String, List<Map<String, Map<String, Object>>>> privacyMap) {
        this.privacyMap = privacyMap;
    }

    public Map<String, List<Map<String, Map<String, Object>>>> getPublicMap() {
        return publicMap;
    }

    public void setPublicMap(Map<String, List<Map<String, Map<String, Object>>>> publicMap) {
        this.publicMap = publicMap;
    }

    public Map<String, Map<String, Object>> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Map<String, Object>> resultMap) {
        this.resultMap = resultMap;
    }

}
