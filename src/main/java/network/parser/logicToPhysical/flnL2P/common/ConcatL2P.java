package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ConcatNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 * Church the logical Concat and enhance with physical details for converting to elf and hw code
 */
public class ConcatL2P implements FlnLogic2Phy {
    public static final String inputName = ConcatNames.INSTANCE.getInputName();
    public static final String outputName = ConcatNames.INSTANCE.getOutputName();

    public static final String nofInputsName = "nofInputs";
    public static final String dimIdxName = "dimIdx";
    public static final String overlapListName = "overlapList";
    public static final String nofElementsListName = "nofElementsList";
    public static final String mantShiftListName = "mantShiftList";
    public static final String unsigned2SignedListName = "unsigned2SignedListName";
    public static final String outNofElementsInSimdName = "outNofElementsInSimd";

    public ConcatL2P() {
    }

    protected FlnInfoLogic flnInfoLogicPtr;


    /**
     * Transform the input logical FLN to a physical one
     * Writes the hw related information that is necessary for elf, binary and verilog generation.
     *
     * @param flnLogicInfo Logical information for FLN (input, output, parameters and the FLN type)
     * @return FlnInfoFxp Physical information for FLN (input, output, parameters and the FLN type)
     */
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {

        // The pointer is kept in a field because the set and transform methods and the list
        // builders read it, so they are only valid after exec.
        flnInfoLogicPtr = flnLogicInfo;

        //Init physical FLN info block
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        // Set outputs and inputs
        setInputs(flnInfoFxpPtr);
        // Inputs and outputs must be set before setParams, because getOverlap and
        // getNofElementsList read input 0's physical descriptor.
        setOutputs(flnInfoFxpPtr);

        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }


