/*
 * Holds the debug record for one fln: two ids, its type and its named input and output tensor
 * descriptors; the private fields have no getters and are read by Gson through reflection when the
 * model is serialized.
 */
package converter.stages.debuginfo;

import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.Map;

public class FlnPhyDebugInfo {
    private int flnId;
    private int dnnConvFlnId;
    private FlnType flnType;
    private Map<String, TensorDescFlp> inputMap;
    private Map<String, TensorDescFlp> outputMap;
    
    public FlnPhyDebugInfo(int flnId, int dnnConvFlnId, FlnType flnType, Map<String, TensorDescFlp> inputMap, Map<String, TensorDescFlp> outputMap) {
        this.flnId = flnId;
        this.dnnConvFlnId = dnnConvFlnId;
        this.flnType = flnType;
        this.inputMap = inputMap;
        this.outputMap = outputMap;
    }
}
