/*
 * Shape block for depthwise convolution, taking coefficient, bias and input-map inputs and
 * producing one output map. Strides and four zero-padding amounts are held in fields and mirrored
 * into the parameter store under fixed keys. Constructors that receive port data compute the
 * output shape at once, and those that also take strides or padding compute it again afterwards.
 * toTdBox wraps each port's SbData in a descriptor and passes on only the strides.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ConvDwTdb;

import services.math.general.Layouts;

public class ConvDwSb extends ShapeBox {

    public static String coeffPort = "coeff";
    public static String biasPort = "bias";
    public static String ifmapPort = "ifmap";
    public static String ofmapPort = "ofmap";
    public static String beforePad = "beforePad";
    public static String afterPad = "afterPad";
    public static String padExpFlag = "padExpFlag";
    private int strideH;
    private int strideW;
    private int zpHT;
    private int zpHL;
    private int zpWL;
    private int zpWR;


    public static final int ICH_SIMD = 32;
    /**
     * Fixed output SIMD width, used as the first dimension of both output shapes.
     */
    public static final int OCH_SIMD = 8;


    public ConvDwSb(String tag) {
        super(tag);
        this.setInPort(coeffPort, new SbData());
        this.setInPort(biasPort, new SbData());
        this.setInPort(ifmapPort, new SbData());
        this.setOutPort(ofmapPort, new SbData());
        this.setStrideH(1);
        this.setStrideW(1);
    }

    public ConvDwSb(String tag, int strideH, int strideW) {
        this(tag);
        this.setStrideH(strideH);
        this.setStrideW(strideW);
    }

    public ConvDwSb(String tag, int strideH, int strideW, int zpHT, int zpHL, int zpWL, int zpWR) {
        this(tag);
        this.setStrideH(strideH);
        this.setStrideW(strideW);
        this.setZpHT(zpHT);
        this.setZpHL(zpHL);
        this.setZpWL(zpWL);
        this.setZpWR(zpWR);
    }

    /**
     * The second data argument feeds the bias port, and the output shape computed here still uses
     * the default strides of 1.
     */
    public ConvDwSb(String tag, SbData coeff, SbData psum, SbData ifmap) {
        this(tag);
        this.setInPort(coeffPort, coeff);
        this.setInPort(biasPort, psum);
        this.setInPort(ifmapPort, ifmap);
        this.calcOutputShape();


    }
    /**
     * Recomputed because the delegated constructor derived the output shape with stride 1.
     */
    public ConvDwSb(String tag, int strideH, int strideW, SbData coeff, SbData psum, SbData ifmap) {
        this(tag, coeff, psum, ifmap);
        this.setStrideH(strideH);
        this.setStrideW(strideW);
        this.calcOutputShape();
    }
    public ConvDwSb(String tag, int strideH, int strideW, int zpHT, int zpHL, int zpWL, int zpWR, SbData coeff, SbData psum, SbData ifmap) {
        this(tag, coeff, psum, ifmap);
        this.setStrideH(strideH);
        this.setStrideW(strideW);
        this.setZpHT(zpHT);
        this.setZpHL(zpHL);
        this.setZpWL(zpWL);
        this.setZpWR(zpWR);
        this.calcOutputShape();
    }

    @Override
    public ConvDwSb copy() {
        return new ConvDwSb(this);
    }

    /**
     * Reads the source's padding fields directly and goes through the setters, so every parameter
     * entry is written again for the copy.
     */
    public ConvDwSb(ConvDwSb other) {
        super(other);
        this.setStrideH(other.getStrideH());
        this.setStrideW(other.getStrideW());
        this.setZpHT(other.zpHT);
        this.setZpHL(other.zpHL);
        this.setZpWL(other.zpWL);
        this.setZpWR(other.zpWR);
    }

    public int getZpHT() {
        return zpHT;
    }

    public void setZpHT(int zpHT) {
        this.setParamData("ZPHT", new Param(Integer.valueOf(zpHT)));
        this.zpHT = zpHT;
    }

    public int getZpHL() {
        return zpHL;
    }

    public void setZpHL(int zpHL) {
        this.setParamData("ZPHL", new Param(Integer.valueOf(zpHL)));
        this.zpHL = zpHL;
    }

    public int getZpWL() {
        return zpWL;
    }

    public void setZpWL(int zpWL) {
        this.setParamData("ZPWL", new Param(Integer.valueOf(zpWL)));
        this.zpWL = zpWL;
    }

    public int getZpWR() {
        return zpWR;
    }

    public void setZpWR(int zpWR) {
        this.setParamData("ZPWR", new Param(Integer.valueOf(zpWR)));
        this.zpWR = zpWR;
    }

    public int getStrideH() {
        return strideH;
    }

    public void setStrideH(int strideH) {
        this.setParamData("strideH", new Param(Integer.valueOf(strideH)));
        this.strideH = strideH;
    }

    public int getStrideW() {
        return strideW;
    }

    public void setStrideW(int strideW) {
        this.setParamData("strideW", new Param(Integer.valueOf(strideW)));
        this.strideW = strideW;
    }

    @Override
    public void calcOutputShape() {
        SbData ifmapShape = (SbData) this.getPortData(ifmapPort);
        SbData coeffShape = (SbData) this.getPortData(coeffPort);
        SbData biasShape = (SbData) this.getPortData(biasPort);
        int ifmapHeight = ifmapShape.getMant().getDimSizes(1);
        int ifmapWidth = ifmapShape.getMant().getDimSizes(2);
        int coeffHeight = coeffShape.getMant().getDimSizes(1);
        int coeffWidth = coeffShape.getMant().getDimSizes(2);
        // The number of output paths comes from dimension 3 of the bias mantissa, so the bias
        // needs at least four dimensions.
        int nofPaths = biasShape.getMant().getDimSizes(3);

        // For example, height 14, kernel 3 and stride 2 give floor(11/2)+1 = 6; the padding fields
        // don't enter this formula.
        int ofmapHeight = Math.floorDiv(ifmapHeight - coeffHeight ,this.strideH) + 1;
        // Width doesn't use strideW, because dividing by 1 leaves ifmapWidth - coeffWidth + 1; for
        // example, 14 and 3 give 12.
        int ofmapWidth = Math.floorDiv(ifmapWidth - coeffWidth ,1) + 1;

        Shape ofmapMant = Shape.setByIndexList(Layouts.mHWM.asList(),
                OCH_SIMD, ofmapHeight, ofmapWidth, nofPaths);
        // The exponent keeps the SIMD lanes and paths, with height and width set to 1.
        Shape ofmapExp = Shape.setByIndexList(Layouts.mHWM.asList(),
                OCH_SIMD, 1, 1, nofPaths);


        SbData ofmapSbData = new SbData(ofmapMant, ofmapExp);
        super.setOutPort(ofmapPort, ofmapSbData);

    }

    @Override
    public ConvDwTdb toTdBox() {
        ConvDwTdb tdbox = new ConvDwTdb(getTag(),
                new EtensorDescriptor((SbData)getPortData(coeffPort)),
                new EtensorDescriptor((SbData)getPortData(biasPort)),
                new EtensorDescriptor((SbData)getPortData(ifmapPort)),
                new EtensorDescriptor((SbData)getPortData(ofmapPort)),
                getStrideH(),getStrideW());
        return tdbox;
    }
}
