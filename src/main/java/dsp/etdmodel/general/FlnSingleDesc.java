/*
 * Holds one FLN's description, set once by the constructor and read through getters. There are no
 * setters. Each of the six maps is copied into a LinkedHashMap, so later changes to the caller's
 * maps do not reach it. The copies iterate in the source maps' order. constMap, the const and end
 * descriptor maps and comparableFln have no getter here, but they are non-transient fields, so
 * Gson in FlnSingle.toJson writes them.
 */
package dsp.etdmodel.general;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the network model records of one converted FLN: its ids and type, the logic descriptors of
 * its inputs, consts and outputs, and the descriptors of its start, const and end boxes by tag.
 */
public class FlnSingleDesc {
    private int flnId;
    private FlnType flnType;
    private int dnnConvFlnId;
    private Map<String, TensorDescFlp> inputMap;
    private Map<String, TensorDescFlp> constMap;
    private Map<String, TensorDescFlp> outputMap;
    private Map<String, EtensorDescriptor> startEtensorDescMap;
    private Map<String, EtensorDescriptor> constEtensorDescMap;
    private Map<String, EtensorDescriptor> endEtensorDescMap;
    private boolean comparableFln;
    private boolean realActionFln;

    public FlnSingleDesc(int flnId, FlnType flnType, int dnnConvFlnId,
                         Map<String, TensorDescFlp> inputMap,
                         Map<String, TensorDescFlp> constMap,
                         Map<String, TensorDescFlp> outputMap,
                         Map<String, EtensorDescriptor> startEtensorDescMap,
                         Map<String, EtensorDescriptor> constEtensorDescMap,
                         Map<String, EtensorDescriptor> endEtensorDescMap,
                         boolean comparableFln, boolean realActionFln) {
        this.flnId = flnId;
        this.flnType = flnType;
        this.dnnConvFlnId = dnnConvFlnId;
        // A null map throws NullPointerException in the LinkedHashMap copy, so callers pass empty
        // maps. The copy keeps the source's iteration order, which fixes the key order in the
        // JSON.
        this.inputMap = new LinkedHashMap<>(inputMap);
        this.constMap = new LinkedHashMap<>(constMap);
        this.outputMap = new LinkedHashMap<>(outputMap);
        this.startEtensorDescMap = new LinkedHashMap<>(startEtensorDescMap);
        this.constEtensorDescMap = new LinkedHashMap<>(constEtensorDescMap);
        this.endEtensorDescMap = new LinkedHashMap<>(endEtensorDescMap);
        this.comparableFln = comparableFln;
        this.realActionFln = realActionFln;
    }

    public int getFlnId() {
        return flnId;
    }

    public FlnType getFlnType() {
        return flnType;
    }

    public int getDnnConvFlnId() {
        return dnnConvFlnId;
    }

    /**
     * The getters return the internal copies themselves, so changes made through them do change
     * this descriptor.
     */
    public Map<String, TensorDescFlp> getInputMap() {
        return inputMap;
    }

    public Map<String, TensorDescFlp> getOutputMap() {
        return outputMap;
    }

    public Map<String, EtensorDescriptor> getStartEtensorDescMap() {
        return startEtensorDescMap;
    }

    public boolean isRealActionFln() {
        return realActionFln;
    }
}
