/*
 * Describes a single convolution tile as a shape box with coeff, bias and ifmap inputs and an
 * ofmap output, holding tile, conv and optional routine params and mirroring them and the
 * signedness flags into named params. calcOutputShape picks one of two layouts. When
 * matrixMulUnsignedConv is set, height and width are copied from ifmap and channels from bias.
 * Otherwise the sliding-window formula is applied to the tile size and widened when
 * DilatedConvConvert reports a dilation optimization. The copy constructor builds new params
 * objects from the source's rather than sharing them.
 */
package converter.stages.sb.blocks;

import evsaTec.advisors.common.Provider;

import converter.stages.fln.convqrq.DilatedConvConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;

import services.conv.ConvParams;
import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;
import services.graph.basic.NodeGraph;

/**
 * This class represents an execution block for conv tile operation with shape box
 * */
public class ConvTileSb extends ShapeBox {

    private TileParams tileParams;
    private ConvParams convParams;
    private boolean inputUnsigned = false;
    /**
     * Carried over by the copy constructor; empty until set.
     */
    private String tagForSameCopyRemoval = "";

    // available input ports
    public static String coeffPort = "coeff";
    public static String biasPort = "bias";
    public static String ifmapPort = "ifmap";
    // available output ports
    public static String ofmapPort = "ofmap";

    // available params
    public static String matrixMulUnsignedConv =  "matrixMulUnsignedConv";
    public static String numOfShifts = "numOfShifts";
    public static String ifmapExp = "ifmapExp";
    public static String inputUnsignedName = "inputUnsigned";
    public static String coeffUnsignedName = "coeffUnsigned";
    /**
     * The key is "coefExpVal", which differs from the "coeffExpVal" key used in ConvQReluQTileSb.
     */
    public static String coeffExpValName = "coefExpVal";
    private NodeGraph inGraph;
    private ConvRoutineParams convRoutineParams;
    private ConvTypeEnum convType;

    /**
     * Defaults leave matrixMulUnsignedConv false, so calcOutputShape takes the sliding-window
     * path; tile and conv params are still null here.
     */
    public ConvTileSb(String tag) {
        super(tag);
        // set in ports
        setInPort(coeffPort, new SbData());
        setInPort(biasPort, new SbData());
        setInPort(ifmapPort, new SbData());
        // set out ports
        setOutPort(ofmapPort, new SbData());
        // set params
        setParamData(numOfShifts, 0);
        setParamData(coeffUnsignedName, false);
        setParamData(inputUnsignedName, false);
        setParamData(matrixMulUnsignedConv, false);
    }

    public ConvTileSb(String tag, ConvParams convParams , TileParams tileParams) {
        this(tag);
        setOutPort(ofmapPort, new SbData());
        setConvParams(convParams);
        setTileParams(tileParams);
    }


    /**
     * Sets flags and routine params but no input tensors and no shape; calcOutputShape must run
     * later, once ports and kernel params exist.
     */
    public ConvTileSb(String tag, ConvParams convParams , TileParams tileParams, boolean matrixMulUnsignedConv,
                      boolean inputUnsigned, boolean coeffUnsigned, ConvRoutineParams convRoutineParams) {
        this(tag, convParams, tileParams);
        setConvRoutineParams(convRoutineParams);
        setInputUnsigned(inputUnsigned);
        setParamData(coeffUnsignedName, coeffUnsigned);
        setParamData(ConvTileSb.matrixMulUnsignedConv,matrixMulUnsignedConv);
    }

    /**
     * Kernel sizes are written before calcOutputShape, which reads them from the params.
     */
    public ConvTileSb(String tag, ConvParams convParams , TileParams tileParams, SbData coeff, SbData bias,
                      SbData ifmap, boolean inputUnsigned, int ifmapExp, boolean coeffUnsigned,
                      int coeffExpVal, ConvRoutineParams convRoutineParams, int kh, int kw){
        this(tag, convParams, tileParams);
        setInPort(coeffPort, coeff);
        setInPort(biasPort, bias);
        setInPort(ifmapPort, ifmap);
        setInputUnsigned(inputUnsigned);
        setParamData(ConvTileSb.ifmapExp, ifmapExp);
        setParamData(coeffUnsignedName, coeffUnsigned);
        setParamData(coeffExpValName, coeffExpVal);
        setParamData("kernelW", kw);
        setParamData("kernelH", kh);
        setConvRoutineParams(convRoutineParams);
        calcOutputShape();
    }

    public TileParams getTileParams() {
        return tileParams;
    }

    public void setTileParams(TileParams tileParams) {
        this.tileParams = tileParams;
        setParamData(this.tileParams.toParam());
    }

    public void setTagForSameCopyRemoval(String tag){
        this.tagForSameCopyRemoval = tag;
    }

