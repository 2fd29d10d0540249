/*
 * Describes a two-input, one-output elementwise box whose inputs broadcast against each other. Its
 * settings live in the inherited parameter map under the string keys below. Constructors store
 * those settings through setParams and then derive the output port shape from the two input ports.
 * toTdBox later reads each setting back by the same key to build a BinaryOpTdb, attaching a LUT
 * descriptor when one is set. Because setParams writes maxExp as 0, any constructor that takes
 * maxExp must write it after setParams has run.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.Arrays;

/**
 * @brief an Elementwsie operator between two broadcast inputs
 */

public class BinaryOpSb extends SizeConstrainShapeBox {

    /**
     * These are keys into the parameter map. Constructors store values under them and toTdBox
     * reads values by them, so both sides find the same entry only by going through these
     * constants.
     */
    public static String input0Shift = "input0Shift";
    public static String input1Shift = "input1Shift";
    public static String lutPort = "lut_div";
    public static String outputShift = "outputShift";
    public static String outputUnsigned = "outputUnsigned";
    public static String binaryOpTypName = "binaryOpType";
    public static String vectorExponentIndicator = "vectorExponentIndicator";
    public static String numOfBitsOutName = "numOfBitsOut";
    public static String simdIndexName = "simdIndex";
    public static String simdBroadcastIndicator = "simdBroadcastIndicator";
    public static String simdBroadcastInputUnsigned = "simdBroadcastInputUnsigned";
    public static final String in0QinfoLog2MlName = "in0QinfoLog2Ml";
    public static final String in1QinfoLog2MlName = "in1QinfoLog2Ml";
    public static final String outQinfoLog2MlName = "ofmapQinfoLog2Ml";
    public static final String reluThHighName = "reluThHigh";
    public static final String maxExpName = "maxExp";


    /**
     * Builds a box with no input data yet, so no output shape is computed. Only input1Shift,
     * outputShift and outputUnsigned get defaults here.
     */
    public BinaryOpSb(String tag){
        super(tag, 2, 1, MultiInputsType.BROADCAST, false);
        this.setParamData(input1Shift, 0);
        this.setParamData(outputShift, 0);
        this.setParamData(outputUnsigned, false);
    }

    /**
     * The inputs are passed as an ordered list, so in0 becomes port 0 and in1 becomes port 1,
     * which is the order calcOutputShape and toTdBox read them in. The shape is computed last
     * because it needs both inputs already attached.
     */
    public BinaryOpSb(String tag, String binaryOpType,int input0Shift, int input1Shift, int outputShift, int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml,boolean outputUnsigned, SbData in0,SbData in1, int vectorExponentIndicator, int simdBroadcastInput, boolean simdBroadcastInputUnsigned, double reluThHigh){
        super(tag,2, 1, Arrays.asList(in0, in1), MultiInputsType.BROADCAST, false);
        this.setParams(binaryOpType, input0Shift, input1Shift, outputShift, in0QinfoLog2Ml, in1QinfoLog2Ml, outQinfoLog2Ml, outputUnsigned, vectorExponentIndicator, simdBroadcastInput, simdBroadcastInputUnsigned, reluThHigh);
        calcOutputShape();
    }

    public BinaryOpSb(String tag, String binaryOpType,int input0Shift, int input1Shift, int outputShift, int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml,boolean outputUnsigned, SbData in0,SbData in1, int vectorExponentIndicator, int simdBroadcastInput, boolean simdBroadcastInputUnsigned, double reluThHigh, int maxExp){
        // Delegation runs setParams, which stores maxExp as 0. The given maxExp is therefore
        // written afterwards to replace it, and the output shape is computed again.
        this(tag, binaryOpType,input0Shift, input1Shift, outputShift, in0QinfoLog2Ml, in1QinfoLog2Ml, outQinfoLog2Ml,outputUnsigned, in0,in1, vectorExponentIndicator, simdBroadcastInput, simdBroadcastInputUnsigned, reluThHigh);
        this.setParamData(maxExpName, new Param(maxExp));
        calcOutputShape();
    }

    /**
     * Writes every setting shared by the constructors. The simdBroadcastInput argument of the
     * constructors arrives here as simdBroadcastIndicator and is stored under that key. maxExp is
     * always reset to 0 here, so an explicit value is left to the caller.
     */
    protected void setParams(String binaryOpType,int input0Shift, int input1Shift, int outputShift, int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml,boolean outputUnsigned, int vectorExponentIndicator, int simdBroadcastIndicator, boolean simdBroadcastInputUnsigned, double reluThHigh){
        this.setParamData(binaryOpTypName, new Param(binaryOpType));
        this.setParamData(BinaryOpSb.input0Shift, input0Shift);
        this.setParamData(BinaryOpSb.input1Shift, input1Shift);
        this.setParamData(BinaryOpSb.outputShift, outputShift);
        this.setParamData(in0QinfoLog2MlName, in0QinfoLog2Ml);
        this.setParamData(in1QinfoLog2MlName, in1QinfoLog2Ml);
        this.setParamData(outQinfoLog2MlName, outQinfoLog2Ml);
        this.setParamData(BinaryOpSb.outputUnsigned, outputUnsigned);
        this.setParamData(BinaryOpSb.vectorExponentIndicator, vectorExponentIndicator);
        this.setParamData(BinaryOpSb.simdBroadcastIndicator, simdBroadcastIndicator);
        this.setParamData(BinaryOpSb.simdBroadcastInputUnsigned, simdBroadcastInputUnsigned);
        this.setParamData(reluThHighName, new Param(reluThHigh));
        this.setParamData(maxExpName, new Param(0));
    }

