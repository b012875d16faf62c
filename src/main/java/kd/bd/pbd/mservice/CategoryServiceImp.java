/*
 * Answers batched lookups that pair an organization with a material or material category,
 * returning matching central purchase list rows (batchGetPurChaseOrg) or purchase strategy rows
 * (matchPurChaseStrategy). dealParam validates each request row and files it under an
 * "orgId-baseDataId" key in a material map or a category map. A CategoryParamWrapper then carries
 * the target entity, field mappings, those maps and the bucketed matches through every query step.
 * Materials are queried first; then each requested material is bound to its groups, ancestor
 * categories are read from the group long numbers, and the category pass matches requests against
 * the category and every ancestor. Depending on BaseDataCommonService.isNewModel, matching uses
 * org use-relation bitmaps with private, assigned and public buckets, or one filtered query per
 * request key ranked by control strategy, and a KDBizException becomes a result with success false
 * and its message under "error".
 */
package kd.bd.pbd.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.pbd.PbdGroupStandardUtils;
import kd.bd.pbd.mservice.api.ICategoryService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 *物料（或物料类别）和组织返回对应的的唯一的中心采购清单或者采购策略
 */
public class CategoryServiceImp implements ICategoryService {

	private static Log log = LogFactory.getLog(CategoryServiceImp.class);

	/**
	 * Keys of the map built by buildDefaultResult: a Boolean success flag, the error text, and the
	 * "data" map that receives the wrapper's results.
	 */
	private static final String SUCCESS = "success";

	// 错误信息
	private static final String ERROR_INFO = "error";

	// 数据
	private static final String DATA = "data";

	/**
	 * Mapped to itself both as a query property and as a result property in the short
	 * batchGetPurChaseOrg overload.
	 */
	private static final String CLASS_TYPE = "classtype";

	/**
	 * 有效数据类型
	 */
	private static final Map<String, Set<String>> DATA_TYPE = new HashMap<>(2);

	/**
	 * 控制策略 Privacy:私有优先级最高
	 */
	private static final Map<String, Integer> CTL_STRATEGY_PRIORITY = new HashMap<>(5);

	static {
		// Read only by dealDataSetWithStrategy on the per-key path; matchStrategyInfo routes rows
		// by the raw codes "7" and "5" instead and ignores these ranks.
		CTL_STRATEGY_PRIORITY.put("1", 1);
		CTL_STRATEGY_PRIORITY.put("2", 1);
		CTL_STRATEGY_PRIORITY.put("5", 3);
		CTL_STRATEGY_PRIORITY.put("6", 2);
		CTL_STRATEGY_PRIORITY.put("7", 0);

		// Keys match request property names, so getStringValue enforces an allowed set only for
		// baseDataType ("1" or "2") and bizType ("1" to "3"); other properties are not
		// range-checked.
		Set<String> baseDataType = new HashSet<>();
		Set<String> bizType = new HashSet<>();
		baseDataType.add("1");
		baseDataType.add("2");
		bizType.add("1");
		bizType.add("2");
		bizType.add("3");

		DATA_TYPE.put("baseDataType", baseDataType);
		DATA_TYPE.put("bizType", bizType);
	}

