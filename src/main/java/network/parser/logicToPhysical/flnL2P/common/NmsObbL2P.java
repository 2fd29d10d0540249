/*
 * Converts the logical description of an oriented-box non-maximum-suppression layer into its
 * fixed-point physical form, a FlnInfoFxp of type NMSOBB. exec stores the logical info and two
 * memory helpers in fields and derives the shift swh from the first ml entry of the boxes input.
 * It then fills inputs, outputs, parameters and scratch, in that order. setInputs turns the boxes,
 * scores and angles descriptors into SIMD descriptors, each paired with a replicated exponent
 * tensor, then places 16-lane constant vectors and seven nonlinear lookup tables at fixed byte
 * offsets from the extra static address. The public set methods read the fields that exec fills,
 * so they work only once exec has started a conversion.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;

import services.lut.CosineLUT;
import services.lut.ExpMsbLsbLUT;
import services.lut.LogLUT;
import services.lut.OneDivXLUT;
import services.lut.SineLUT;
import services.lut.SqrtLUT;
import services.lut.nlLut;

import static dsp.common.enums.EtensorType.FLP_VIRTUAL;

/**
 * Each exec call overwrites the instance fields, so one instance holds the state of a single
 * conversion at a time.
 */
public class NmsObbL2P implements FlnLogic2Phy {

     // TODO: where and who produce this const 16 bit tensor?

    public static final String boxesName = "boxes";
    /**
     * Input keys: boxes, scores and angles are each read from the logical info and written to the
     * fixed-point info under the same name.
     */
    public static final String scoresName = "scores";
    public static final String anglesName = "angles";


    /**
     * Output keys: setOutputs reads each one from the logical info and writes the rebuilt
     * descriptor back under the same key. ofmapClasses is also the name given to
     * ExtraMemoryHandleL2P.
     */
    public static final String ofmapBoxName = "ofmapBoxes";
    public static final String ofmapScoreName = "ofmapScore";
    public static final String ofmapClassesName = "ofmapClasses";
    public static final String ofmapAnglesName = "ofmapAngles";
    public static final String ofmapNofScoresAboveThrName = "ofmapNofScoresAboveThr";

    /**
     * Constant keys: setInputs stores one 8-bit and fifteen 16-bit constant vectors under names
     * from this group, each taking 32 bytes.
     */
    public static final String const0Name = "const0";
    public static final String const016BitName = "const016Bit";
    public static final String const1_16BitName = "const1_16Bit";
    public static final String const025_16BitName = "const025_16Bit";
    public static final String const05_16BitName = "const05_16Bit";
    public static final String const100_16BitName = "const100_16Bit";
    public static final String const0833_16BitName = "const0833_16Bit";
    public static final String const1e7_16BitName = "const1e7_16Bit";
    public static final String const2_16BitName = "const2_16Bit";
    public static final String constminus2_16BitName = "constminus2_16Bit";
    public static final String const4_16BitName = "const4_16Bit";

    public static final String constminus23_16BitName = "constminus23_16Bit";
    public static final String constswh8_16BitName = "constswh8_16Bit";
    public static final String constswh4_16BitName = "constswh4_16Bit";
    public static final String const7_16BitName = "const7_16Bit";
    public static final String const0x4000_16BitName = "const0x4000_16Bit";
    public static final String constlog2_16BitName = "constlog2_16Bit";
    public static final String constsxy4_16BitName = "constsxy4_16Bit";
    public static final String constswh4_1_16BitName = "constswh4_1_16Bit";


    /**
     * Lookup-table keys: setInputs stores all seven in consecutive regions that follow the
     * constants.
     */
    public static final String lutSinName = "lutSin";
    public static final String lutCosName = "lutCos";
    public static final String lutSqrt1Name = "lutSqrt1";
    public static final String lutExpMsbName = "lutExpMsb";
    public static final String lutExpLsbName = "lutExpLsb";
    public static final String lutDiv1Name = "lutDiv1";
    public static final String lutLogName = "lutLog";


    /**
     * Parameter keys: setParams replaces iouThd and scoreThd with fixed-point integers and adds
     * mlBoxes and mlAngles.
     */
    public static final String maxTotalBoxesName = "maxTotalBoxes";
    public static final String iouThdName = "iouThd";
    public static final String scoreThdName = "scoreThd";

