/*
 * Finds the purchase org for each material or category request from the central purchase list,
 * optionally with caller-chosen keys, columns and result names, and matches purchase strategies.
 */
package kd.bd.pbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 物料（或物料类别）和组织对应的中心采购清单、采购策略服务
 */
public interface ICategoryService {

    Map<String, Object> batchGetPurChaseOrg(List<Map<String, Object>> paramMap, List<String> uniqueKeys,
            Map<String, String> extPropertyMap, Map<String, String> resultProperty, String entityKey);

    Map<String, Object> batchGetPurChaseOrg(List<Map<String, Object>> paramMap, String entityKey);

    Map<String, Object> matchPurChaseStrategy(List<Map<String, Object>> paramMap, String entityKey);
}