    /**
     * Set physical outputs to the FlnInfoFxp according to the fln logic ofmap
     * Here the logical tensor is received and transformed to physical tensor.
     *
     * @param flnInfoFxpPtr the fln physical information.
     */
    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName, transformOfmap(flnInfoLogicPtr.getOutput(outputName)));
    }


    /**
     * Set physical inputs to the FlnInfoFxp according to the fln logic ifmap
     * Here the logical tensor is received and transformed to physical tensor.
     *
     * @param flnInfoFxpPtr the fln physical information.
     */
    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        // Inputs are named inputName followed by their index, from 0 to nofInputs - 1. The list
        // builders count getInputMap().size() instead, so the two counts must agree.
        for (int i = 0; i < flnInfoLogicPtr.getParam(nofInputsName).getInt(); i++) {
            flnInfoFxpPtr.setInput(inputName + i, transformIfmap(flnInfoLogicPtr.getInput(inputName + i)));
        }
    }


    /**
     * Set the parameter map to the FlnInfoFxp according to the FlnInfoLogic parameters.
     * Some of the parameters are given as input (see class).
     * Here the parameters are manipulated and transformed to the physical fln parameters
     * The parameters values can be used in some hw created flns which are directly invoked from the xml.
     *
     * @param flnInfoFxpPtr the fln physical information.
     */
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // This copies every logical parameter, and the setParam calls after it then override
        // dimIdx and add the derived lists, so it must stay first.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());

        // transform the dim to phy
        TensorDescFlp descFlp0 = flnInfoLogicPtr.getInput(inputName + "0");
        int origDimIdx = flnInfoLogicPtr.getParam(dimIdxName).getInt();
        // The concat axis is mapped using input 0's layout only, and all inputs are taken to share
        // it.
        int newDimIdx = FlnInfoFxp.logicIdxToPhyIdx(descFlp0, origDimIdx);
        flnInfoFxpPtr.setParam(dimIdxName, newDimIdx);
        flnInfoFxpPtr.setParam(overlapListName, new Param(getOverlap(flnInfoFxpPtr)));
        flnInfoFxpPtr.setParam(nofElementsListName, new Param(getNofElementsList(flnInfoFxpPtr)));
        flnInfoFxpPtr.setParam(mantShiftListName, new Param(getMantShiftList()));
        flnInfoFxpPtr.setParam(unsigned2SignedListName, new Param(getUnsigned2SignedList()));

        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);
        int simdAxisLogic = outDesc.getSimdAxis();
        // The element count comes from the logical shape at the logical SIMD axis, while
        // simdOutIdx below is the physical axis index.
        int nofElementsInSimdAxis = outDesc.getShape().get(simdAxisLogic);
        int simdAxisPhy = FlnInfoFxp.getPhySimdIndex(outDesc);

        flnInfoFxpPtr.setParam("simdOutIdx", simdAxisPhy);
        flnInfoFxpPtr.setParam(outNofElementsInSimdName, nofElementsInSimdAxis);
    }


    /*****************************************************Tensors*****************************************/

    /**
     * Transform the fln logic ofmap tensor to a physical information.
     * Here the simd axis is considered.
     * First checked whether the output tensor is in parallel, if so then the simd axis will be the logical output simd.
     * So, if the output is transposed, a parallel transpose should exist.
     * If not, then Max simd will be applied and the simd axis will be the fastest axis according to the architecture.
     *
     * @return the EtensorDescriptor (description of the new fln physical output) of the logical ofmap.
     * @throws RuntimeException If output is not in parallel, then it uses the serial method which is not yet ready.
     */
    private EtensorDescriptor transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    /**
     * Transform the fln logic ifmap tensor to a physical information.
     * Here the simd axis is considered.
     * First checked whether the input tensor is in parallel, if so then the simd axis will be the logical input simd.
     * If not, then Max simd will be applied and the simd axis will be the fastest axis according to the architecture.
     *
     * @return the EtensorDescriptor (description of the new fln physical input) and Tensor (physical one) of the logical ifmap.
     * @throws RuntimeException If input is not in parallel, then it uses the serial method which is not yet ready.
     */
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    /************************** Params *******************************/
    private List<Integer> getNofElementsList(FlnInfoFxp flnInfoFxp) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(inputName + 0);

        List<Integer> nofElementsList = new ArrayList<>();

        int dimIdx = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, flnInfoLogicPtr.getParam(dimIdxName).getInt());

        // The loop starts at 1, so input 0 has no entry and the list holds n - 1 counts, one per
        // remaining input.
        for (int i = 1; i < flnInfoLogicPtr.getInputMap().size(); i++) {
            List<Integer> phyShape = flnInfoLogicPtr.getInput(inputName + i).getPhysicalShape();
            // Along the SIMD axis the physical size is already in elements. Otherwise it is
            // multiplied by input 0's SIMD width, for example a physical size of 3 with SIMD 32
            // gives 96.
            if (dimIdx == flnInfoFxp.getInput(inputName + 0).getMant().getSimdIdx()) {
                nofElementsList.add(phyShape.get(dimIdx));
            } else {
                nofElementsList.add(phyShape.get(dimIdx) * flnInfoFxp.getInput(inputName + 0).getMant().getSimd());
            }
        }
        return nofElementsList;
    }

    private List<Integer> getOverlap(FlnInfoFxp flnInfoFxp) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(inputName + 0);
        // This is the number of elements in 256 bits, for example 8-bit data gives 32. A bit width
        // of zero throws ArithmeticException.
        int simdSize = 256 / ifmapDesc.getNBits();
        List<Integer> overlapList = new ArrayList<>();

        // transform the dim to phy
        int concatDimIdx = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, flnInfoLogicPtr.getParam(dimIdxName).getInt());
        // if concat axis is simdAxis
        if (flnInfoFxp.getInput(inputName + 0).getMant().getSimdIdx() == concatDimIdx) {
            int totalSize = 0;
            // There is one entry per boundary between consecutive inputs, n - 1 in all. Each is
            // the padding reported for the running total of physical sizes along the axis, up to
            // and including input i.
            for (int i = 0; i < flnInfoLogicPtr.getInputMap().size() - 1; i++) {
                totalSize += flnInfoLogicPtr.getInput(inputName + i).getPhysicalShape().get(concatDimIdx);
                overlapList.add(Services.getPadRequired(totalSize, simdSize));
            }
        } else {
            // Off the SIMD axis all n - 1 entries are 0. An empty input map makes nCopies throw
            // IllegalArgumentException.
            overlapList.addAll(Collections.nCopies(flnInfoLogicPtr.getInputMap().size() - 1, 0));
        }
        return overlapList;
    }


    private List<Integer> getMantShiftList() {

        List<Integer> expShiftList = new ArrayList<>();
        for (int i = 0; i < flnInfoLogicPtr.getInputMap().size(); i++) {
            // The shift is the input exponent minus the output exponent, using only the first
            // exponents; for example 5 and 3 give 2.
            int mantShift = flnInfoLogicPtr.getInput(inputName + i).getExp()[0] - flnInfoLogicPtr.getOutput(outputName).getExp()[0];
            // An unsigned input feeding a signed output takes one less shift, so 2 becomes 1.
            if ((flnInfoLogicPtr.getInput(inputName + i).getUnsigned()) && (!flnInfoLogicPtr.getOutput(outputName).getUnsigned())) {
                mantShift -= 1;
            }
            expShiftList.add(mantShift);
        }
        return expShiftList;
    }

    private List<Integer> getUnsigned2SignedList() {

        List<Integer> unsigned2SignedList = new ArrayList<>();
        for (int i = 0; i < flnInfoLogicPtr.getInputMap().size(); i++) {
            // This uses the same condition as the extra shift in getMantShiftList. Both lists hold
            // one entry per input, in input index order, unlike the overlap and element lists,
            // which hold n - 1.
            int unsigned2Signed = (flnInfoLogicPtr.getInput(inputName + i).getUnsigned()) && (!flnInfoLogicPtr.getOutput(outputName).getUnsigned()) ? 1 : 0;
            unsigned2SignedList.add(unsigned2Signed);
        }
        return unsigned2SignedList;
    }

}; // end of class
