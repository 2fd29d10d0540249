/*
 * Describes an interleave of several inputs into one output. The number of input ports is the
 * product of strideList, and each port starts empty. calcOutDesc waits until every input is set,
 * then sums, per dim, the sizes of the inputs that take turns along it. toTdbox passes the stride
 * list and every input descriptor in index order to MixerTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.MixerTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * Interleaves the product of strideList inputs ("input0"..): along a dim of stride s, s inputs
 * take turns, so the output dim is the sum of their sizes.
 */
public class MixerBox extends DBox {
    public static String outPort = "output";

    public MixerBox(String tag, List<Integer> strideList) {
        super(tag);
        setParamData("strideList", new Param(new ArrayList<>(strideList)));
        // Example: strides [2, 3] create 6 ports, input0 to input5.
        for (int idx = 0; idx < Calc.vecProduct(strideList); idx++) {
            setInPort(getInPortName(idx), new DTensorDesc());
        }
        setOutPort(outPort, new DTensorDesc());
    }

    public MixerBox(MixerBox source) {
        super(source);
    }

    @Override
    public MixerBox copy() {
        return new MixerBox(this);
    }

    public List<Integer> getStrideList() {
        return getParamData("strideList").getIntList();
    }

    public String getInPortName(int index) {
        return "input" + index;
    }

    public String getOutPortName() {
        return outPort;
    }

    @Override
    public void calcOutDesc() {
        List<Integer> strideList = getStrideList();
        // Leaves the output underived while any input is unset.
        for (int idx = 0; idx < Calc.vecProduct(strideList); idx++) {
            if (isUnset(getPortData(getInPortName(idx)))) {
                return;
            }
        }
        DTensorDesc first = getPortData(getInPortName(0));
        // strideList must have one entry per dim of the first input.
        TestOptions.getInstance().assertion(first.getShape().size() == strideList.size(),
                "stride length must be equal to number of dim", "MixerBox.calcOutDesc");
        List<Integer> outShape = new ArrayList<>();
        // Product of the strides of earlier dims: the index step between inputs that differ only
        // along the current dim.
        int nofPrevInputs = 1;
        for (int dim = 0; dim < strideList.size(); dim++) {
            int outSize = 0;
            for (int offsetIdx = 0; offsetIdx < strideList.get(dim); offsetIdx++) {
                // Example: strides [2, 3] with input0 [4, 5], input1 [3, 5], input2 [4, 6] and
                // input4 [4, 7]. Dim 0 sums input0 and input1 to 7. Dim 1 steps by 2 through
                // input0, input2 and input4 to 18, so the output is [7, 18].
                outSize += getPortData(getInPortName(offsetIdx * nofPrevInputs)).getShape().get(dim);
            }
            outShape.add(outSize);
            nofPrevInputs *= strideList.get(dim);
        }
        // The output takes its logic info from input0, resized to the interleaved shape.
        setOutDesc(outPort, outShape, resizedLogicInfo(first.getLogicInfo(), outShape), first);
    }

    @Override
    public MixerTdb toTdbox() {
        List<EtensorDescriptor> inputs = new ArrayList<>();
        // Inputs are listed in port index order, matching the layout calcOutDesc assumes.
        for (int idx = 0; idx < Calc.vecProduct(getStrideList()); idx++) {
            inputs.add(etensorDesc(getInPortName(idx)));
        }
        return new MixerTdb(getTag(), getStrideList(), inputs);
    }
}