	/**
	 * @param paramMap
	 *            输入参数
	 * @param uniqueKeys
	 *            结果返回的唯一主键
	 * @param extPropertyMap
	 *            扩展输入参数属性映射，物料--> 物料id 物料类别--> 物料类别id
	 * @param resultProperty
	 *            结果扩展参数映射 业务唯一建
	 * @param entityKey
	 * @return 数据结构
	 */
	@Override
	public Map<String, Object> batchGetPurChaseOrg(List<Map<String, Object>> paramMap, List<String> uniqueKeys,
			Map<String, String> extPropertyMap, Map<String, String> resultProperty, String entityKey) {

		// Starts as success with an empty data map, so the early returns below report success with
		// no matches.
		Map<String, Object> resultMap = buildDefaultResult();

		// Resolved before the try block, so a KDBizException thrown here propagates to the caller
		// instead of becoming a failure result.
		Long standardId = PbdGroupStandardUtils.getMaterialGroupType(entityKey);
		// 物料类别对应的入参
		Map<String, List<CategoryParam>> categoryToParam = new HashMap<>(16);
		// 物料对应的处理策略
		Map<String, List<CategoryParam>> materialToParam = new HashMap<>(16);
		// 返回数据集合

		Map<String, Map<String, Object>> dataMap = (Map<String, Map<String, Object>>)resultMap.get(DATA);
		try {
			// Fills both key maps and returns the org, category and material id sets, in that
			// order.
			Object[] result = dealParam(categoryToParam, materialToParam, paramMap, "batchGetPurChaseOrg");

			if(result == null || result.length != 3 || extPropertyMap == null){
				return resultMap;
			}
			// These entries go into the caller's map, which is changed in place; query rows are
			// later read under the names ctrlstrategy and auditdate.
			extPropertyMap.put("ctrlstrategy","ctrlstrategy");
			extPropertyMap.put("auditdate","auditdate");
			extPropertyMap.put("type","type");
			if(!(result[0] instanceof HashSet) || !(result[1] instanceof HashSet) || !(result[2] instanceof HashSet)){
				return resultMap;
			}
			Set<Long> regOrgIds = (HashSet<Long>)result[0];
			Set<Object> categoryIds = (HashSet<Object>)result[1];
			Set<Object> materialIds = (HashSet<Object>)result[2];
			// The logical key baseDataId points at material.id for the material pass and is
			// switched to category.id below; the select expression is rebuilt after each switch.
			extPropertyMap.put("baseDataId","material.id");
			CategoryParamWrapper wrapper = new CategoryParamWrapper(uniqueKeys,extPropertyMap,resultProperty);
			// 表明是采购清单
			wrapper.setTargetEntity("bd_centralpurchaselist");
			// 设置处理逻辑
			wrapper.setResultService(new PurchaseOrgResultService());
			wrapper.setBaseDataIds(materialIds);
			wrapper.setRegOrgIds(regOrgIds);
			wrapper.setMaterialToParam(materialToParam);
			wrapper.setProperty("baseDataId");
			wrapper.setUniqueKeys(uniqueKeys);
			wrapper.setSelectExpress(wrapper.wrapSelectExpress());
			// Each pass runs twice on the same wrapper: class type "2" queries class types 1 and 2
			// together, then "1" queries only class type 1.
			wrapper.setClassType("2");
			dealBaseDataInfoCentral(wrapper);
			wrapper.setClassType("1");
			dealBaseDataInfoCentral(wrapper);
			// Adds the groups of the requested materials and copies each material's request rows
			// under "org-group" keys in categoryToParam, so the category pass also answers
			// material requests.
			categoryIds.addAll(bindMaterialAndCategory(categoryToParam,materialToParam, standardId));
			// Built after binding so that ancestors are known for the materials' groups as well as
			// for directly requested categories.
			Map<Long, LinkedList<Long>> groupLongNumMaps = getLongNumMapByCategory(categoryIds, standardId);
			extPropertyMap.put("baseDataId","category.id");
			wrapper.setBaseDataIds(categoryIds);
			wrapper.setProperty("baseDataId");
			wrapper.setMaterialToParam(categoryToParam);
			wrapper.setGroupLongNumMaps(groupLongNumMaps);
			wrapper.setSelectExpress(wrapper.wrapSelectExpress());
			// 查询中心采购清单
			wrapper.setClassType("2");
			dealBaseDataInfoCentral(wrapper);
			wrapper.setClassType("1");
			dealBaseDataInfoCentral(wrapper);
			// Only reached when no exception occurred, so a failure leaves the data map empty.
			dataMap.putAll(wrapper.getResultMap());

		} catch (KDBizException e) {
			buildFailResult(e.getMessage(), resultMap);
			log.error(e.getMessage());
		}

		return resultMap;
	}

	@Override
	public Map<String, Object> batchGetPurChaseOrg(List<Map<String, Object>> paramMap,  String entityKey) {
		// These four request properties are the unique key fields the wrapper reads from each row.
		List<String> keys = new ArrayList<>(4);
		keys.add("orgId");
		keys.add("baseDataId");
		keys.add("bizType");
		keys.add("baseDataType");
		Map<String, String> propertyMap = new HashMap<>(5);
		// Request keys mapped to central purchase list fields: orgId is the org-scheme entry's
		// request org, and purchaseOrgId is the entry org reported back.
		propertyMap.put("orgId","entryentity.orgsch.entryentity.entryreqorg");
		propertyMap.put("bizType","entryentity.biztype");
		propertyMap.put("baseDataType","type");
		propertyMap.put("purchaseOrgId", "entryentity.orgsch.entryentity.entryorg");
		propertyMap.put("classtype", CLASS_TYPE);
		Map<String, String> resultProMap = new HashMap<>(2);
		resultProMap.put("orgId","purchaseOrgId");
		resultProMap.put(CLASS_TYPE, CLASS_TYPE);
		return batchGetPurChaseOrg(paramMap, keys, propertyMap, resultProMap, entityKey);
	}

	/**
	 * 创建失败结果数据
	 * @param message 错误信息
	 * @param resultMap
	 */
	private void buildFailResult(String message,Map<String, Object> resultMap) {
		resultMap.put(SUCCESS, Boolean.FALSE);
		resultMap.put(ERROR_INFO,message);
	}


	/**
	 * 创建默认结果数据
	 */
	private Map<String, Object> buildDefaultResult() {
		Map<String, Object> resultMap = new HashMap<>(3);
		Map<String, Map<String, Object>> dataMap = new HashMap<>(1);
		resultMap.put(SUCCESS, Boolean.TRUE);
		resultMap.put(ERROR_INFO,"");
		resultMap.put(DATA,dataMap);
		return resultMap;
	}

