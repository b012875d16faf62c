/*
 * Attaches purchase-organization match results to pending category params, chosen by the wrapper's
 * class type. Type "1" looks up each param in the central purchase map, loosening the lookup key
 * step by step, and stores a copy of the first hit. Type "2" marks at most one param whose entry
 * in the query result has classtype "2". Results go into the wrapper's result map, and each
 * matched param is removed from the caller's list, so only unmatched params remain.
 */
package kd.bd.pbd.mservice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 采购组织策略处理。
 */
public class PurchaseOrgResultService implements IStrategyResultService {

	private static final String CLASS_TYPE = "classtype";

	@Override
	public void dealMatchResult(String resultKey, List<CategoryParam> infos, CategoryParamWrapper wrapper,
			Map<String, Map<String, Object>> centralPurchaseMap, boolean isPublic) {
		if (wrapper != null) {
			String classType = wrapper.getClassType();

			// Class types other than "1" and "2" leave both the list and the wrapper's result map
			// untouched.
			switch (classType) {
			case "1":
				matchPurchaseResult(resultKey, infos, wrapper, centralPurchaseMap);
				break;
			case "2":
				dealUnCentralResult(resultKey, infos, wrapper, centralPurchaseMap);
				break;
			default:
				break;
			}
		}
	}

	private void dealUnCentralResult(String key, List<CategoryParam> infos, CategoryParamWrapper wrapper,
			Map<String, Map<String, Object>> queryResult) {
		// Every matched param receives this same map, which holds only classtype "2", rather than
		// the queried record.
		Map<String, Object> map = new HashMap<>();
		map.put(CLASS_TYPE, "2");
		if (infos != null && key != null) {
			Iterator<CategoryParam> iterator = infos.iterator();
			String[] split = key.split("-");
			// The key must split on "-" into exactly two parts, as in "a-b"; any other shape
			// records nothing.
			if (split.length != 2) {
				return;
			}
			while (iterator.hasNext()) {
				CategoryParam param = iterator.next();
				Map<String, Object> paramMap = param.getParam();
				if (paramMap != null) {
					String uniqueKey = wrapper.buildUniqueKey(param);
					Map<String, Object> result = queryResult.get(uniqueKey);
					// The first param whose queried entry has classtype "2" is stored and removed,
					// and the loop then stops, so at most one param is resolved per call.
					if (result != null && StringUtils.isNotBlank(result.get(CLASS_TYPE))
							&& "2".equals(result.get(CLASS_TYPE))) {
						wrapper.getResultMap().put(uniqueKey, map);
						iterator.remove();
						break;// 只保存一个结果
					}
				}
			}
		}
	}

	private void matchPurchaseResult(String key, List<CategoryParam> infos, CategoryParamWrapper wrapper,
			Map<String, Map<String, Object>> centralPurchaseMap) {
		if (infos != null && key != null) {
			String[] split = key.split("-");
			if (split.length != 2) {
				return;
			}
			Iterator<CategoryParam> iterator = infos.iterator();
			String baseDataId = null;
			while (iterator.hasNext()) {
				CategoryParam info = iterator.next();
				// The part after "-" is the base data id, so a key "x-1001" gives "1001", which
				// replaces the wrapper's property value in every lookup.
				baseDataId = split[1];
				// get org
				Map<String, Map<String, Object>> map = doPatchPurchaseOrg(info, baseDataId, centralPurchaseMap, wrapper);
				if (map != null && map.size() > 0) {
					wrapper.getResultMap().putAll(map);
					// Matched params leave the caller's list, and unmatched ones stay in it.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 按组织逐步放宽条件，在中心采购组织数据中查找匹配的记录。
	 * 
	 * @param info
	 * @param baseDataId
	 * @param centralPurchaseMap
	 * @param wrapper
	 */
	private Map<String, Map<String, Object>> doPatchPurchaseOrg(CategoryParam info, Object baseDataId,
			Map<String, Map<String, Object>> centralPurchaseMap, CategoryParamWrapper wrapper) {
		Map<String, Map<String, Object>> resultMap = new HashMap<>();
		if (centralPurchaseMap != null && centralPurchaseMap.size() > 0) {
			// Key edits are made on a copy of the params, so the caller's info keeps its own
			// values and its own unique key.
			CategoryParam dealInfo = new CategoryParam();
			Map<String, Object> param = new HashMap<>();
			param.putAll(info.getParam());
			dealInfo.setParam(param);

			String baseDataType = String.valueOf(info.getParam().get("baseDataType"));
			Map<String, String> extPropertyMap = wrapper.getExtPropertyMap();
			if (extPropertyMap != null
					&& "category.id".equals(extPropertyMap.get(wrapper.getProperty()))
					&& "2".equals(baseDataType)) { // 采购分类&二级
				// A base data type of "2" is looked up as "1" only when the wrapper's property
				// maps to "category.id".
				baseDataType = "1";
			}
			param.put(wrapper.getProperty(), baseDataId);
			param.put("baseDataType", baseDataType);
			String paramKey = wrapper.buildUniqueKey(dealInfo);
			Map<String, Object> centralPurchase = centralPurchaseMap.get(paramKey);
			// The fallback order is: the given org, then org 0, then the given org with bizType
			// "1", then org 0 with bizType "1"; the first hit wins.
			if (centralPurchase == null) { // 没有找到匹配的业务采购组织，则从所有采购组织中找一个可以用的
				// 查找中心采购组织的
				param.put("orgId", 0l);
				paramKey = wrapper.buildUniqueKey(dealInfo);
				centralPurchase = centralPurchaseMap.get(paramKey);
				if (centralPurchase == null) { // 如果这里都找不到中心采购组织，那么去业务组织里找一个很匹配的
					param.put("orgId", info.getParam().get("orgId"));
					param.put("bizType", "1");
					paramKey = wrapper.buildUniqueKey(dealInfo);
					centralPurchase = centralPurchaseMap.get(paramKey);
					if (centralPurchase == null) { // 业务组织也找不到时，再按组织为0查找一次
						param.put("orgId", 0l);
						paramKey = wrapper.buildUniqueKey(dealInfo);
						centralPurchase = centralPurchaseMap.get(paramKey);
					}
				}
			}
			if (centralPurchase != null) {
				Map<String, Object> map = new HashMap<>();
				map.putAll(centralPurchase);

				// The hit is stored under the unmodified info's key, as a copy of the record.
				resultMap.put(wrapper.buildUniqueKey(info), map);
			}
		}
		return resultMap;
	}

}
