package kd.bd.pbd.mservice;

import java.util.List;
import java.util.Map;

/**
 *提供策略匹配结果的自定义处理方式
 *
 */
public interface IStrategyResultService {

    /**
     * 自定义处理
     * @param uniqueKey  指标键值
     * @param info       每个指标所有策略
     * @param wrapper    指标wrapper
     * @param resultMap  结果集
     * @param isPublic   是否公有
     */
    void dealMatchResult(String uniqueKey, List<CategoryParam> info, CategoryParamWrapper wrapper, Map<String, Map<String, Object>> resultMap, boolean isPublic);
}
