/*
 * Describes an RGB polyphase box that reads one feature map and derives a cHWC output shape scaled
 * by two strides kept as params, which default to 1. toTdBox passes the strides and both port
 * shapes to CpRgbPolyphaseTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CpRgbPolyphaseTdb;

import services.math.general.Layouts;

public class CpRgbPolyphaseSb extends ShapeBox {

    public static String ifmapPort = "input";
    public static String ofmapPort = "output";

    public static String stridePPH = "stridePPH";
    public static String stridePPW = "stridePPW";

    /**
     * Channel SIMD width, used as the leading output dimension and to widen the input width.
     */
    public static final int ICH_SIMD = 32;

    public CpRgbPolyphaseSb(String tag) {
        super(tag);
        setInPort(ifmapPort,new SbData());
        setOutPort(ofmapPort,new SbData());
        setStridePPH(1);
        setStridePPW(1);
    }

    public CpRgbPolyphaseSb(String tag, SbData ifmap){
        this(tag);
        setInPort(ifmapPort, ifmap);
        calcOutputShape();
    }

    public CpRgbPolyphaseSb(String tag, int stridePPH, int stridePPW, SbData ifmap){
        // The delegated constructor already computed the shape with strides 1, so it is computed
        // again once the given strides are set.
        this(tag, ifmap);
        setStridePPH(stridePPH);
        setStridePPW(stridePPW);
        calcOutputShape();
    }

    public CpRgbPolyphaseSb(CpRgbPolyphaseSb cpRgbPplSb) {
        super(cpRgbPplSb);
    }

    @Override
    public CpRgbPolyphaseSb copy() {
        return new CpRgbPolyphaseSb(this);
    }


    public void setStridePPH(int val){
        this.setParamData(stridePPH, val);
    }

    public void setStridePPW(int val){
        this.setParamData(stridePPW, val);
    }

    public int getStridePPH(){
        return this.getParamData(stridePPH).getInt();
    }

    public int getStridePPW(){
        return this.getParamData(stridePPW).getInt();
    }

    @Override
    public void calcOutputShape(){

        SbData ifmapShape = (SbData) this.getPortData(ifmapPort);
        // Height is read from mant dimension 2 and width from mant dimension 1.
        int ifmapHeight = ifmapShape.getMant().getDimSizes(2);
        int ifmapWidth = ifmapShape.getMant().getDimSizes(1);

        int ofmapHeight = Calc.trustedDiv(ifmapHeight, this.getStridePPH());
        // Width is multiplied by the SIMD width before dividing: height 224 and width 7 with both
        // strides 2 give 112 and 112 under plain division.
        int ofmapWidth = Calc.trustedDiv(ifmapWidth * ICH_SIMD, this.getStridePPW());

        Shape ofmapMant = Shape.setByIndexList(Layouts.cHWC.asList(), ICH_SIMD, ofmapHeight, ofmapWidth, 1);

        // The exponent has 32 entries on the channel SIMD dimension and size 1 on the others.
        Shape ofmapExp = Shape.setByIndexList(Layouts.cHWC.asList(), ICH_SIMD, 1, 1, 1);
        SbData ofmapSbData = new SbData(ofmapMant, ofmapExp);
        this.setOutPortData(ofmapPort, ofmapSbData);
    }

    @Override
    public CpRgbPolyphaseTdb toTdBox(){
        CpRgbPolyphaseTdb tdBox = new CpRgbPolyphaseTdb(
                this.getTag(),
                this.getStridePPH(),
                this.getStridePPW(),
                new EtensorDescriptor((SbData) this.getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) this.getPortData(ofmapPort))
        );
        return tdBox;
    }
}
