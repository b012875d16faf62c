/*
 * Wraps one request map. The no-argument constructor leaves the map null until setParam is called.
 */
package kd.bd.pbd.mservice;

import java.util.Map;

/**
 * 一条策略匹配请求的参数
 */
public class CategoryParam {

    private Map<String, Object> param;

    public CategoryParam() {
    }

    public CategoryParam(Map<String, Object> param) {
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}