	/**
	 *
	 * @param categoryToParam
	 * @param materialToParam
	 * @param paramMap 输入参数
	 * @param type
	 */
	private Object[] dealParam(Map<String, List<CategoryParam>> categoryToParam,
							   Map<String, List<CategoryParam>> materialToParam,
							   List<Map<String, Object>> paramMap,String type) throws KDBizException {
		// Slots: [0] org ids, [1] category ids, [2] material ids; both callers rely on this order.
		Object[] result = new Object[] {new HashSet<>(),new HashSet<>(),new HashSet<>()};
		// A batch of exactly 100000 rows is accepted; larger batches fail before any row is
		// checked.
		if(paramMap.size() > 100000){
			throw new KDBizException(ResManager.loadKDString("接口请求批量最大不超过10万。", "CategoryServiceImp_0", "bd-pbd-mservice", new Object[0]));
		}
		for(Map<String, Object> param : paramMap ) {
			// The first invalid row aborts the whole batch with KDBizException.
			String baseDataType = getStringValue(param,"baseDataType",true);
			Long orgId = getLongValue(param,"orgId",true);
			Long baseDataId =  getLongValue(param,"baseDataId",true);
			StringBuilder keySb = new StringBuilder();
			// For org 100 and material 200 the key is "100-200"; later steps split it on "-" to
			// recover both ids.
			keySb.append(orgId).append("-").append(baseDataId);
			String paramKey = keySb.toString();
			// The return value is dropped; the call only validates bizType, which is required only
			// when type is "batchGetPurChaseOrg".
			getStringValue(param,"bizType",StringUtils.equals(type,"batchGetPurChaseOrg"));
			List<CategoryParam> params = null;
			CategoryParam info = new CategoryParam(param);
			((HashSet<Long>)result[0]).add(orgId);
			// "1" marks a category request; the only other value validation lets through, "2", is
			// a material request.
			if("1".equals(baseDataType)) {
				((HashSet<Long>)result[1]).add(baseDataId);
				params = categoryToParam.get(paramKey);
				if(params == null){
					params = new ArrayList<>();
					categoryToParam.put(paramKey, params);
				}
				// Rows sharing org and id are kept together in one list, not deduplicated.
				params.add(info);
			}else{
				((HashSet<Long>)result[2]).add(baseDataId);
				params = materialToParam.get(paramKey);
				if(params == null) {
					params = new ArrayList<>();
					materialToParam.put(paramKey,params);
				}
				params.add(info);
			}
		}
		return result;
	}

	/**
	 * 获取string数据
	 * @param param
	 * @param property
	 * @param mustInput
	 * @return
	 * @throws KDBizException
	 */
	private String getStringValue(Map<String, Object> param, String property, boolean mustInput) throws KDBizException {
		Set<String> enumValues = DATA_TYPE.get(property);
		Object value = param.get(property);
		if(mustInput){
			// The enum check comes first, so a missing baseDataType or bizType gets the "value not
			// allowed" message rather than "may not be empty", since contains(null) is false.
			if(enumValues != null  && !enumValues.contains(value)){
				throw new KDBizException(String.format(ResManager.loadKDString("输入参数属性“%1$s”值不符合条件。", "CategoryServiceImp_1", "bd-pbd-mservice", new Object[0]),property));
			}
			if(value == null){
				throw new KDBizException(String.format(ResManager.loadKDString("输入参数属性“%1$s”不允许为空。", "CategoryServiceImp_2", "bd-pbd-mservice", new Object[0]),property));
			}
		}
		// The type check runs even when input is optional, so a non-String value is reported, not cast.
		if(value != null && !(value instanceof String)){
			throw new KDBizException(String.format(ResManager.loadKDString("输入参数属性“%1$s”数据值类型不合法。", "CategoryServiceImp_3", "bd-pbd-mservice", new Object[0]),property));
		}
		return (String)value;
	}

	/**
	 * 获取long数据
	 * @param param
	 * @param property
	 * @param mustInput
	 * @return
	 * @throws KDBizException
	 */
	private Long getLongValue(Map<String, Object> param, String property, boolean mustInput) throws KDBizException {
		Object value = param.get(property);
		if(mustInput && value == null){
			throw new KDBizException(String.format(ResManager.loadKDString("输入参数属性“%1$s”不允许为空。", "CategoryServiceImp_2", "bd-pbd-mservice", new Object[0]),property));
		}
		// Runs whatever mustInput is, so a null optional value is still rejected; an Integer such
		// as 5 fails too, only a boxed Long passes.
		if(!(value instanceof Long)){
			throw new KDBizException(String.format(ResManager.loadKDString("输入参数属性“%1$s”数据值类型不合法。", "CategoryServiceImp_3", "bd-pbd-mservice", new Object[0]),property));
		}
		return (Long)value;
	}

