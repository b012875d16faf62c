// Stand-in for the host platform: the base of a distributed-transaction step.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    public abstract DtxResponse doExecute(Object param, Object lastParam);
}
