package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;

import java.util.List;

/**
 * Gives its input buffer a new shape: the output lies at the input's base with the dense
 * increments of the new shape.
 */
public class ReshapeTdb extends ViewTdb {
    public static String inPort = "input";
    public static String outPort = "output";

    public ReshapeTdb(String tag, EtensorDescriptor in, EtensorDescriptor out) {
        super(tag, inPort, outPort);
        setInPort(inPort, in);
        setOutPort(outPort, out);
    }

    @Override
    protected List<Integer> outputMeminc(TensorDescriptor in, TensorDescriptor out) {
        return out.getShape().getDimDistances();
    }

    @Override
    protected List<Integer> inputMeminc(TensorDescriptor out, TensorDescriptor in) {
        return in.getShape().getDimDistances();
    }
}
