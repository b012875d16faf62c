// Stand-in for the host platform: the common answer of a distributed-transaction step.
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse extends DtxResponse {

    private static final long serialVersionUID = 1L;
}
