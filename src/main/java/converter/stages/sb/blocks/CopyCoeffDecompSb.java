/*
 * Prepares coefficient data for a convolution, with optional decompression. The lookup table and
 * the convolution input-channel count are stored as parameters, while the two flags live only in
 * fields. calcOutputShape rewrites the input-channel dimension of the input shape, and with
 * decompression on it also sets the leading mantissa and exponent sizes to 32. toTdBox passes on
 * only the port descriptors and the lookup table.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.CopyCoeffDecompTdb;

import java.util.ArrayList;
import java.util.List;

public class CopyCoeffDecompSb extends ShapeBox{
    /* ports */
    public static String inPort = "input";
    public static String outPort = "output";

    /* parameters */
    public static String decompressionLutParam = "decompressionLut";
    public static String convIchParam = "convIch";

    /* class variables */
    private boolean decompressionEn;
    private boolean bigKernelConvRequired;


    /**
     * Only the tag reaches the base class; no port, parameter or flag is set, so calcOutputShape
     * cannot run until an input port and convIch exist.
     */
    public CopyCoeffDecompSb(String tag) {
        super(tag);
    }

    public CopyCoeffDecompSb(String tag, SbData input, List<Integer> decompressionLut, int convIch,
                             boolean decompressionEn, boolean bigKernelConvRequired) {
        super(tag);
        this.setInPort(inPort,input);
        this.setParamData(decompressionLutParam, decompressionLut);
        this.setParamData(convIchParam, convIch);
        this.decompressionEn = decompressionEn;
        this.bigKernelConvRequired = bigKernelConvRequired;
        calcOutputShape();
    }

    /**
     * The flags are plain fields of this class, so the copy sets them explicitly after the base
     * copy.
     */
    public CopyCoeffDecompSb(CopyCoeffDecompSb a) {
        super(a);
        this.decompressionEn = a.decompressionEn;
        this.bigKernelConvRequired = a.bigKernelConvRequired;
    }

    public boolean isBigKernelConvRequired() {
        return bigKernelConvRequired;
    }



    public List<Integer> getDecompressionLut(){
        return this.getParamData(decompressionLutParam).getIntList();
    }

    public int getConvIch(){
        return this.getParamData(convIchParam).getInt();
    }

    public boolean isDecompressionEn() {
        return decompressionEn;
    }

    @Override
    public CopyCoeffDecompSb copy() {
        return new CopyCoeffDecompSb(this);
    }

    @Override
    public void calcOutputShape() {
        List<Integer> inputMantDims = ((SbData)getPortData(inPort)).getMant().getDimSizes();
        List<Integer> inputExpDims = new ArrayList<>(((SbData)getPortData(inPort)).getExp().getDimSizes());
        List<Integer> outputExpDims = new ArrayList<>(inputExpDims);
        List<Integer> outputMantDims = new ArrayList<>(inputMantDims);
        int ichGrpIdx;

        // A four-dimensional mantissa keeps the input-channel dimension at index 2, and any other
        // rank at index 3.
        if (inputMantDims.size() == 4) {
            ichGrpIdx = 2;
        } else {
            ichGrpIdx = 3;
        }

        // The channel count is rescaled from the input's leading size to 32 with integer division,
        // then rounded up to a multiple of convIch. Example: leading size 16, channel size 48 and
        // convIch 16 give 48*16/32 = 24, then ceil(24/16) = 2, so 32 channels.
        if (decompressionEn){
            // SIMD
            int ichDimOfCopyOut = inputMantDims.get(ichGrpIdx) * inputMantDims.get(0) / 32;

            int outputChRequired = (int)
                Math.ceil(Calc.trustedDiv((double) ichDimOfCopyOut, getConvIch())) * getParamData(convIchParam).getInt();

            outputMantDims.set(ichGrpIdx, outputChRequired);
            // SIMD
            outputMantDims.set(0, 32);
            outputExpDims.set(0, 32);
        } else {
            // Without decompression, the channel dimension becomes convIch and the leading sizes
            // stay as in the input.
            outputMantDims.set(ichGrpIdx, getParamData(convIchParam).getInt());
        }

        // The output type is FLP_VIRTUAL whatever the input type is.
        this.setOutPortData(outPort, new SbData(
           new Shape(outputMantDims), new Shape(outputExpDims), EtensorType.FLP_VIRTUAL));
    }

    /**
     * convIch and both flags are not passed on; they affect only the output port, through
     * calcOutputShape.
     */
    @Override
    public CopyCoeffDecompTdb toTdBox() {
        CopyCoeffDecompTdb tdBox = new CopyCoeffDecompTdb(getTag(),
            new EtensorDescriptor((SbData) getPortData(inPort)),
            new EtensorDescriptor((SbData) getPortData(outPort)),
            getParamData(decompressionLutParam).getIntList());
        return tdBox;
    }
}
