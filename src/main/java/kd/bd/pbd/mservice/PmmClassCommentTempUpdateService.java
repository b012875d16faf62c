/*
 * A deprecated distributed-transaction service step that ignores both of its parameters, only logs
 * a start and an end message, and always returns a response holding success true and a fixed
 * success message.
 */
package kd.bd.pbd.mservice;

import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class PmmClassCommentTempUpdateService extends BaseECService {
    private Log log = LogFactory.getLog(this.getClass());

    public DtxResponse doExecute(Object param, Object lastParam) {
        log.info("商品评价模板启用禁用调用PmmClassCommentTempUpdateService开始：");
        CommonDtxResponse result = new CommonDtxResponse();
        log.info("商品评价模板启用禁用调用PmmClassCommentTempUpdateService结束：");
        result.put("success", Boolean.TRUE);
        result.put("message", "data syn and process success");
        return result;
    }
}