    public String getTagForSameCopyRemoval(){
        return this.tagForSameCopyRemoval;
    }


    public ConvParams getConvParams() {
        return convParams;
    }

    public void setConvParams(ConvParams convParams) {
        this.convParams = convParams;
        setParamData(this.convParams.toParam());
    }

    public void setNumOfShiftsParam(int numOfShifts){
        setParamData(ConvTileSb.numOfShifts, numOfShifts);
    }

    public int getNumOfShiftsParam(){
        return getParamData(numOfShifts).getInt();
    }

    /**
     * Conv, tile and routine params are built as new instances from the source's objects instead
     * of sharing the references.
     */
    public ConvTileSb(ConvTileSb source) {
        super(source);
        inputUnsigned = source.getInputUnsigned();
        tagForSameCopyRemoval = source.tagForSameCopyRemoval;
        setConvRoutineParams(new ConvRoutineParams(source.getConvRoutineParams()));
        setConvParams(new ConvParams(source.getConvParams()));
        setTileParams(new TileParams(source.getTileParams()));
    }

    public ConvRoutineParams getConvRoutineParams() {
        return convRoutineParams;
    }

    public void setConvRoutineParams(ConvRoutineParams convRoutineParams) {
        this.convRoutineParams = convRoutineParams;
        // A null routine params object is stored without writing params.
        if(convRoutineParams != null) {
            setParamData(this.convRoutineParams.toParam());
        }
    }

    public boolean getInputUnsigned() {
        return inputUnsigned;
    }

    public void setInputUnsigned(boolean inputUnsigned) {
        this.inputUnsigned = inputUnsigned;
        setParamData(inputUnsignedName, inputUnsigned);
    }

    @Override
    public ConvTileSb copy() {
        return new ConvTileSb(this);
    }
    @Override
    public void calcOutputShape() {
        // Matrix-multiply form: e.g. ifmap dims 1 and 2 of 5 and 6 with bias dim 3 of 4 give a
        // mantissa shape (8, 5, 6, 4) and an exponent shape (8, 1, 1, 4).
        if(getParamData(matrixMulUnsignedConv).getBoolean()){
            final int ofmapSimd = 8;


            Shape ofmapMantShape = Shape.of(ofmapSimd ,((SbData) getPortData(ifmapPort)).getDimSizes(1),((SbData) getPortData(ifmapPort)).getDimSizes(2),
                    ((SbData) getPortData(biasPort)).getDimSizes(3));
            Shape ofmapExpShape = Shape.of(ofmapSimd, 1, 1,((SbData) getPortData(biasPort)).getDimSizes(3));

            SbData ofmap = new SbData(ofmapMantShape, ofmapExpShape);
            setOutPort(ofmapPort, ofmap);
        }
        else {
            int h = getTileParams().gethLength();
            int w = getTileParams().getwLength();
            int sH = getConvParams().getStrideH();
            int sW = getConvParams().getStrideW();
            int dW = getConvParams().getDilationW();
            int kH = getParamData("kernelH").getInt();
            int kW = getParamData("kernelW").getInt();
            double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(((SbData) getPortData(coeffPort)).getMant().getDimSizes());
            // Same output-channel derivation as ConvQReluQTileSb: dimension 4 of coeff times the
            // advisor factor, truncated.
            int och = (int)(((SbData)getPortData(coeffPort)).getDimSizes(4) * coeffOchFactor);
            final int ofmapSimd = 8;
            // h=10, kH=3, sH=1 gives floor(7/1)+1 = 8 rows.
            int ofmapH = (int) (Math.floor(((double) h + (0 - kH)) /sH) + 1);
            // w=10, kW=3, dW=2 gives a dilated kernel width of 4, so with sW=1 the width is 7.
            int ofmapW = (int) (Math.floor(((double) w + (0 - kW - (kW - 1) * (dW - 1))) /sW) + 1);

            // The tuple holds whether the dilation case applies and how many columns to add to the
            // width.
            Tuple2<Boolean, Integer> dilationOptimization = DilatedConvConvert.dilationOptimizationCase(kH, kW, dW);
            // The extra width is added only when the case applies and isConvGr2Path is false for
            // this tile's conv type and kernel height.
            if(!ConvCommonSb.isConvGr2Path(tileParams.getConvType(),kH) && dilationOptimization.first){
                ofmapW += dilationOptimization.second;
            }

            // Integer division floors the channel count, e.g. och=20 gives 2, whereas
            // ConvQReluQTileSb rounds up.
            Shape ofmapMantShape = Shape.of(ofmapSimd , ofmapH, ofmapW, och / ofmapSimd);
            Shape ofmapExpShape = Shape.of(ofmapSimd, 1, 1, och / ofmapSimd);

            SbData ofmap = new SbData(ofmapMantShape, ofmapExpShape);
            setOutPort(ofmapPort, ofmap);
        }
    }

}