	/**
	 * 按分类类型查询中心采购清单并匹配结果
	 */
	private void dealBaseDataInfoCentral(CategoryParamWrapper wrapper) {
		Set<Object> baseDataIds = wrapper.getBaseDataIds();
		Set<Long> regOrgIds = wrapper.getRegOrgIds();
		// Nothing to query without ids or org ids.
		if(baseDataIds == null || baseDataIds.size() <= 0 ||regOrgIds == null){
			return;
		}
		// 加入全局的
		regOrgIds.add(0L);
		// 收集物料的层级
		Set<Object> queryDataIds = mergeAllCategory(baseDataIds, wrapper.getGroupLongNumMaps());
		if(queryDataIds == null || queryDataIds.size() == 0){
			return;
		}
		Map<String, String> extPropertyMap = wrapper.getExtPropertyMap();
		if(extPropertyMap == null ){
			return;
		}
		// Resolves the logical key, for example baseDataId to material.id or category.id.
		String property = extPropertyMap.get(wrapper.getProperty());
		if(StringUtils.isNotBlank(property)) {
			Map<Long, BaseDataUseRelBit> relBitMap = new HashMap<Long, BaseDataUseRelBit>(1);
			QFilter qFilter = null;
			String classType = wrapper.getClassType();
			if(StringUtils.equals(classType,"1")){
				qFilter = new QFilter("classtype","=", classType);
			}else{
				qFilter = new QFilter("classtype","in", new String[] {"1","2"});
			}
			qFilter.and(property, "in", queryDataIds);
			// Only rows with status C and enable 1 are matched.
			qFilter.and("status", "=", "C");
			qFilter.and("enable", "=", "1");
			// 判断是否是新模式
			if (isNewModel(wrapper.getTargetEntity())) {
				try {
					// Use-relation bitmaps per org id for the target entity; any failure is
					// rethrown as KDBizException so the public method reports a failed result.
					relBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(regOrgIds, wrapper.getTargetEntity());
				} catch (Exception e) {
					throw new KDBizException(e.getMessage());
				}
			} else {
				// The per-key path builds its own filter for each request key in
				// getBaseDataCentralFilter and then returns.
				matchNormalType(wrapper, property);
				return;
			}
			matchStrategyInfo(wrapper,qFilter,relBitMap);
		}
	}
	/**
	 * One query covers all ids, ordered by audit date ascending so each bucket list holds older
	 * rows first; rows are bucketed by control strategy, then each request key is matched against
	 * the buckets.
	 */
	private void matchStrategyInfo(CategoryParamWrapper wrapper, QFilter qFilter, Map<Long, BaseDataUseRelBit> relBitMap) {
		String baseProperty = wrapper.getProperty();
		String selectProperty = wrapper.getSelectExpress();
		// id, bitindex and createorg are always selected because the bucketing and the bitmap test
		// read them.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), wrapper.getTargetEntity(),
				"id,bitindex,createorg,"+selectProperty, new QFilter[]{qFilter},"auditdate asc")) {

			for (Row row : dataSet) {
				String ctrlstrategy = row.getString("ctrlstrategy");

				List<String> uniqueKeys = wrapper.getUniqueKeys();
				RowMeta rowMeta = dataSet.getRowMeta();

				Map<String, Object> resultValues = new HashMap<>();

				// Unique key fields absent from the row metadata are left out of the key built
				// below.
				for (String uniqueKey : uniqueKeys) {
					Field field = rowMeta.getField(uniqueKey, false);
					if(field != null){
						resultValues.put(uniqueKey, row.getString(uniqueKey));
					}
				}
				CategoryParam param = new CategoryParam();
				param.setParam(resultValues);
				String uniqueKey = wrapper.buildUniqueKey(param);
				// 一行数据返回的结果
				Map<String, Object> mapResult = wrapper.dealResult(row, dataSet);
				// 构造成列表的map
				Map<String, Map<String, Object>> rowResultMap = new HashMap<>();
				rowResultMap.put(uniqueKey, mapResult);

				String key = null;
				// Stored so matchStrategyPriority can test the row against the requesting org's
				// bitmap.
				mapResult.put("bitindex", row.getInteger("bitindex"));
				List<Map<String, Map<String, Object>>> values = null;
				// 私有的
				if ("7".equals(ctrlstrategy)) {
					// Private rows are keyed "createorg-id", the same shape as request keys, so
					// they only match requests from the creating org.
					key = row.getString("createorg") + "-" + row.getString(baseProperty);
					values = getOrCreateValue(key, wrapper.getPrivacyMap());
				} else if ("5".equals(ctrlstrategy)) {
					key = row.getString(baseProperty);
					// Public rows, like other rows below, are keyed by id alone; for other rows,
					// which org may use them is decided later by bitindex.
					values = getOrCreateValue(key, wrapper.getPublicMap());
				} else {
					// 其他控制策略
					key = row.getString(baseProperty);
					values = getOrCreateValue(key, wrapper.getResultIndexMap());
				}
				values.add(rowResultMap);
			}
		}

		// key 为公司和物料， value为物料参数和物料id
		Map<String, List<CategoryParam>> materialToParam = wrapper.getMaterialToParam();
		// Keys come from dealParam or bindMaterialAndCategory in "org-id" form.
		for (Map.Entry<String, List<CategoryParam>> next : materialToParam.entrySet()) {
			String key = next.getKey();
			List<CategoryParam> values = next.getValue();
			String[] split = key.split("-");
			String orgId = split[0];
			String baseDataId = split[1];
			matchStrategyPriority(wrapper,orgId,baseDataId,values,relBitMap);
			//只停这里对上层数据进行处理
			if(wrapper.getGroupLongNumMaps() != null){
				LinkedList<Long> categoryIds = wrapper.getGroupLongNumMaps().get(Long.valueOf(baseDataId));
				if(categoryIds != null){
					for(Long categoryId : categoryIds){
						matchStrategyPriority(wrapper,orgId,String.valueOf(categoryId),values,relBitMap);
					}
				}
			}
		}
	}

	/**
	 * 匹配策略优先级
	 * @param orgId 组织ID
	 * @param baseDataId 基础数据ID
	 * @param values 行信息
	 * @param relBitMap 引用bit
	 */
	private void matchStrategyPriority(CategoryParamWrapper wrapper,String orgId, String baseDataId,
									   List<CategoryParam> values, Map<Long, BaseDataUseRelBit> relBitMap) {

		// Matches reach dealMatchResult in fixed order: private rows, then rows assigned to the
		// org through its bitmap, then public rows with the public flag true; how later matches
		// combine with earlier ones is up to the result service.
		String rowKey =orgId + "-"+baseDataId;
		List<Map<String, Map<String, Object>>> maps =  wrapper.getPrivacyMap().get(orgId + "-"+baseDataId);
		IStrategyResultService resultService = wrapper.getResultService();
		if(resultService == null){
			return;
		}

		// 私有的控制策略
		if(maps != null){
			for(Map<String, Map<String, Object>> centralPurchaseMap : maps){
				resultService.dealMatchResult(rowKey, values, wrapper, centralPurchaseMap, false);
			}
		}

		// 指定的控制策略
		BaseDataUseRelBit baseDataUseRelBit = relBitMap.get(Long.valueOf(orgId));
		if(baseDataUseRelBit != null){
			RoaringBitmap bit = baseDataUseRelBit.getBit();
			maps = wrapper.getResultIndexMap().get(baseDataId);
			if(maps != null) {
				for (Map<String, Map<String, Object>> map : maps) {
					for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
						Map<String, Object> value = entry.getValue();
						// Each map holds the single entry put in matchStrategyInfo, so this loop
						// tests one row.
						Integer bitindex = (Integer)value.get("bitindex");
						if(bit.contains(bitindex)){
							resultService.dealMatchResult(rowKey, values, wrapper, map, false);
						}
					}
				}
			}
		}

		// 公有的控制策略
		maps = wrapper.getPublicMap().get(baseDataId);
		// Public rows are skipped when the request list is empty.
		if (maps != null && values.size() > 0) {
			for(Map<String, Map<String, Object>> map : maps) {
				resultService.dealMatchResult(rowKey, values, wrapper, map, true);
			}
		}
	}

	/**
	 * 获取或者创建value
	 *
	 * @param key
	 * @return
	 */
	private List<Map<String, Map<String, Object>>> getOrCreateValue(String key,
																	Map<String, List<Map<String, Map<String, Object>>>> resultMap) {
		// Lists are created on first use and stored, so callers append straight into the bucket
		// map.
		List<Map<String, Map<String, Object>>> values = resultMap.get(key);
		if (values == null) {
			values = new ArrayList<>();
			resultMap.put(key, values);
		}
		return values;
	}

	/**
	 * 查询基础基础数据信息
	 *
	 * @param property 组织和物料
	 */
	private void matchNormalType(CategoryParamWrapper wrapper, String property) {
		// Old-model path: one query per request key, ranked by dealDataSetWithStrategy and passed
		// whole to the result service.
		Map<String, List<CategoryParam>> materialToParams = wrapper.getMaterialToParam();
		Iterator<Map.Entry<String, List<CategoryParam>>> iters = materialToParams.entrySet().iterator();
		IStrategyResultService resultService = wrapper.getResultService();
		if(resultService == null)
			return;
		while (iters.hasNext()) {
			Map.Entry<String, List<CategoryParam>> next = iters.next();
			String key = next.getKey();
			List<CategoryParam> values = next.getValue();
			if(StringUtils.isBlank(key)){
				continue;
			}
			String[] split = key.split("-");
			// Keys that don't split into exactly org and id, or have no request rows, are skipped
			// without error.
			if (split.length != 2 || values == null || values.size() <= 0) {
				continue;
			}
			CategoryParam categoryParam = values.get(0);
			if (categoryParam == null) {
				continue;
			}
			Object orgId = Long.valueOf(split[0]);
			Long baseDataId = Long.valueOf(split[1]);
			// 查询指定的
			QFilter baseDataCentralFilter = getBaseDataCentralFilter(property, orgId, baseDataId, wrapper);
			// Null only when the wrapper is null.
			if (baseDataCentralFilter == null){
				continue;
			}
			// A fresh map per key, so rows from different request keys never compete.
			Map<String, Map<String, Object>> centralPurchaseMap = new HashMap<>(1024);
			String selectProperty = wrapper.getSelectExpress();
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), wrapper.getTargetEntity(), selectProperty,
					new QFilter[]{baseDataCentralFilter}, null)){
				// isPublic tells the result service whether the strategy code recorded by
				// dealDataSetWithStrategy was "5".
				boolean isPublic = dealDataSetWithStrategy(centralPurchaseMap, dataSet, wrapper);
				resultService.dealMatchResult(key, values, wrapper, centralPurchaseMap, isPublic);
			}
		}
	}

	/**
	 * 获取控制策略
	 *
	 * @param centralPurchaseMap
	 */
	private boolean dealDataSetWithStrategy(Map<String, Map<String, Object>> centralPurchaseMap, DataSet dataSet,
											CategoryParamWrapper wrapper) {
		// Per unique key, ctrStrategys holds the kept row's rank and lastTimes its audit date;
		// both are written together, so a key in one is in the other.
		Map<String, Integer> ctrStrategys = new HashMap<>();
		String defaultStrategy = null;
		Map<String, Date> lastTimes = new HashMap<>();
		for (Row row : dataSet) {
			CategoryParam param = new CategoryParam();

			List<String> uniqueKeys = wrapper.getUniqueKeys();
			RowMeta rowMeta = dataSet.getRowMeta();

			Map<String, Object> resultValues = new HashMap<>();

			for (String uniqueKey : uniqueKeys) {
				Field field = rowMeta.getField(uniqueKey, false);
				if(field != null){
					resultValues.put(uniqueKey, row.getString(uniqueKey));
				}
			}

			param.setParam(resultValues);
			String uniqueKey = wrapper.buildUniqueKey(param);

			String ctrlstrategy = row.getString("ctrlstrategy");
			Date auditdate = row.getDate("auditdate");
			// Lower numbers win in this table: "7" (private) is 0 and beats "1"/"2" (1), "6" (2)
			// and "5" (3). Any strategy not listed, or a row without an audit date, is
			// skipped entirely.
			Integer index = CTL_STRATEGY_PRIORITY.get(ctrlstrategy);
			if(index == null || auditdate == null) {
				continue;
			}
			// A row replaces the kept one for its unique key only if its priority number is lower,
			// or equal with an audit date no earlier than the kept one.
			Integer ctrStrategy = ctrStrategys.get(uniqueKey);
			if (centralPurchaseMap.containsKey(uniqueKey) && ctrStrategy != null) {
				// 判断优先级
				int i = ctrStrategy.compareTo(index);
                if(i < 0){
					continue;
				}
                // Example: kept rank 1 and new rank 0 give i = 1, so the new row replaces it; kept
                // rank 1 and a new rank 1 row audited earlier give i = 0 and the new row is
                // skipped.
                if(i == 0 && lastTimes.get(uniqueKey).after(auditdate)){
                	continue;
				}
			} else {
				// Set only when a unique key is first kept, so it ends as the strategy of the last
				// row that introduced a new key, not necessarily a winning row.
				defaultStrategy = ctrlstrategy;
			}
			ctrStrategys.put(uniqueKey, index);
			lastTimes.put(uniqueKey, auditdate);

			centralPurchaseMap.put(uniqueKey, wrapper.dealResult(row, dataSet));
		}
		return StringUtils.equals(defaultStrategy,"5");
	}

	/**
	 * 参数说明 @param property 根据组织和物料进行过滤 @param orgId @param baseDataId @return
	 */
	private QFilter getBaseDataCentralFilter(String property, Object orgId, Long baseDataId,CategoryParamWrapper wrapper) {
		QFilter qFilter = null;
		if(wrapper != null){
			String classType = wrapper.getClassType();
			// Same class type rule as dealBaseDataInfoCentral.
			if(StringUtils.equals(classType,"1")){
				qFilter = new QFilter("classtype","=", classType);
			}else{
				qFilter = new QFilter("classtype","in", new String[] {"1","2"});
			}
			qFilter.and(property, "=", baseDataId);
			// Org-scoped base data filter for bd_centralpurchaselist whatever the wrapper's
			// target; matchNormalType is only reached from dealBaseDataInfoCentral, whose target
			// is that entity.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_centralpurchaselist",
					Long.valueOf(String.valueOf(orgId)));
			Set<Long> queryDataIds = new HashSet<>(1);
			// 查询组织和物料的时候，需要获取物料类别的属性
			queryDataIds.add(baseDataId);
			if(wrapper.getGroupLongNumMaps() != null){
				LinkedList<Long> categoryIds = wrapper.getGroupLongNumMaps().get(baseDataId);
				if(categoryIds != null) {
					queryDataIds.addAll(categoryIds);
				}
			}
			// The org-scoped filter is narrowed to the same id before being joined to qFilter.
			baseDataFilter.and(property, "=", baseDataId);
			if (baseDataFilter != null) {
				qFilter.and(baseDataFilter);
			}
			qFilter.and("status", "=", "C");
			qFilter.and("enable", "=", "1");
		}
		return qFilter;
	}

	/**
	 * 匹配物料和物料类别的对应关系
	 * @param categoryToParam 物料类别的参数集合
	 * @param materialToParam 物料的数据参数集合
	 * @param standardId
	 * @return
	 */
	private Collection<?> bindMaterialAndCategory(Map<String, List<CategoryParam>> categoryToParam, Map<String, List<CategoryParam>> materialToParam,long standardId) {
		// materialToOrgMap records, for each requested material id, every org that asked for it.
		Map<Long,Set<Long>> materialToOrgMap = new HashMap<>();
		Set<Object> categoryIds = getBaseDataIds(categoryToParam,null);
		Set<Object> materialIds = getBaseDataIds(materialToParam,materialToOrgMap);
		// With no material requests there is nothing to bind, and only the requested category ids
		// come back.
		if(materialIds.size() <= 0){
			return categoryIds;
		}
		QFilter qFilter = new QFilter("material","in",materialIds);
		qFilter.and("standard.id","=",standardId);
		// Group memberships under the resolved standard only; one material can yield several rows
		// and so several groups.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "group,group.number,material",
				new QFilter[]{qFilter}, null)){
			for(Row row : dataSet){
				categoryIds.add(row.getLong("group"));
				Set<Long> orgIds = materialToOrgMap.get(row.getLong("material"));
				if(orgIds != null){
					for(Long orgId : orgIds){
						// Example: org 100 asked for material 200 and a detail row links 200 to
						// group 300, so the rows under "100-200" are appended to "100-300",
						// alongside any direct request by org 100 for category 300.
						List<CategoryParam> materialParams = materialToParam.get(orgId + "-" + row.getString("material"));
						if(materialParams != null) {
							List<CategoryParam> params = categoryToParam.get(orgId + "-" + row.getString("group"));
							if (params == null) {
								params = new ArrayList<>();
								categoryToParam.put(orgId + "-" + row.getString("group"), params);
							}
							params.addAll(materialParams);
						}
					}
				}
			}
		}
		return categoryIds;
	}

	/**
	 *
	 * @param materialToParam 物料参数
	 * @param materialToOrgMap 物料参数对应组织信息
	 * @return
	 */
	private Set<Object> getBaseDataIds(Map<String, List<CategoryParam>> materialToParam,Map<Long,Set<Long>> materialToOrgMap){
		// Keys that are blank or don't split into two parts are ignored; a non-numeric part makes
		// Long.valueOf throw NumberFormatException.
		Set<Object> baseDataIds = new HashSet<>(1024);
		Iterator<Map.Entry<String, List<CategoryParam>>> iterator = materialToParam.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<CategoryParam>> next = iterator.next();
			String paramKey = next.getKey();
			if (StringUtils.isNotBlank(paramKey)) {
				String[] param = paramKey.split("-");
				if (param.length == 2) {
					String org = param[0];
					String baseDataId = param[1];
					Long dataId = Long.valueOf(baseDataId);
					Long orgId = Long.valueOf(org);

					baseDataIds.add(dataId);
					// Null when only ids are wanted, as for the category map.
					if(materialToOrgMap != null){
						Set<Long> orgIds = materialToOrgMap.get(dataId);
						if(orgIds == null){
							orgIds = new HashSet<>(next.getValue().size());
							materialToOrgMap.put(dataId,orgIds);
						}
						orgIds.add(orgId);
					}
				}
			}
		}
		return baseDataIds;
	}

	/**
	 * @param baseDataIds 收集所有的物料编码信息
	 * @param groupLongNumMaps 获取物料类别和对所有的物料和上级物料类别的关系
	 * @return
	 */
	private Set<Object> mergeAllCategory(Set<Object> baseDataIds, Map<Long, LinkedList<Long>> groupLongNumMaps){
		// Always returns a new set; empty input gives an empty set, which callers treat as nothing
		// to query.
		Set<Object> queryDataIds = new HashSet<>();
		if(baseDataIds == null || baseDataIds.size() < 1){
			return queryDataIds;
		}
		queryDataIds.addAll(baseDataIds);
		if(groupLongNumMaps != null) {
			for(Object baseDataId : baseDataIds){
				// Lookup works with Object keys because the ids are Longs, equal to the map's Long
				// keys.
				LinkedList<Long> longs = groupLongNumMaps.get(baseDataId);
				if(longs != null){
					queryDataIds.addAll(longs);
				}
			}
		}
		return queryDataIds;
	}

	/**
	 * 获取基础数据的物料返回的结构
	 * @param categoryIds 物料类别id
	 * @param standardId 物料标准id
	 * @return 返回物料以及物料的上级集合信息
	 */
	private Map<Long, LinkedList<Long>> getLongNumMapByCategory(Set<Object> categoryIds, Long standardId) {
		// Two queries: the first reads each category's long number, the second turns the ancestor
		// numbers into ids.
		Map<Long, LinkedList<Long>> resultMap = new HashMap<>();
		Map<Long, LinkedList<String>> longNumbers = new HashMap<>();
		Set<String> numbers = new HashSet<>();
		QFilter qFilter = new QFilter("id", "in", categoryIds);
		qFilter.and("standard", "=",standardId);
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup", "id,number,longnumber",
				new QFilter[]{qFilter}, null)) {
			for(Row row : dataSet){
				LinkedList<String> number = longNumbers.get(row.getLong("id"));
				if(number == null){
					number = new LinkedList<>();
					longNumbers.put(row.getLong("id"),number);
				}
				if(StringUtils.isNotBlank(row.getString("longnumber"))) {
					// The long number lists codes from root to self separated by "!"; walking it
					// backwards and skipping the last code gives ancestors nearest first, so
					// "A!B!C" for C yields [B, A].
					String[] longnumbers = row.getString("longnumber").split("!");
					for (int i = longnumbers.length - 1; i >= 0; i--) {
						if (i != longnumbers.length - 1) {
							number.add(longnumbers[i]);
							numbers.add(longnumbers[i]);
						}
					}
				}
			}
		}
		// If no category has ancestors the second query is skipped and the result map stays empty,
		// so callers see no ancestors at all.
		if(numbers.size() > 0) {
			Map<String, Long> categoryNumber = new HashMap<>();
			qFilter = new QFilter("number", "in", numbers);
			qFilter.and("standard", "=", standardId);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup", "id,number",
					new QFilter[]{qFilter}, null)) {
				for (Row row : dataSet) {
					categoryNumber.put(row.getString("number"), row.getLong("id"));
				}
			}
			Iterator<Map.Entry<Long, LinkedList<String>>> iterator = longNumbers.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, LinkedList<String>> next = iterator.next();
				Long key = next.getKey();
				LinkedList<Long> longs = resultMap.get(key);
				if (longs == null) {
					longs = new LinkedList<>();
					resultMap.put(key, longs);
				}
				LinkedList<String> value = next.getValue();
				for (String s : value) {
					longs.add(categoryNumber.get(s));
				}
			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> matchPurChaseStrategy(List<Map<String, Object>> paramMap, String entityKey) {

		// Same two-pass scheme as batchGetPurChaseOrg against bd_purstrategy, but each pass runs
		// once through dealBaseDataInfo with no class type filter.
		Map<String, Object> resultMap = buildDefaultResult();
		Map<String, Map<String, Object>> dataMap = (Map<String, Map<String, Object>>)resultMap.get(DATA);
		// 物料类别对应的入参
		Map<String, List<CategoryParam>> categoryToParam = new HashMap<>();
		// 物料对应的处理策略
		Map<String, List<CategoryParam>> materialToParam = new HashMap<>();
		try {
			Object[] result = dealParam(categoryToParam, materialToParam, paramMap, "matchPurChaseStrategy");
			// Resolved inside the try, unlike in batchGetPurChaseOrg, so a KDBizException here
			// becomes a failed result.
			Long standardId = PbdGroupStandardUtils.getMaterialGroupType(entityKey);

			if(result != null && result.length == 3) {
				List<String> uniqueKeys = new ArrayList<>(1);
				uniqueKeys.add("orgId");
				uniqueKeys.add("baseDataId");
				// billId joins the unique key fields read from each strategy row.
				uniqueKeys.add("billId");
				uniqueKeys.add("baseDataType");
				Map<String, String> extPropertyMap = new HashMap<>();
				Map<String, String> resultProperty = new HashMap<>();
				// orgId maps to createorg, the same column matchStrategyInfo reads to key private
				// rows.
				extPropertyMap.put("orgId", "createorg");
				extPropertyMap.put("isMal", "schema.ismalpurchase");
				extPropertyMap.put("coptype", "schema.coptype");
				extPropertyMap.put("paycond", "schema.paycond");
				extPropertyMap.put("baseDataType", "type");

				resultProperty.put("isMal", "isMal");
				extPropertyMap.put("ctrlstrategy", "ctrlstrategy");
				extPropertyMap.put("auditdate", "auditdate");
				if(!(result[0] instanceof HashSet) || !(result[1] instanceof HashSet) || !(result[2] instanceof HashSet)){
					return resultMap;
				}
				Set<Long> regOrgIds = (HashSet<Long>) result[0];
				Set<Object> categoryIds = (HashSet<Object>) result[1];
				Set<Object> materialIds = (HashSet<Object>) result[2];
				CategoryParamWrapper wrapper = new CategoryParamWrapper(uniqueKeys,extPropertyMap,resultProperty);
				wrapper.setResultService(new PurchaseStrategyResultService());
				wrapper.setRegOrgIds(regOrgIds);
				wrapper.setTargetEntity("bd_purstrategy");
				wrapper.setBaseDataIds(materialIds);
				wrapper.setMaterialToParam(materialToParam);
				extPropertyMap.put("baseDataId","material.id");
				wrapper.setProperty("baseDataId");
				wrapper.setSelectExpress(wrapper.wrapSelectExpress());
				dealBaseDataInfo(wrapper);
				// Binding runs after the material pass, so that pass matches only direct material
				// rows.
				categoryIds.addAll(bindMaterialAndCategory(categoryToParam,materialToParam,standardId));
				// 获取基础的数据集合，物料集合
				Map<Long, LinkedList<Long>> groupLongNumMaps = getLongNumMapByCategory(categoryIds, standardId);
				wrapper.setBaseDataIds(categoryIds);
				extPropertyMap.put("baseDataId","category.id");
				wrapper.setProperty("baseDataId");
				wrapper.setSelectExpress(wrapper.wrapSelectExpress());
				wrapper.setMaterialToParam(categoryToParam);
				wrapper.setGroupLongNumMaps(groupLongNumMaps);
				// Reset to the same set; dealBaseDataInfo never adds org 0, unlike
				// dealBaseDataInfoCentral.
				wrapper.setRegOrgIds(regOrgIds);
				dealBaseDataInfo(wrapper);
				dataMap.putAll(wrapper.getResultMap());
			}
		} catch (KDBizException e) {
			buildFailResult(e.getMessage(), resultMap);
			log.error(e.getMessage());
		}
		return resultMap;
	}

	/**
	 * 处理
	 * @param wrapper
	 */
    private void dealBaseDataInfo(CategoryParamWrapper wrapper) {
        // No class type filter and no org 0 here; in the old model relBitMap stays empty, so only
        // private and public rows can match.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
		Set<Object> queryDataIds = mergeAllCategory(wrapper.getBaseDataIds(), wrapper.getGroupLongNumMaps());
		if(queryDataIds == null || queryDataIds.size() == 0){
			return;
		}
		qFilter.and(wrapper.getExtPropertyMap().get(wrapper.getProperty()),"in",queryDataIds);
        // 判断是否是新模式
        Map<Long, BaseDataUseRelBit> relBitMap = new HashMap<Long, BaseDataUseRelBit>(1);
        if (isNewModel(wrapper.getTargetEntity())) {
            try {
                relBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(wrapper.getRegOrgIds(), wrapper.getTargetEntity());
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
		matchStrategyInfo(wrapper,qFilter, relBitMap);
    }



	/**
	 * 指定的基础资料是否是新模式
	 * @param targetEntity
	 * @return
	 */
	private boolean isNewModel(String targetEntity){
		return BaseDataCommonService.isNewModel(targetEntity);
	}
}
