/*
 * Describes a gather along dim 0 as a size-constrained box with two inputs and one output.
 * numOfElems comes from the caller's params map. calcOutDesc replaces dim 0 with the number of
 * vectors those elements need, and fixes the last-vector count on that axis. It keeps the input's
 * other dims, its padding and its quantization info.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gathers numOfElems elements of input0 along dim 0 at the indices of input1.
 */
public class GatherBox extends SizeConstrainBox {

    public GatherBox(String tag, DTensorDesc in, DTensorDesc indices, Map<String, Param> params, int nBitsOut) {
        super(tag, 2, 1, MultiInputsType.BROADCAST, false);
        // The map must contain numOfElems, because calcOutDesc reads it.
        setParamData(params);
        setParamData("nBitsOut", nBitsOut);
        setInPort(getInPortName(0), in);
        setInPort(getInPortName(1), indices);
        calcOutDesc();
    }

    public GatherBox(GatherBox other) {
        super(other);
    }

    @Override
    public GatherBox copy() {
        return new GatherBox(this);
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        int gatherAxis = 0;
        int simdSize = in.getSimdSize();
        int numOfElements = getParamData("numOfElems").getInt();
        // The count rounds up. For example, 70 elements with SIMD 32 give 3 vectors.
        int numOfVectors = (int) Math.ceil((double) numOfElements / simdSize);
        List<Integer> outShape = new ArrayList<>(in.getShape());
        outShape.set(gatherAxis, numOfVectors);
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            // On the gather axis the last vector holds the remainder: 70 - 2 * 32 = 6 in the
            // example above. Other axes keep their count.
            int lastVecNofElements = simdAxis.axis == gatherAxis ? numOfElements - (numOfVectors - 1) * simdSize : simdAxis.lastVecNofElements;
            simdAxes.add(new DSimdAxis(simdAxis.axis, lastVecNofElements, simdAxis.simdSize, outShape.get(simdAxis.axis)));
        }
        DTensorDesc out = setOutDesc(getOutPortName(), outShape, new DLogicInfo(simdAxes, in.getLogicInfo().getPrePad(),
                in.getLogicInfo().getPostPad()), null);
        // The output is built with no source descriptor, so quantization info is copied from input
        // 0 here.
        fillQinfo(out.getQinfo(), in.getQinfo());
    }
}
