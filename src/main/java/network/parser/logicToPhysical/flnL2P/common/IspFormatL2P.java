/*
 * Converts a logical ISP format node into its physical form, choosing the input and output layout
 * by the ispMode parameter. exec2 keeps the logic info in a field and calls setParams, which
 * copies ispMode and sets up scratch when the logic outputs include one. Only then does it call
 * setInputAndOutput, which reads ispMode back from the physical info, so that order is required.
 * The RAW12 and RAW10 modes repack the constant input into 2-bit elements laid out for SIMD. The
 * RAW12R mode keeps the input close to its logic form and describes the output as 2-bit elements
 * instead.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.IspNames;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.IspMode;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.general.StaticData;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

public class IspFormatL2P implements FlnLogic2Phy {
    protected FlnInfoLogic flnInfoLogicPtr;
    /**
     * Created only when the logic outputs contain a "scratch" entry; otherwise it stays null.
     */
    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        setParams(flnInfoFxpPtr);
        setInputAndOutput(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setParam("ispMode", flnInfoLogicPtr.getParam("ispMode"));

        if (flnInfoLogicPtr.getOutputMap().get("scratch") != null) {
            scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
            scratchHandleL2P.setScratch(flnInfoFxpPtr);
        }
    }

    public void setInputAndOutput(DFlnInfoFxp flnInfoFxpPtr) {
        DConstInfo ifmap = new DConstInfo();
        DTensorDesc ofmap = new DTensorDesc();
        String mode = flnInfoFxpPtr.getParam("ispMode").getString();
        switch (mode) {
            case "IRGBproprietaryRAW12" -> {
                ifmap = this.setInputIRGBproprietaryRAW12Mode();
                ofmap = this.transformOfmap();
                //mode expect const inputs - need to handle needed padding in const
            }
            case "IRGBproprietaryRAW12R" -> {
                ifmap = this.transformIfmap();
                ofmap = this.setOutputIRGBproprietaryRAW12ModeR(flnInfoFxpPtr);
            }
            // RAW10 shares the RAW12 input path; the bit width that differs is taken inside it
            // from IspMode.getInNumOfBits.
            case "IRGBproprietaryRAW10" -> {
                ifmap = this.setInputIRGBproprietaryRAW12Mode();
                ofmap = this.transformOfmap();
            }
            // An unknown mode fails with an AssertionError when assertions are on and with a
            // RuntimeException otherwise, so no node is built without a layout.
            default -> {
                assert false : "no isp mode for " + mode;
                throw new RuntimeException(); //in order for the compiler to relax
            }
        }

        flnInfoFxpPtr.setConst(IspNames.INSTANCE.getInputName(), ifmap);
        flnInfoFxpPtr.setOutput(IspNames.INSTANCE.getOutputName(), ofmap);
    }

    private DConstInfo transformIfmap() throws RuntimeException {
        TensorFlp input = flnInfoLogicPtr.getConst(IspNames.INSTANCE.getInputName());
        List<DConstInfo> constInfo = DFlnInfoFxp.transformTensorFlpToConstInfo(input, false);

        // Swaps axes 1 and 2 of the four-dimensional const tensor. The descriptor then takes the
        // last three permuted dimensions as its shape, dropping the first, with SIMD axis entry 1
        // pointing at axis 0 and memory increments recomputed from the new shape's dimension
        // distances.
        Etensor permute = Etensor.permute(constInfo.get(0).getEtensor(), List.of(0, 2, 1, 3));

        constInfo.get(0).getDescriptor().getLogicInfo().getSimdAxis(1).axis = 0;
        constInfo.get(0).getDescriptor().setShape(new ArrayList<>(permute.getMant().getDimSizes().subList(1, 4)));
        constInfo.get(0).getDescriptor().getMemInfo().setMemInc(new Shape(constInfo.get(0).getDescriptor().getShape()).getDimDistances());

        return new DConstInfo(constInfo.get(0).getDescriptor(), permute);
    }

    private DTensorDesc transformOfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(IspNames.INSTANCE.getOutputName());

        return DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    /**
     * Builds the constant input for the RAW12 and RAW10 modes. The raw pixels are padded along
     * dimension 1 to a multiple of 8, split into groups of 8, permuted, and repacked by StaticData
     * into 2-bit elements. They are then given a one-entry exponent and padded along axis 0 for
     * SIMD.
     */
    public DConstInfo setInputIRGBproprietaryRAW12Mode() {

        TensorFlp input = flnInfoLogicPtr.getConst(IspNames.INSTANCE.getInputName());
        TensorDescFlp origDesc = input.getDesc();

        // concat 8 2 bit elements into one 16 bit
        int numOfPixels = 8;
        Etensor etensorOrig = Services.tensorFlpToEtensor(input); //this is from Const

        // handle padding to divide by 8
        int padForWRequired = Services.getPadRequired(etensorOrig.getMant().getDimSize(1), numOfPixels);
        // Padding comes before splitDim so that dimension 1 divides by 8 exactly when it is split.
        Etensor etensorPad = Etensor.padding(etensorOrig, 1, 0, padForWRequired, 0, 0, false);

        // update the shape to adjust the 12 bit in order to fit into 8*2=16 bits -
        //  split inputs' w axis into 8 elemnts eache contains 2 bits
        Etensor etensorSplitW = Etensor.splitDim(etensorPad, 1, numOfPixels);

        // change initial order to n,w,p,h to match logic output for regular RAW12
        Etensor etensorPermute = Etensor.permute(etensorSplitW, List.of(1, 3, 2, 0));

        // in order to change input to 8 elements of 2 bit elements
        int[] data = StaticData.IspFormatTo2bits(etensorPermute.getMant().getData(), IspMode.getInNumOfBits(flnInfoLogicPtr.getParam("ispMode").getString()));

        // get data out as 2 bits for input desc
        List<Integer> inputShape = input.getDesc().getShape();
        // Gives [dim1*dim2*(nBits/2), dim0] 2-bit elements, using the input shape with dim1 padded
        // to a multiple of 8. For example, [4,10,3] at 12 bits gives [16*3*6, 4] = [288, 4].
        List<Integer> inputReshape = List.of((inputShape.get(1) + padForWRequired) * inputShape.get(2) * (input.getNBits() / 2), inputShape.get(0));

        // The new descriptor has 2-bit elements and keeps the original ml values, addresses,
        // sizes, tensor ids and const flag, while its axis order and offsets come from
        // Calc.getSequencedList and zero lists sized to the new rank.
        TensorDescFlp newDesc2bits = new TensorDescFlp(inputReshape,
                input.getMl(),
                2,
                origDesc.getDnnConvTensorId(),
                origDesc.getMlAxis(),
                origDesc.getDynamicAddr(),
                origDesc.getDynamicSize(),
                origDesc.getStaticAddr(),
                origDesc.getStaticSize(),
                origDesc.getTensorId(),
                false,new ArrayList(),
                origDesc.getConstFlag(),
                Calc.getSequencedList(inputReshape.size()),
                0,
                Calc.getConstList(inputReshape.size(), 0),
                Calc.getConstList(inputReshape.size(), 0));

        Tensor mantTensor2bits = new Tensor(new Shape(newDesc2bits.getShape()), data, 2);

        // exp tensor of 8 bits
        Shape expShape = Shape.getConst(mantTensor2bits.getNofDim(), 1);
        // A single 8-bit exponent, shaped as all ones with the mantissa's rank, holds log2 of the
        // first ml value; for example, ml 16.0 gives 4.
        int[] expData = new int[]{(int) Calc.log2((Double) input.getMl().get(0))};
        int expNofBits = 8;
        Tensor expTensor2Bits = new Tensor(expShape, expData, expNofBits);

        Etensor etensor2bits = new Etensor(mantTensor2bits, expTensor2Bits);

        // simd axis = 0
        int simdAxis = 0;
        // With the 2-bit mantissa built above, simdSize is 256 / 2 = 128 elements, and axis 0 is
        // padded toward a multiple of that.
        int simdSize = 256 / etensor2bits.getMant().getNofBits();
        int padForSimdRequired = Services.getPadRequired(etensor2bits.getMant().getDimSize(simdAxis), simdSize);
        boolean padExponentInSimdAxis = false;
        // The exponent is padded along the SIMD axis only in per-channel mode, meaning more than
        // one ml value, and only when the ml axis is at or before the SIMD axis.
        if (newDesc2bits.getMl().size()>1) { //in per-channel mode
            if (newDesc2bits.getMlAxis() <= newDesc2bits.getSimdAxis()) //ml axis==simd axis or h axis
                padExponentInSimdAxis = true;
        }

        Etensor etensor2 = Etensor.padding(etensor2bits, simdAxis, 0, padForSimdRequired, 0, 0, padExponentInSimdAxis);

        Etensor coeffEtensorSimd = Services.scalar2Simd(etensor2, simdAxis);


        DTensorDesc dTensorDesc = DFlnInfoFxp.transformDescUseSerInfo(newDesc2bits);
        DConstInfo constInfo = new DConstInfo(dTensorDesc, coeffEtensorSimd);

        return constInfo;
    }

    /**
     * Used by RAW12R: it records the input as a const on the physical info and describes the
     * output as a 2-bit tensor of shape [dim1 * dim2 * 6, dim0]. The factor 6 = 12 / 2 splits each
     * 12-bit value into 2-bit parts. For input [4, 10, 3] that gives [180, 4], with no padding
     * applied here.
     */
    public DTensorDesc setOutputIRGBproprietaryRAW12ModeR(DFlnInfoFxp flnInfoFxpPtr) {

        TensorFlp input = flnInfoLogicPtr.getConst(IspNames.INSTANCE.getInputName());
        TensorDescFlp output = (TensorDescFlp) flnInfoLogicPtr.getOutputMap().get("output");

        List<DConstInfo> constInfo = DFlnInfoFxp.transformTensorFlpToConstInfo(input, false);
        flnInfoFxpPtr.setConst(IspNames.INSTANCE.getInputName(), constInfo.get(0));

        List<Integer> inShape = input.getShape();

        int outNumOfBitsPhy = 12;
        int outNumOfBitsLog = 2;
        int H = inShape.get(0);
        int numOf2BitElements = inShape.get(1) * inShape.get(2) * (outNumOfBitsPhy / outNumOfBitsLog);
        List<Integer> outShape = List.of(numOf2BitElements, H);

        TensorDescFlp descFlp2bit = new TensorDescFlp(outShape, output.getMl(),
                outNumOfBitsLog, output.getDnnConvTensorId(),
                output.getMlAxis(), output.getDynamicAddr(),
                output.getDynamicSize(), output.getStaticAddr(),
                output.getStaticSize(), false);

        DTensorDesc outputDesc = DFlnInfoFxp.transformDescUseSerInfo(descFlp2bit, 2);

        return outputDesc;
    }

}
