/*
 * Converts a logical pad node into its physical fixed-point form. exec copies the type and id into
 * a new FlnInfoFxp, attaches the transformed input and output descriptors, and then fills in
 * parameters and scratch. The parameters depend on the input's rank. A one-dimensional input is
 * described as a concat of up to three parts along axis 0: pre pad, data and post pad, with
 * per-part overlap, element count, mantissa shift and sign-conversion lists. Higher ranks get
 * their pad lists mapped to physical order. Every helper reads the logic node held in
 * flnInfoLogicPtr, so exec must store it before calling them.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.PadNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.params.GeneralParams;
import dsp.etdmodel.params.PadParams;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

public class PadL2P implements FlnLogic2Phy {
    public static final String ifmapName = PadNames.INSTANCE.getInputName();
    public static final String ofmapName = PadNames.INSTANCE.getOutputName();
    // 1D case
    public static final String lengthElements1dName = "lengthElements1d";
    public static final String expValueName = "expValue";

    /**
     * Logic node being converted. It is set at the start of exec, read by every instance helper
     * and passed to the static list builders.
     */
    protected FlnInfoLogic flnInfoLogicPtr;
    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // Must come first, because setInputs, setOutputs and setParams read the node through this
        // field rather than through an argument.
        flnInfoLogicPtr = flnLogicInfo;
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        scratchHandleL2P.setScratch(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap());
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap());
    }
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // A rank of exactly one selects the concat-style parameter set; any other rank gets pad
        // lists in physical order.
        boolean shapeHas1Dim = (flnInfoLogicPtr.getInput(ifmapName).getShape().size() == 1);
        flnInfoFxpPtr.setParam("oneDFlag", shapeHas1Dim);
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);

        if (shapeHas1Dim) {
            flnInfoFxpPtr.setParam(lengthElements1dName, flnInfoLogicPtr.getInput(ifmapName).getShape().get(0).intValue());
            // In the 1D case the pad lists are copied unchanged, since there is only one axis to
            // map.
            flnInfoFxpPtr.setParam("prePadAfter", new Param(flnInfoLogicPtr.getParam("prePadAfter").getIntList()));
            flnInfoFxpPtr.setParam("postPadAfter", new Param(flnInfoLogicPtr.getParam("postPadAfter").getIntList()));
            setConcatParams(flnInfoFxpPtr, ifmapDesc);
            setScratch(flnInfoFxpPtr);
        } else {
            // pad before
            List<Integer> paddBefore = FlnInfoFxp.logicIndicesToPhyIndices(ifmapDesc, flnInfoLogicPtr.getParam("prePadAfter").getIntList());
            // Prepends a zero, giving the physical list one more leading position than the mapped
            // list, with no padding there; a mapped [a, b] becomes [0, a, b].
            paddBefore.add(0, 0);
            flnInfoFxpPtr.setParam("prePadAfter", new Param(paddBefore));

            // pad after
            List<Integer> paddAfter = FlnInfoFxp.logicIndicesToPhyIndices(ifmapDesc, flnInfoLogicPtr.getParam("postPadAfter").getIntList());
            paddAfter.add(0, 0);
            flnInfoFxpPtr.setParam("postPadAfter", new Param(paddAfter));
        }

        //////////////////////////////////////////////////////////
        // Set padd Value
        double padValueInFlp = flnInfoLogicPtr.getParam(PadParams.padValue).getDouble();
        // Encodes the floating-point pad value as an integer in the input's fixed-point format,
        // using its first ml entry, its bit width and its signedness, so padded elements share the
        // input's encoding.
        int padValueInFxp = TensorFlp.flpToInt(padValueInFlp, ifmapDesc.getMl().get(0), ifmapDesc.getNBits(), ifmapDesc.getUnsigned());
        flnInfoFxpPtr.setParam(PadParams.padValue, padValueInFxp);
        //////////////////////////////////////////////////////////
        // Pass base params
        flnInfoFxpPtr.setParam(GeneralParams.unsigned, ifmapDesc.getUnsigned());
        TensorDescFlp inDescFxp = TensorDescFlp.physicalTransform(ifmapDesc);
        // Physical position of the logical SIMD axis; simdInPhySize is the input's physical extent
        // at that position.
        int simdInIdx = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc,ifmapDesc.getSimdAxis());
        int origDimSizeInSimd = inDescFxp.getShape().get(simdInIdx);
        flnInfoFxpPtr.setParam("simdInPhySize", origDimSizeInSimd);
        flnInfoFxpPtr.setParam("simdInIdx", simdInIdx);
    }

    /**
     * Counts the concat parts: the data, plus one for each pad list whose first entry is non-zero,
     * giving 1 to 3. For example, pre [2] and post [0] give 2.
     */
    private int getNumOfInputsForConcat() {
        int numOfInputs = 1; // data
        if (flnInfoLogicPtr.getParam("prePadAfter").getIntList().get(0) != 0)
            numOfInputs++;
        if (flnInfoLogicPtr.getParam("postPadAfter").getIntList().get(0) != 0)
            numOfInputs++;
        return numOfInputs;
    }
    public void setScratch(FlnInfoFxp flnInfoFxpPtr) {
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

    /**
     * Builds the 1D concat description. It copies the whole logic parameter map first, then adds
     * the axis, the part count, the per-part lists and the input exponent. The output SIMD
     * parameters come from logical axis 0 of the output.
     */
    public void setConcatParams(FlnInfoFxp flnInfoFxpPtr, TensorDescFlp descFlp) {
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        int origDimIdx = 0; // dim idx on which to perform concat. assume C is the concat axis
        int newDimIdx = FlnInfoFxp.logicIdxToPhyIdx(descFlp, origDimIdx);
        flnInfoFxpPtr.setParam("dimIdx", newDimIdx);
        flnInfoFxpPtr.setParam("nofInputs", getNumOfInputsForConcat());

        // Lengths of these lists depend on which first pad entries are positive.
        flnInfoFxpPtr.setParam("overlapList", new Param(getOverlap(flnInfoFxpPtr, flnInfoLogicPtr, descFlp)));
        flnInfoFxpPtr.setParam("nofElementsList", new Param(getNofElementsList(flnInfoLogicPtr, flnInfoFxpPtr, descFlp)));

        flnInfoFxpPtr.setParam("mantShiftList", new Param(getMantShiftList(flnInfoLogicPtr)));
        flnInfoFxpPtr.setParam("unsigned2SignedListName", new Param(getUnsigned2SignedList(flnInfoLogicPtr)));
        flnInfoFxpPtr.setParam(expValueName, new Param(Integer.valueOf(flnInfoLogicPtr.getInput(ifmapName).getExp()[0])));

        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(ofmapName);
        int simdAxisLogic = 0; // assume simd axis is the same as the concat axis
        int nofElementsInSimdAxis = outDesc.getShape().get(simdAxisLogic);
        int simdAxisPhy = FlnInfoFxp.getPhySimdIndex(outDesc);
        flnInfoFxpPtr.setParam("simdOutIdx", simdAxisPhy);
        flnInfoFxpPtr.setParam("outNofElementsInSimd", nofElementsInSimdAxis);
    }


    private Tuple2<EtensorDescriptor, Tensor> transformIfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(ifmapName);
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }


    private EtensorDescriptor transformOfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(ofmapName);
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }


    /**
     * @param flnInfoLogicPtr
     * @return number of elements taken per part: the whole ifmap when padding before, the post pad size when padding after
     */
    protected static List<Integer> getNofElementsList(FlnInfoLogic flnInfoLogicPtr, FlnInfoFxp flnInfoFxp, TensorDescFlp ifmapDesc) {

        // Only positive first entries count. Pre 3 and post 5 with a physical ifmap size of 40
        // give [40, 5]; pre 0 and post 5 give [5].
        List<Integer> nofElementsList = new ArrayList<>();
        // assume pad at dim=0, take 0th element of pre/postPadAfter
        int padBeforeSize = flnInfoLogicPtr.getParam("prePadAfter").getIntList().get(0);

        if (padBeforeSize > 0) {
            // Take all elements in ifmap
            List<Integer> phyShape = flnInfoLogicPtr.getInput(ifmapName).getPhysicalShape();
            nofElementsList.add(phyShape.get(0));
        }
        int padafterSize =flnInfoLogicPtr.getParam("postPadAfter").getIntList().get(0);
        if (padafterSize  > 0) {
            nofElementsList.add(padafterSize);
        }
        return nofElementsList;
    }


    /**
     * Keeps a running element total along axis 0 and passes it to Services.getPadRequired after
     * the pre pad and after the data. The SIMD width is 256 bits over the element width, which is
     * 32 for 8 bits. Pre 3 with a physical data size of 40 queries totals 3 and 43, giving two
     * entries; with no pre pad there is one entry.
     */
    public static List<Integer> getOverlap(FlnInfoFxp flnInfoFxp, FlnInfoLogic flnInfoLogicPtr, TensorDescFlp ifmapDesc) {
        int simdSize = 256 / ifmapDesc.getNBits();
        List<Integer> overlapList = new ArrayList<>();

        int concatDimIdx = 0; // assume operation is padding
        int totalSize = 0;
        int padbeforeSize = flnInfoLogicPtr.getParam("prePadAfter").getIntList().get(0);
        if (padbeforeSize > 0) {
            totalSize += padbeforeSize;
            overlapList.add(Services.getPadRequired(totalSize, simdSize));
        }

        // Data
        totalSize += flnInfoLogicPtr.getInput(ifmapName).getPhysicalShape().get(concatDimIdx);
        overlapList.add(Services.getPadRequired(totalSize, simdSize));

        return overlapList;
    }

    /**
     * The shift is the input exponent minus the output exponent, reduced by one more when an
     * unsigned input becomes a signed output; inExp 5, outExp 3 and unsigned to signed give 1. The
     * same value is repeated once per part: pre pad if positive, data always, post pad if
     * positive.
     */
    public static List<Integer> getMantShiftList(FlnInfoLogic flnInfoLogicPtr) {
        List<Integer> expShiftList = new ArrayList<>();
        int mantShift = flnInfoLogicPtr.getInput(ifmapName).getExp()[0] - flnInfoLogicPtr.getOutput(ofmapName).getExp()[0];
        boolean shiftMant = flnInfoLogicPtr.getInput(ifmapName).getUnsigned() && (!flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());

        if (shiftMant)
            mantShift--;

        if (flnInfoLogicPtr.getParam("prePadAfter").getIntList().get(0)>0) {
            expShiftList.add(mantShift);
        }

        expShiftList.add(mantShift);

        if (flnInfoLogicPtr.getParam("postPadAfter").getIntList().get(0) > 0) {
            expShiftList.add(mantShift);
        }
        return expShiftList;
    }

    /**
     * Holds 1 when the input is unsigned and the output signed, else 0. The value is repeated for
     * the data and for each positive pad size; since every entry is equal, only the list's length
     * matters.
     */
    public static List<Integer> getUnsigned2SignedList(FlnInfoLogic flnInfoLogicPtr) {
        List<Integer> unsigned2SignedList = new ArrayList<>();
        int unsigned2Signed = flnInfoLogicPtr.getInput(ifmapName).getUnsigned() && (!flnInfoLogicPtr.getOutput(ofmapName).getUnsigned()) ? 1 : 0;
        unsigned2SignedList.add(unsigned2Signed);

        if(flnInfoLogicPtr.getParam("prePadAfter").getIntList().get(0)>0)
            unsigned2SignedList.add(unsigned2Signed);

        if(flnInfoLogicPtr.getParam("postPadAfter").getIntList().get(0) > 0)
            unsigned2SignedList.add(unsigned2Signed);

        return unsigned2SignedList;
    }
}
