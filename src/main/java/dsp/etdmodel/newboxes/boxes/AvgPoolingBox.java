/*
 * Average pooling that also emits its two normalization-factor tensors. The constructor wraps an
 * existing no-DH pooling box, renames the node type to this subclass and recomputes. calcOutDesc
 * first runs the parent's output calculation and then sizes the H and W factor ports from the same
 * output height and width. toTdbox passes all seven ports and the pooling parameters to
 * AvgPoolingTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AvgPoolingTdb;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

/**
 * Average pooling that also writes its H and W normalization factors ([outH, 1, 1] and
 * [1, outW, 1] vectors of 32) for their data holders, in L1_SDSPA.
 */
public class AvgPoolingBox extends AvgPoolingNoDhBox {
    private static final int NF_SIMD = 32;

    public AvgPoolingBox(AvgPoolingNoDhBox other) {
        super(other);
        // The node type is taken from the runtime class name, so the copied node is labelled as
        // this class, not the parent.
        setNodeType(getClass().getSimpleName());
        calcOutDesc();
    }

    @Override
    public AvgPoolingBox copy() {
        return new AvgPoolingBox(this);
    }

    @Override
    public void calcOutDesc() {
        super.calcOutDesc();
        if (isUnset(getPortData(inPort))) {
            return;
        }
        setNormFactorDesc(nfHoutPort, Arrays.asList(getOutputH(), 1, 1));
        setNormFactorDesc(nfWoutPort, Arrays.asList(1, getOutputW(), 1));
    }

    /**
     * The factor port is created and pinned to L1_SDSPA only on the first call. Later
     * recalculations keep the existing port and its memory info and just reshape it.
     */
    private void setNormFactorDesc(String portName, List<Integer> shape) {
        if (getPortData(portName) == null) {
            setOutPort(portName, new DTensorDesc());
            setHardCoddedMemInfo(portName, MemBankNames.L1_SDSPA);
        }
        // There is one SIMD axis on dim 2 with a single full 32-lane vector, and no padding on any
        // of the three dims.
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(new DSimdAxis(2, NF_SIMD, NF_SIMD, 1)),
                Arrays.asList(0, 0, 0), Arrays.asList(0, 0, 0));
        // Marks the factor tensor as signed only when no sign has been set yet.
        setUnsignedIfUnset(setOutDesc(portName, shape, logicInfo, null), false);
    }

    @Override
    public AvgPoolingTdb toTdbox() {
        return new AvgPoolingTdb(getTag(), etensorDesc(inPort), etensorDesc(outPort), etensorDesc(lutHPort),
                etensorDesc(lutWPort), etensorDesc(nfHoutPort), etensorDesc(nfWoutPort), getInt("kernelH"),
                getInt("kernelW"), getInt("strideH"), getInt("strideW"), getInt("zpHTop"), getInt("zpHLow"),
                getInt("zpWLeft"), getInt("zpWRight"), getInt(outShift));
    }
}