    public BinaryOpSb(String tag, String binaryOpType,int input0Shift, int input1Shift, int outputShift, int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml,boolean outputUnsigned, SbData in0,SbData in1, int vectorExponentIndicator, int simdBroadcastInput, boolean simdBroadcastInputUnsigned, int numOfBitsOut, int simdIndex){
        super(tag,2, 1, Arrays.asList(in0, in1), MultiInputsType.BROADCAST, false);
        // This variant takes no reluThHigh argument, so 0.0 is stored for it.
        this.setParams(binaryOpType, input0Shift, input1Shift, outputShift, in0QinfoLog2Ml, in1QinfoLog2Ml, outQinfoLog2Ml, outputUnsigned, vectorExponentIndicator, simdBroadcastInput, simdBroadcastInputUnsigned, 0.0);
        this.setParamData(numOfBitsOutName, numOfBitsOut);
        this.setParamData(simdIndexName, simdIndex);
        calcOutputShape();
    }

    public BinaryOpSb(String tag, String binaryOpType,int input0Shift, int input1Shift, int outputShift, int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml,boolean outputUnsigned, SbData in0,SbData in1, int vectorExponentIndicator, int simdBroadcastInput, boolean simdBroadcastInputUnsigned, int numOfBitsOut, int simdIndex, int maxExp){
        // As in the other maxExp overload, maxExp is set after delegation so that the 0 written by
        // setParams does not remain.
        this(tag, binaryOpType,input0Shift, input1Shift, outputShift, in0QinfoLog2Ml, in1QinfoLog2Ml, outQinfoLog2Ml,outputUnsigned, in0, in1, vectorExponentIndicator, simdBroadcastInput, simdBroadcastInputUnsigned, numOfBitsOut, simdIndex);
        this.setParamData(maxExpName, new Param(maxExp));
    }

    /**
     * The LUT port is optional; toTdBox adds its descriptor only when this port holds data.
     */
    public void setLut(SbData lut){
        setInPort(lutPort, lut);
    }

    public BinaryOpSb(BinaryOpSb other){
        super(other);
    }

    @Override
    public BinaryOpSb copy() {
        return new BinaryOpSb(this);
    }

    /**
     * Derives the single output's mantissa and exponent shapes from input ports 0 and 1, and
     * always types the output FLP_VIRTUAL.
     */
    @Override
    public void calcOutputShape() {
        SbData inSbData0 = this.getInPortData(0);
        SbData inSbData1 = this.getInPortData(1);

        // The starting point is the common broadcast shape of the two mantissa shapes.
        Shape mantOutShape = Shape.CalcCommonOutShape(inSbData0.getMant(), inSbData1.getMant());
        // When the first dimension sizes of the inputs differ, the broadcast result is discarded
        // and input 1's mantissa shape is copied. For example, first dimensions of 8 and 16 give
        // an output mantissa identical to input 1's.
        boolean sameNumOfBits = inSbData0.getDimSizes(0) == inSbData1.getDimSizes(0);
        if(!sameNumOfBits){
            // first dimensions differ: the output takes the mantissa shape of input 1
            mantOutShape = new Shape(inSbData1.getMant());
        }

        // The exponent shape comes from input 1 when that input is FLP_VIRTUAL, and otherwise from
        // input 0.
        Shape expOutShape = (inSbData1.getType() == EtensorType.FLP_VIRTUAL) ?
                            inSbData1.getExp() : inSbData0.getExp();

        // setOutPort replaces the output port's data, so each recomputation overwrites the
        // previous shape.
        this.setOutPort(this.getOutPortName(), new SbData(mantOutShape, expOutShape, EtensorType.FLP_VIRTUAL));
    }

    /**
     * Arguments are read in the positional order the BinaryOpTdb constructor expects. Each getter
     * (getString, getInt, getBoolean, getDouble) must match the kind of value stored under that
     * key.
     */
    @Override
    public BinaryOpTdb toTdBox() {
        BinaryOpTdb binaryOpTdb = new BinaryOpTdb(getTag(),
                                                  this.getParamData(binaryOpTypName).getString(),
                                                  this.getParamData(input0Shift).getInt(),
                                                  this.getParamData(input1Shift).getInt(),
                                                  this.getParamData(outputShift).getInt(),
                                                  this.getParamData(in0QinfoLog2MlName).getInt(),
                                                  this.getParamData(in1QinfoLog2MlName).getInt(),
                                                  this.getParamData(outQinfoLog2MlName).getInt(),
                                                  this.getParamData(outputUnsigned).getBoolean(),
                                                  this.getParamData(vectorExponentIndicator).getInt(),
                                                  this.getParamData(simdBroadcastIndicator).getInt(),
                                                  this.getParamData(reluThHighName).getDouble(),
                                                  this.getParamData(maxExpName).getInt(),
                                                  this.getMemConstraintsIdx(),
                                                  new EtensorDescriptor(this.getInPortData(0)),
                                                  new EtensorDescriptor(this.getInPortData(1)),
                                                  new EtensorDescriptor(this.getOutPortData())
                                                  );

        // The LUT descriptor is attached only when setLut has put data on the LUT port.
        if (this.getPortData(lutPort) != null){
            binaryOpTdb.setLut(new EtensorDescriptor((SbData) this.getPortData(lutPort)));
        }
        // Constraints are applied after the optional LUT descriptor is attached, so they run on
        // the finished box.
        binaryOpTdb.applyConstraints();

        return binaryOpTdb;
    }
}
