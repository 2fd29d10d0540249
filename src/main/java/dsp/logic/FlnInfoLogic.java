package dsp.logic;

import dsp.common.Param;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One FLN of the logic model: its ids, type, the layers it fuses, and its inputs, consts, outputs
 * and params keyed by name (insertion order kept). A missing name gives null.
 */
public class FlnInfoLogic {
    private int flnId;
    private int dnnConvFlnId;
    private int dnnConvLayerId;
    private FlnType flnType;
    private List<String> layersOfFln = new ArrayList<>();
    private boolean comparableFln = true;
    private LinkedHashMap<String, TensorDescFlp> inputs = new LinkedHashMap<>();
    private LinkedHashMap<String, TensorFlp> consts = new LinkedHashMap<>();
    private LinkedHashMap<String, TensorDescFlp> outputs = new LinkedHashMap<>();
    private LinkedHashMap<String, Param> params = new LinkedHashMap<>();

    /**
     * Used by gson, which then sets the fields that the file holds.
     */
    private FlnInfoLogic() {
    }

    public FlnInfoLogic(FlnType flnType) {
        this.flnType = flnType;
    }

    /**
     * A copy whose maps, descriptors and const tensors are its own, so that setting or changing
     * them leaves the original as it was. Param values are shared.
     */
    public FlnInfoLogic(FlnInfoLogic other) {
        this.flnId = other.flnId;
        this.dnnConvFlnId = other.dnnConvFlnId;
        this.dnnConvLayerId = other.dnnConvLayerId;
        this.flnType = other.flnType;
        this.layersOfFln = new ArrayList<>(other.layersOfFln);
        this.comparableFln = other.comparableFln;
        other.inputs.forEach((name, desc) -> this.inputs.put(name, new TensorDescFlp(desc)));
        other.consts.forEach((name, tensor) -> this.consts.put(name, new TensorFlp(tensor)));
        other.outputs.forEach((name, desc) -> this.outputs.put(name, new TensorDescFlp(desc)));
        this.params.putAll(other.params);
    }

    public int getFlnId() {
        return flnId;
    }

    public int getDnnConvFlnId() {
        return dnnConvFlnId;
    }

    public int getDnnConvLayerId() {
        return dnnConvLayerId;
    }

    public FlnType getFlnType() {
        return flnType;
    }

    public List<String> getLayersOfFln() {
        return layersOfFln;
    }

    public boolean getComparableFln() {
        return comparableFln;
    }

    public Map<String, TensorDescFlp> getInputMap() {
        return inputs;
    }

    public Map<String, TensorFlp> getConstMap() {
        return consts;
    }

    public Map<String, TensorDescFlp> getOutputMap() {
        return outputs;
    }

    public Map<String, Param> getParamMap() {
        return params;
    }

    public TensorDescFlp getInput(String name) {
        return inputs.get(name);
    }

    public TensorFlp getConst(String name) {
        return consts.get(name);
    }

    public TensorDescFlp getOutput(String name) {
        return outputs.get(name);
    }

    public Param getParam(String name) {
        return params.get(name);
    }

    /**
     * The descriptor of the const of that name, else that of the input of that name.
     */
    public TensorDescFlp getConstOrInputDesc(String name) {
        TensorFlp constTensor = consts.get(name);
        return constTensor != null ? constTensor.getDesc() : inputs.get(name);
    }

    public void setInput(String name, TensorDescFlp desc) {
        inputs.put(name, desc);
    }

    public void setConst(String name, TensorFlp tensor) {
        consts.put(name, tensor);
    }

    public void setOutput(String name, TensorDescFlp desc) {
        outputs.put(name, desc);
    }

    public void setParam(String name, int value) {
        params.put(name, new Param(value));
    }

    public void setParam(String name, boolean value) {
        params.put(name, new Param(value));
    }

    public void setParam(String name, String value) {
        params.put(name, new Param(value));
    }
}
