/*
 * Describes a LUT-based function with two outputs, outputMant and outputExp, each of the input's
 * shape. The constructor registers the input, the LUT and both empty outputs, and stores epsilon
 * before deriving the descriptors. calcOutDesc gives both outputs the input's shape and logic
 * info. The lowered form is one NonLinOutFloatTdb, whose output port stands for outputMant.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.etdmodel.boxes.NonLinOutFloatTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Non-linear function by LUT (1/sqrt(x + epsilon)) with a 16-bit float output: outputMant holds
 * the mantissas and outputExp the exponents, both of the input's shape.
 */
public class NonLinOutFloatBox extends DBox {
    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputMantPort = "outputMant";
    public static String outputExpPort = "outputExp";
    public static String epsilonParam = "epsilon";

    public NonLinOutFloatBox(String tag, DTensorDesc in, DTensorDesc lut, int epsilon) {
        super(tag);
        setInPort(inputPort, in);
        setInPort(lutPort, lut);
        setOutPort(outputMantPort, new DTensorDesc());
        setOutPort(outputExpPort, new DTensorDesc());
        setParamData(epsilonParam, epsilon);
        // Runs once the input and both output ports exist, since calcOutDesc writes both outputs.
        calcOutDesc();
    }

    public NonLinOutFloatBox(NonLinOutFloatBox source) {
        super(source);
    }

    @Override
    public NonLinOutFloatBox copy() {
        return new NonLinOutFloatBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getPortData(inputPort);
        if (isUnset(in)) {
            return;
        }
        for (String portName : new String[]{outputMantPort, outputExpPort}) {
            // Each output gets its own DLogicInfo built from the input's. The output descriptor
            // returned by setOutDesc is passed to setUnsignedIfUnset with false.
            setUnsignedIfUnset(setOutDesc(portName, in.getShape(), new DLogicInfo(in.getLogicInfo()), null), false);
        }
    }

    /**
     * The input exponent comes from the input's quantization.
     */
    @Override
    public NonLinOutFloatTdb toTdbox() {
        // Only outputMant's descriptor is passed. The input exponent comes from log2Max of the
        // input.
        return new NonLinOutFloatTdb(getTag(), etensorDesc(inputPort), etensorDesc(lutPort), etensorDesc(outputMantPort),
                getParamData(epsilonParam).getInt(), log2Max(getPortData(inputPort)));
    }

    @Override
    public Tuple2<NodeGraph, Map<String, Tuple2<Node, String>>> toTdboxSg() {
        // Only outputMant is mapped, to NonLinOutFloatTdb.outputPort.
        return singleTdboxSg(toTdbox(), outputMantPort, NonLinOutFloatTdb.outputPort);
    }
}