    public static final String mlBoxesName="mlBoxes";
    public static final String mlAnglesName="mlAngles";


    /**
     * Assigned at the start of exec and read by every set method; it stays null until exec runs.
     */
    private FlnInfoLogic flnInfoLogicPtr;
    /**
     * Rebuilt on each exec call from the same logical info; setScratch delegates to it entirely.
     */
    private ScratchHandleL2P scratchHandleL2P;
    /**
     * Built with ofmapClassesName and 1. setInputs calls its setMem before reading the extra
     * static address.
     */
    private ExtraMemoryHandleL2P extraMemoryHandleL2P;

    /**
     * Integer log2 of the boxes' first ml value, truncated toward zero, or 16 when the ml list is
     * empty. It feeds the swh8, swh4, sxy4 and swh4_1 constants.
     */
    private int swh;

    /**
     * The field assignments must come first because all four set methods read them. swh must also
     * be set before setInputs builds the constants that depend on it.
     */
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {

        flnInfoLogicPtr = flnLogicInfo;
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapClassesName, 1);

        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.NMSOBB, flnLogicInfo.getFlnId());

        // The cast assumes the boxes input is a TensorDescFlp; any other descriptor type throws
        // ClassCastException here.
        TensorDescFlp descFlpBoxes = (TensorDescFlp) flnInfoLogicPtr.getInput(boxesName);
        if (!descFlpBoxes.getMl().isEmpty()) {
            // Example: ml 16 gives log2 4.0 and swh 4, while ml 12 gives about 3.585, which the
            // int cast truncates to 3. An ml of 0 makes Math.log return negative infinity, and the
            // cast turns that into Integer.MIN_VALUE.
            double log2 = Math.log((double) descFlpBoxes.getMl().get(0)) / Math.log(2);
            swh = (int) log2;
        } else {
            // Used only when ml is empty. This is the shift value itself and is not passed through
            // log2.
            swh = 16;
        }

        // setInputs calls extraMemoryHandleL2P.setMem before it reads any constant address. The
        // other three calls only read fields and pass descriptors along.
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        setScratch(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }


    /// set output Descriptors
    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        // Each logical output is cast to TensorDescFlp and rebuilt as a physical descriptor by the
        // matching transform below.
        flnInfoFxpPtr.setOutput(ofmapBoxName, transformBoxesOut((TensorDescFlp) flnInfoLogicPtr.getOutput(ofmapBoxName)));
        flnInfoFxpPtr.setOutput(ofmapClassesName, transformClassesOut((TensorDescFlp) flnInfoLogicPtr.getOutput(ofmapClassesName)));
        // Scores are reshaped from [N] to [N, 1] with 32 lanes. The count of scores above the
        // threshold goes through the transformDescUseSerInfo path of FlnInfoFxp.
        flnInfoFxpPtr.setOutput(ofmapScoreName, transformScoresOut((TensorDescFlp) flnInfoLogicPtr.getOutput(ofmapScoreName)));
        flnInfoFxpPtr.setOutput(ofmapNofScoresAboveThrName, transformNofScoresAThr((TensorDescFlp) flnInfoLogicPtr.getOutput(ofmapNofScoresAboveThrName)));
        // The angles output goes through transformBoxesOut, so like the boxes it becomes a 16-bit,
        // 16-lane descriptor with its shape kept.
        flnInfoFxpPtr.setOutput(ofmapAnglesName, transformBoxesOut((TensorDescFlp) flnInfoLogicPtr.getOutput(ofmapAnglesName)));

    }


    /// set scratch descriptors
    public void setScratch(FlnInfoFxp flnInfoFxpPtr) {
        scratchHandleL2P.setScratch(flnInfoFxpPtr);

    }


    /// set input descriptors, all pointers
    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {

        // Pairs the SIMD descriptor with the input exponent replicated across its lanes.
        Tuple2<EtensorDescriptor, Tensor> tuple2;

        // boxes
        flnInfoFxpPtr.setInput(boxesName, transformBoxesIn((TensorDescFlp) flnInfoLogicPtr.getInput(boxesName)));

        // scores
        tuple2 = transformScoresIn((TensorDescFlp) flnInfoLogicPtr.getInput(scoresName));

        // Scores get a 32-lane descriptor and a 32-entry exponent vector, while boxes and angles
        // use 16 lanes.
        flnInfoFxpPtr.setInput(scoresName, tuple2);

        //angles
        flnInfoFxpPtr.setInput(anglesName, transformAnglesIn((TensorDescFlp) flnInfoLogicPtr.getInput(anglesName)));


        // Runs before every getExtraStaticAddr read below. Each constant and table address in this
        // method is an offset from that one value.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);

        // consts: 8 bit descriptors

        flnInfoFxpPtr.setConst(const0Name, getConst0(flnInfoFxpPtr.getExtraStaticAddr()));

        // consts: 16 bit descriptors
        flnInfoFxpPtr.setConst(const016BitName, get16BitConst0(flnInfoFxpPtr.getExtraStaticAddr()));
        // Each 16-bit constant is 16 lanes of 2 bytes, which is 32 bytes, so offsets step by 32
        // from const1 at +32 to swh4_1 at +448. The 8-bit zero (32 lanes of 1 byte) and the 16-bit
        // zero both start at offset 0.
        flnInfoFxpPtr.setConst(const1_16BitName, get16BitConst1(flnInfoFxpPtr.getExtraStaticAddr() + 32));
        flnInfoFxpPtr.setConst(const0833_16BitName, get16BitConst0833(flnInfoFxpPtr.getExtraStaticAddr() + 64));
        flnInfoFxpPtr.setConst(const1e7_16BitName, get16BitConst1e7(flnInfoFxpPtr.getExtraStaticAddr() + 96));
        flnInfoFxpPtr.setConst(const2_16BitName, get16BitConst2(flnInfoFxpPtr.getExtraStaticAddr() + 128));
        flnInfoFxpPtr.setConst(constminus2_16BitName, get16BitConstminus2(flnInfoFxpPtr.getExtraStaticAddr() + 160));
        flnInfoFxpPtr.setConst(const4_16BitName, get16BitConst4(flnInfoFxpPtr.getExtraStaticAddr() + 192));
        flnInfoFxpPtr.setConst(constminus23_16BitName, get16BitConstminus23(flnInfoFxpPtr.getExtraStaticAddr() + 224));
        // The four swh-dependent constants take the shift set in exec. With swh 4, swh8 is 32,
        // swh4 is 18, sxy4 is 40 and swh4_1 is 17.
        flnInfoFxpPtr.setConst(constswh8_16BitName, get16BitConst_swh8(flnInfoFxpPtr.getExtraStaticAddr() + 256, swh));
        flnInfoFxpPtr.setConst(constswh4_16BitName, get16BitConst_swh4(flnInfoFxpPtr.getExtraStaticAddr() + 288, swh));
        flnInfoFxpPtr.setConst(const7_16BitName, get16BitConst7(flnInfoFxpPtr.getExtraStaticAddr() + 320));
        flnInfoFxpPtr.setConst(const0x4000_16BitName, get16BitConst0x4000(flnInfoFxpPtr.getExtraStaticAddr() + 352));
        flnInfoFxpPtr.setConst(constlog2_16BitName, get16BitConstlog2(flnInfoFxpPtr.getExtraStaticAddr() + 384));  //2**13*ln(2)+0.5
        flnInfoFxpPtr.setConst(constsxy4_16BitName, get16BitConst_sxy4(flnInfoFxpPtr.getExtraStaticAddr() + 416, swh));
        flnInfoFxpPtr.setConst(constswh4_1_16BitName, get16BitConst_swh4_1(flnInfoFxpPtr.getExtraStaticAddr() + 448, swh));


        // Number of vectors per table, as reported by the services advisor; each table region
        // spans lutExpSize*32 bytes.
        int lutExpSize = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        // The fifteen 32-byte constant slots end at +480, so the tables start directly after them.
        int lutStartAddr = flnInfoFxpPtr.getExtraStaticAddr() + 480;

        nlLut lutsin = new SineLUT(4.0,false);
        nlLut lutcos = new CosineLUT(4.0,false);
        nlLut lutSqrt1 = new SqrtLUT(1.0);
        nlLut lutDiv1 = new OneDivXLUT(1.0,16.0);
        ExpMsbLsbLUT lutMsb = new ExpMsbLsbLUT();
        ExpMsbLsbLUT lutLsb = new ExpMsbLsbLUT();

        // Both ExpMsbLsbLUT objects are built with no arguments and configured by these calls
        // before createLut receives them.
        lutMsb.ExpMsbLUT(8.0, 1.0);
        lutLsb.ExpLsbLUT(8.0);

        nlLut lutlog = new LogLUT(4.0,4.0,false);

        // The tables take regions 0 to 6 in order: sin, cos, sqrt, reciprocal, exp MSB, exp LSB,
        // log. With lutExpSize 8, each region is 256 bytes, so cos starts at base+736, log at
        // base+2016, and the last region ends at base+2272.
        flnInfoFxpPtr.setConst(lutSinName, Provider.converterProvider.getServicesAdvisor().createLut(lutsin, lutStartAddr));
        flnInfoFxpPtr.setConst(lutCosName, Provider.converterProvider.getServicesAdvisor().createLut(lutcos, lutStartAddr + lutExpSize*32));
        flnInfoFxpPtr.setConst(lutSqrt1Name, Provider.converterProvider.getServicesAdvisor().createLut(lutSqrt1, lutStartAddr + 2*lutExpSize*32));
        flnInfoFxpPtr.setConst(lutDiv1Name, Provider.converterProvider.getServicesAdvisor().createLut(lutDiv1, lutStartAddr + 3*lutExpSize*32));
        flnInfoFxpPtr.setConst(lutExpMsbName, Provider.converterProvider.getServicesAdvisor().createLut(lutMsb, lutStartAddr + 4*lutExpSize*32));
        flnInfoFxpPtr.setConst(lutExpLsbName, Provider.converterProvider.getServicesAdvisor().createLut(lutLsb, lutStartAddr + 5*lutExpSize*32));
        flnInfoFxpPtr.setConst(lutLogName, Provider.converterProvider.getServicesAdvisor().createLut(lutlog, lutStartAddr + 6*lutExpSize*32));

    }


    /// set parameters
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // Installs the logical map first. The calls below then set fixed-point values under iouThd
        // and scoreThd and add the two ml entries.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // The IoU threshold becomes an integer scaled by 2^14 and the score threshold an 8-bit
        // value; transformIOUTHr and transformScoreTHr show the arithmetic.
        flnInfoFxpPtr.setParam(iouThdName, transformIOUTHr(flnInfoLogicPtr.getParam(iouThdName).getDouble()));
        flnInfoFxpPtr.setParam(scoreThdName, transformScoreTHr(flnInfoLogicPtr.getParam(scoreThdName).getDouble()));
        // The ml values are stored raw as doubles, while exec turns the boxes ml into a log2
        // shift. An empty ml list stores 16.0.
        TensorDescFlp descFlpBoxes = (TensorDescFlp) flnInfoLogicPtr.getInput(boxesName);

        if (!descFlpBoxes.getMl().isEmpty()) {
            double mlBoxes = (double) descFlpBoxes.getMl().get(0);
            flnInfoFxpPtr.setParam(mlBoxesName, mlBoxes);
        } else
        {flnInfoFxpPtr.setParam(mlBoxesName, 16.0);
        }

        // The angles ml is handled the same way, from its own input and independent of the boxes
        // value.
        TensorDescFlp descFlpAngles = (TensorDescFlp) flnInfoLogicPtr.getInput(anglesName);
        if (!descFlpAngles.getMl().isEmpty()) {

            double mlAngles = (double) descFlpAngles.getMl().get(0);
            flnInfoFxpPtr.setParam(mlAnglesName, mlAngles);
        } else
            {flnInfoFxpPtr.setParam(mlAnglesName, 16.0);
        }
    }


    ////// --- Util functions ---- ///////////////

    private int transformIOUTHr(double iouDbl) {
        // Scales to 14 fractional bits and rounds to the nearest integer. For example, 0.5 gives
        // 8192, and 0.45 gives 7372.8, which rounds to 7373.
        return (int) Math.round(iouDbl * Math.pow(2, 14));
    }

    /**
     * Scales to 8 fractional bits, floors, and caps at 255 so the result fits an unsigned byte.
     * For example, 0.3 gives 76.8, floored to 76, and 1.0 gives 256, capped to 255. There is no
     * lower clamp, so a negative threshold stays negative.
     */
    private int transformScoreTHr(double scoreThrDbl) {
        final int maxVal8U = 255;
        return Math.min(maxVal8U, (int) Math.floor(scoreThrDbl * Math.pow(2, 8)));
    }

    /**
     * Builds a 16-lane dynamic descriptor at offset 0 and pairs it with the input's exponent
     * broadcast to all 16 lanes. The exponent is stored at the bit width the descriptor chose for
     * its exponent part.
     */
    public static Tuple2<EtensorDescriptor, Tensor> transformBoxesIn(TensorDescFlp descFlp) throws RuntimeException {

        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlp, 0, 16, FLP_VIRTUAL, DataType.Dynamic);

        TensorDescriptor expDesc = etensorDescriptor.getExp();
        // A 1x1x1x1 tensor holds the input's single exponent; Tensor.rep tiles it to 16x1x1x1 so
        // each lane gets its own copy.
        Tensor expTensor = new Tensor(Shape.of(1, 1, 1, 1), descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(16, 1, 1, 1));

        return new Tuple2(etensorDescriptor, expTensorSimd);

    }

    /**
     * Follows the same steps as transformBoxesIn: a 16-lane descriptor with the exponent
     * replicated per lane.
     */
    public static Tuple2<EtensorDescriptor, Tensor> transformAnglesIn(TensorDescFlp descFlp) throws RuntimeException {
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlp, 0, 16, FLP_VIRTUAL, DataType.Dynamic);

        TensorDescriptor expDesc = etensorDescriptor.getExp();
        Tensor expTensor = new Tensor(Shape.of(1, 1, 1, 1), descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(16, 1, 1, 1));

        return new Tuple2(etensorDescriptor, expTensorSimd);

    }

    /**
     * Works like transformBoxesIn but with 32 lanes and a 32-entry exponent vector.
     */
    public static Tuple2<EtensorDescriptor, Tensor> transformScoresIn(TensorDescFlp descFlp) throws RuntimeException {

        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlp, 0, 32, FLP_VIRTUAL, DataType.Dynamic);

        TensorDescriptor expDesc = etensorDescriptor.getExp();
        Tensor expTensor = new Tensor(Shape.of(1, 1, 1, 1), descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(32, 1, 1, 1));
        // The returned descriptor is built again with the same arguments, after the exponent
        // tensor was taken from the first one.
        etensorDescriptor = Services.createDescriptor(descFlp, 0, 32, FLP_VIRTUAL, DataType.Dynamic);

        return new Tuple2(etensorDescriptor, expTensorSimd);

    }

    /**
     * Works on a copy of the descriptor with a fresh list for its shape, then forces 16 bits
     * before building a 16-lane descriptor.
     */
    public static EtensorDescriptor transformBoxesOut(TensorDescFlp descFlp) throws RuntimeException {

        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        List<Integer> newShape = new ArrayList<>(descFlpNew.getShape());
        descFlpNew.setShape(newShape);
        descFlpNew.setNBits(16);

        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew, 0, 16, FLP_VIRTUAL, DataType.Dynamic);

        return etensorDescriptor;

    }

    // The reported shape is [maxTotalResults]
    // The actual shape is [maxTotalResults, 1]
    public static EtensorDescriptor transformScoresOut(TensorDescFlp descFlp) throws RuntimeException {

        // For example, a reported shape [100] becomes [100, 1] with 32 lanes and an unchanged bit
        // width. An empty shape makes get(0) throw IndexOutOfBoundsException.
        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);

        int maxTotalResults = descFlpNew.getShape().get(0);
        descFlpNew.setShape(Arrays.asList(maxTotalResults, 1));

        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew, 0, 32, FLP_VIRTUAL, DataType.Dynamic);

        return etensorDescriptor;

    }

    /**
     * Keeps the copy's shape and bit width and only fixes the lane count at 16.
     */
    public static EtensorDescriptor transformClassesOut(TensorDescFlp descFlp) throws RuntimeException {

        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);

        int simd = 16;
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew, 0, simd, FLP_VIRTUAL, DataType.Dynamic);

        return etensorDescriptor;

    }

    /**
     * Performs the same steps as transformBoxesOut: a 16-bit, 16-lane copy with its shape kept.
     */
    public static EtensorDescriptor transformAnglesOut(TensorDescFlp descFlp) throws RuntimeException {

        TensorDescFlp descFlpNew = new TensorDescFlp(descFlp);
        List<Integer> newShape = new ArrayList<>(descFlpNew.getShape());
        descFlpNew.setShape(newShape);
        descFlpNew.setNBits(16);

        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpNew, 0, 16, FLP_VIRTUAL, DataType.Dynamic);

        return etensorDescriptor;

    }

    /**
     * Delegates to transformDescUseSerInfo and keeps only the first element of the returned pair,
     * cast to EtensorDescriptor.
     */
    public static EtensorDescriptor transformNofScoresAThr(TensorDescFlp descFlp) throws RuntimeException {
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }


    /**
     * Uses the same delegation as transformNofScoresAThr.
     */
    public static EtensorDescriptor transformIndicesOut(TensorDescFlp descFlp) throws RuntimeException {
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    // consts: 8 bit descriptors

    public static ConstInfo getConst0(int byteAddr) throws RuntimeException {

        // 32 lanes of 8-bit zeros, 32 bytes in all, described at byteAddr as FLP_VIRTUAL.
        Etensor const0 = Etensor.getConst(Shape.of(32, 1, 1), 0, 8, Shape.of(32, 1, 1), 0);
        EtensorDescriptor const0Desc = Services.createDescriptor(const0, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const0Desc, const0);
    }


    // consts: 16 bit descriptors

    public static ConstInfo get16BitConst0(int byteAddr) throws RuntimeException {

        // Each 16-bit constant below follows one pattern: a 16x1x1 Etensor repeating one value at
        // 16 bits with a trailing integer argument, wrapped in a ConstInfo with a descriptor at
        // byteAddr. Only the value, and in some cases the trailing argument, differs.
        Etensor const0 = Etensor.getConst(Shape.of(16, 1, 1), 0, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const0Desc = Services.createDescriptor(const0, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const0Desc, const0);
    }

    public static ConstInfo get16BitConst1(int byteAddr) throws RuntimeException {

        Etensor const1 = Etensor.getConst(Shape.of(16, 1, 1), 1, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const1Desc = Services.createDescriptor(const1, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const1Desc, const1);
    }

    public static ConstInfo get16BitConst025(int byteAddr) throws RuntimeException {

        // Unlike the integer constants, this one and the next three pass a nonzero trailing
        // argument to getConst.
        Etensor const025 = Etensor.getConst(Shape.of(16, 1, 1), 25, 16, Shape.of(16, 1, 1), -2);
        EtensorDescriptor const025Desc = Services.createDescriptor(const025, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const025Desc, const025);
    }

    public static ConstInfo get16BitConst05(int byteAddr) throws RuntimeException {

        Etensor const05 = Etensor.getConst(Shape.of(16, 1, 1), 5, 16, Shape.of(16, 1, 1), -1);
        EtensorDescriptor const05Desc = Services.createDescriptor(const05, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const05Desc, const05);
    }

    public static ConstInfo get16BitConst100(int byteAddr) throws RuntimeException {

        Etensor const100 = Etensor.getConst(Shape.of(16, 1, 1), 1, 16, Shape.of(16, 1, 1), 2);
        EtensorDescriptor const100Desc = Services.createDescriptor(const100, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const100Desc, const100);
    }

    public static ConstInfo get16BitConst0833(int byteAddr) throws RuntimeException {

        Etensor const0833 = Etensor.getConst(Shape.of(16, 1, 1), 21845, 16, Shape.of(16, 1, 1), -4);
        EtensorDescriptor const0833Desc = Services.createDescriptor(const0833, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const0833Desc, const0833);
    }

    public static ConstInfo get16BitConst1e7(int byteAddr) throws RuntimeException {

        Etensor const1e7 = Etensor.getConst(Shape.of(16, 1, 1), 27488, 16, Shape.of(16, 1, 1), -7);
        EtensorDescriptor const1e7Desc = Services.createDescriptor(const1e7, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const1e7Desc, const1e7);
    }

    public static ConstInfo get16BitConst2(int byteAddr) throws RuntimeException {

        Etensor const2 = Etensor.getConst(Shape.of(16, 1, 1), 2, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const2Desc = Services.createDescriptor(const2, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const2Desc, const2);
    }

    public static ConstInfo get16BitConstminus2(int byteAddr) throws RuntimeException {

        Etensor constminus2 = Etensor.getConst(Shape.of(16, 1, 1), 65534, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constminus2Desc = Services.createDescriptor(constminus2, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constminus2Desc, constminus2);
    }

    public static ConstInfo get16BitConst4(int byteAddr) throws RuntimeException {

        Etensor const4 = Etensor.getConst(Shape.of(16, 1, 1), 4, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const4Desc = Services.createDescriptor(const4, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const4Desc, const4);
    }

    public static ConstInfo get16BitConstminus23(int byteAddr) throws RuntimeException {

        Etensor constminus23 = Etensor.getConst(Shape.of(16, 1, 1), -23, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constminus23Desc = Services.createDescriptor(constminus23, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constminus23Desc, constminus23);
    }

    /**
     * The value is swh*8: swh 4 gives 32, and the empty-ml default of 16 gives 128.
     */
    public static ConstInfo get16BitConst_swh8(int byteAddr, int swh) throws RuntimeException {
        int setValue = swh*8;
        Etensor const_swh8 = Etensor.getConst(Shape.of(16, 1, 1), setValue, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constconst_swh8Desc = Services.createDescriptor(const_swh8, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constconst_swh8Desc, const_swh8);
    }

    /**
     * The value is swh*4+2: swh 4 gives 18, and swh 16 gives 66.
     */
    public static ConstInfo get16BitConst_swh4(int byteAddr, int swh) throws RuntimeException {
        int setValue = swh*4 + 2;
        Etensor const_swh4 = Etensor.getConst(Shape.of(16, 1, 1), setValue, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constconst_swh4Desc = Services.createDescriptor(const_swh4, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constconst_swh4Desc, const_swh4);
    }

    /**
     * The value is swh*4+1, one below the swh4 constant: swh 4 gives 17, and swh 16 gives 65.
     */
    public static ConstInfo get16BitConst_swh4_1(int byteAddr, int swh) throws RuntimeException {
        int setValue = swh*4 + 1;
        Etensor const_swh4_1 = Etensor.getConst(Shape.of(16, 1, 1), setValue, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constconst_swh4_1Desc = Services.createDescriptor(const_swh4_1, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constconst_swh4_1Desc, const_swh4_1);

    }

    public static ConstInfo get16BitConst7(int byteAddr) throws RuntimeException {

        Etensor const7 = Etensor.getConst(Shape.of(16, 1, 1), 7, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const7Desc = Services.createDescriptor(const7, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const7Desc, const7);
    }

    public static ConstInfo get16BitConst0x4000(int byteAddr) throws RuntimeException {

        // The value is 16384, stored with a trailing argument of 0 like the other integer
        // constants.
        Etensor const0x4000 = Etensor.getConst(Shape.of(16, 1, 1), 16384, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor const0x4000Desc = Services.createDescriptor(const0x4000, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(const0x4000Desc, const0x4000);
    }

    public static ConstInfo get16BitConstlog2(int byteAddr) throws RuntimeException {

        Etensor constlog2 = Etensor.getConst(Shape.of(16, 1, 1), 5678, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constlog2Desc = Services.createDescriptor(constlog2, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constlog2Desc, constlog2);
    }

    /**
     * 4*swh twice plus 8 equals 8*swh+8, which is 8 above the swh8 constant: swh 4 gives 40, and
     * swh 16 gives 136.
     */
    public static ConstInfo get16BitConst_sxy4(int byteAddr, int swh) throws RuntimeException {
        int setValue = 4*swh + 4*swh + 8;
        Etensor const_sxy4 = Etensor.getConst(Shape.of(16, 1, 1), setValue, 16, Shape.of(16, 1, 1), 0);
        EtensorDescriptor constconst_sxy4Desc = Services.createDescriptor(const_sxy4, byteAddr, FLP_VIRTUAL, 0);

        return new ConstInfo(constconst_sxy4Desc, const_sxy4);


    }

}
