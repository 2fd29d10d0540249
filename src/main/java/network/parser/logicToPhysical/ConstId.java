/*
 * Records one mantissa or exponent block that sits in L2 memory: the FLN that owns it, its tag,
 * base address, size, which part it is, and its tensor data. PhyModelGenerator builds these to
 * find overlapping regions that hold different data. There are no setters, and toString leaves out
 * the tensor.
 */
package network.parser.logicToPhysical;

import dsp.common.Tensor;
import dsp.etdmodel.general.TensorType;

public class ConstId {
    int dnnConvFlnId;
    /**
     * PhyModelGenerator uses this as an index into the PhyModel FLN list when it reports an
     * overlap.
     */
    int flnId;
    String name;
    int addr;
    int size;
    TensorType tensorType;

    /**
     * Compared by its stored bytes, not by object identity, when two regions overlap.
     */
    Tensor tensor;

    public ConstId(int dnnConvFlnId, int flnId, String name, int addr, int size, TensorType tensorType, Tensor tensor) {
        this.dnnConvFlnId = dnnConvFlnId;
        this.flnId = flnId;
        this.name = name;
        this.addr = addr;
        this.size = size;
        this.tensorType = tensorType;
        this.tensor = tensor;
    }

    public int getDnnConvFlnId() {
        return dnnConvFlnId;
    }

    public int getFlnId() {
        return flnId;
    }

    @Override
    public String toString() {
        return "ConstId{" +
                "dnnConvFlnId=" + dnnConvFlnId +
                ", flnId=" + flnId +
                ", name='" + name + '\'' +
                ", addr=" + addr +
                ", size=" + size +
                ", tensorType=" + tensorType +
                '}';
    }

    public String getName() {
        return name;
    }

    public int getAddr() {
        return addr;
    }

    public int getSize() {
        return size;
    }

    public TensorType getTensorType() {
        return tensorType;
    }

    public Tensor getTensor(){
        return this.tensor;
    }

}
