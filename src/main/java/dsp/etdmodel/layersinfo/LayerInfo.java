/*
 * Holds one reference layer: its type, plus its input descriptors, output descriptors and params,
 * each keyed by name.
 */
package dsp.etdmodel.layersinfo;

import dsp.common.Param;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One reference layer of an FLN: its type, its input and output tensor descriptors by port name
 * and its params.
 */
public class LayerInfo {
    private String layerType;
    private Map<String, TensorDescFlp> inputDescs;
    private Map<String, TensorDescFlp> outputDescs;
    private Map<String, Param> params;

    public LayerInfo(String layerType, Map<String, TensorDescFlp> inputDescs, Map<String, TensorDescFlp> outputDescs, Map<String, Param> params) {
        this.layerType = layerType;
        // Each of the three maps is copied into a LinkedHashMap that keeps the caller's order.
        // Later puts on the caller's maps do not reach this layer, but the descriptors themselves
        // are shared.
        this.inputDescs = new LinkedHashMap<>(inputDescs);
        this.outputDescs = new LinkedHashMap<>(outputDescs);
        this.params = new LinkedHashMap<>(params);
    }

    public Map<String, TensorDescFlp> getOutputDescs() {
        return outputDescs;
    }

    public TensorDescFlp getOutput(String portName) {
        return outputDescs.get(portName);
    }

    /**
     * Replaces the descriptor of an existing port or adds a new one. getOutputDescs returns this
     * same map, so readers see the change.
     */
    public void setOutput(String portName, TensorDescFlp desc) {
        outputDescs.put(portName, desc);
    }
}
