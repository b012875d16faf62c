/*
 * Copies a purchase strategy record onto every pending category param in the wrapper's result map
 * and empties the param list. In public mode, the first entry of the query result goes to all
 * params. Otherwise, the record found for the first param's key is used for all of them. Nothing
 * happens unless the result key splits on "-" into exactly two parts and a wrapper is given.
 */
package kd.bd.pbd.mservice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 采购策略的计算结果处理。
 *
 */
public class PurchaseStrategyResultService implements IStrategyResultService {

	@Override
	public void dealMatchResult(String resultKey, List<CategoryParam> values, CategoryParamWrapper wrapper,
			Map<String, Map<String, Object>> queryResult, boolean isPublic) {
		if (resultKey != null && queryResult != null && values != null && values.size() > 0) {
			String[] split = resultKey.split("-");
			if (split.length != 2 || wrapper == null) {
				return;
			}
			if (isPublic) { 
				// 如果所有的计算项， 都是匹配同一个配置项。则可以直接关联起来，不需要处理优先级。
				Iterator<Map.Entry<String, Map<String, Object>>> iterator = queryResult.entrySet().iterator();
				// Only the first entry in the map's iteration order is used, and that same map
				// object is shared by every param and changed in place by replaceMalValue.
				if (iterator.hasNext()) {
					Map.Entry<String, Map<String, Object>> next = iterator.next();
					Map<String, Object> value = next.getValue();
					Iterator<CategoryParam> valueIterator = values.iterator();
					replaceMalValue(value);
					while (valueIterator.hasNext()) { // 这里也是计算项目
						CategoryParam categoryParam = valueIterator.next();
						if (categoryParam != null) {
							String paramKey = wrapper.buildUniqueKey(categoryParam);
							wrapper.getResultMap().put(paramKey, value);
						}
						// Null params are removed too, so the list ends empty.
						valueIterator.remove();
					}
				}
			} else {
				CategoryParam param = values.get(0);
				boolean flag = false;
				Map<String, Object> strategy = new HashMap<>();
				String uniqueKey = wrapper.buildUniqueKey(param);
				// Only the first param's key is looked up; on a miss, the list and the result map
				// stay unchanged.
				Map<String, Object> purchaseMap = queryResult.get(uniqueKey);
				if (purchaseMap != null) {
					strategy.putAll(purchaseMap);
					flag = true;
				}
				if (flag) {
					Iterator<CategoryParam> iterator = values.iterator();
					replaceMalValue(strategy);
					while (iterator.hasNext()) {
						CategoryParam categoryParam = iterator.next();
						if (categoryParam != null) {
							String paramKey = wrapper.buildUniqueKey(categoryParam);
							wrapper.getResultMap().put(paramKey, strategy);
						}
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * A non-null isMal is stored as its string form, so Boolean true becomes "true".
	 */
	private void replaceMalValue(Map<String, Object> value) {
		if (value != null) {
			Object isMal = value.get("isMal");
			if (isMal != null) {
				value.put("isMal", String.valueOf(isMal));
			}
		}
	}

}
