/*
 * Calls the comment template step directly with a JSON string and a null second argument, and
 * expects success with its fixed message.
 */
package kd.bd.pbd.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

class PmmClassCommentTempUpdateServiceTest {

    @Test
    void stepAnswersSuccess() {
        BaseECService step = new PmmClassCommentTempUpdateService();

        DtxResponse response = step.doExecute("{\"enable\":\"1\"}", null);

        assertEquals(Boolean.TRUE, response.get("success"));
        assertEquals("data syn and process success", response.get("message"));
    }
}
