/*
 * Builds a softmax-prep box from an ifmap, a lookup table and a per-channel max input, plus
 * exponent, sign and index params. The constructor stores the inputs and params and then computes
 * the exp and acc output shapes from the ifmap dims. toTdBox turns every port into an
 * EtensorDescriptor and passes the int params on to a SoftMaxPrepTdb. The inputUnsigned flag is
 * passed on only as the signedness of the max-per-channel descriptor.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.SoftMaxPrepTdb;

import java.util.ArrayList;
import java.util.List;

import services.math.general.Layouts;

public class SoftMaxPrepSb extends ShapeBox {

    public static String ifmapPort = "ifmap";
    public static String lutPort = "lut";
    public static String maxPerChDimPort = "maxPerChDim";
    public static String accOutputPort = "accOutput";
    public static String expOutputPort = "expOutput";

    public static String lutExpParam = "lutExp";
    public static String inputExpParam = "inputExp";
    public static String inputUnsignedParam = "inputUnsigned";
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    public static String simdInLogicSizeParam = "simdInLogicSize";

    public SoftMaxPrepSb(String tag,
                         SbData ifmap,
                         SbData lut,
                         SbData maxPerChDim,
                         int lutExp,
                         int inputExp,
                         boolean inputUnsigned,
                         int chIdx,
                         int simdIdx,
                         int simdInLogicalSize) {
        super(tag);
        this.setInPort(ifmapPort, ifmap);
        this.setInPort(lutPort, lut);
        this.setInPort(maxPerChDimPort, maxPerChDim);

        this.setParamData(lutExpParam, Integer.valueOf(lutExp));
        this.setParamData(inputExpParam, Integer.valueOf(inputExp));
        this.setParamData(inputUnsignedParam, Boolean.valueOf(inputUnsigned));
        this.setParamData(chIdxParam, Integer.valueOf(chIdx));
        this.setParamData(simdIdxParam, Integer.valueOf(simdIdx));
        this.setParamData(simdInLogicSizeParam, Integer.valueOf(simdInLogicalSize));

        // Runs last, after the ifmap port and the chIdx and simdIdx params it reads have been set.
        this.calcOutputShape();
    }
    @Override
    public SoftMaxPrepSb copy() {
        return new SoftMaxPrepSb(this);
    }
    /**
     * The class has no fields of its own; all state is in the ports and params that the ShapeBox
     * copy constructor receives.
     */
    public SoftMaxPrepSb(SoftMaxPrepSb other) {
        super(other);
    }

    @Override
    public void calcOutputShape() {
        SbData ifmapSbData = (SbData) this.getPortData(ifmapPort);
        // Works on a copy of the dims, so the doublings below leave the ifmap port's shape
        // unchanged.
        List<Integer> ifmapDims = new ArrayList<>(ifmapSbData.getMant().getDimSizes());
        // The simd and channel params are shifted by one to index into the ifmap dim list;
        // hwDimIdx is 1 when the shifted chIdx is 2, and 2 otherwise.
        int simdIdx = this.getParamData(simdIdxParam).getInt()+1;
        int chIdx = this.getParamData(chIdxParam).getInt()+1;
        int hwDimIdx = chIdx==2? 1: 2;


        //expShape
        ifmapDims.set(simdIdx, ifmapDims.get(simdIdx)*2);
        int expChDimSize = ifmapDims.get(chIdx);
        int expXDimSize = ifmapDims.get(hwDimIdx);
        Shape expOutputMant = Shape.setByIndexList(Layouts.mCX.asList(), 16, expChDimSize, expXDimSize);
        Shape expOutputExp = Shape.setByIndexList(Layouts.mCX.asList(), 16, 1, 1);
        this.setOutPort(expOutputPort, new SbData(expOutputMant, expOutputExp));


        //accShape
        ifmapDims.set(simdIdx, ifmapDims.get(simdIdx)*2);
        int accChDimSize = chIdx==simdIdx? 4 : 1;
        int accXDimSize = ifmapDims.get(hwDimIdx);
        Shape accOutputMant = Shape.setByIndexList(Layouts.mCX.asList(), 8,  accChDimSize, accXDimSize);
        Shape accOutputExp = Shape.setByIndexList(Layouts.mCX.asList(), 8, 1, 1);
        this.setOutPort(accOutputPort, new SbData(accOutputMant, accOutputExp));
    }

    @Override
    public SoftMaxPrepTdb toTdBox() {
        // The descriptor is built first so its mantissa can be marked unsigned from the
        // inputUnsigned param before it is passed on.
        EtensorDescriptor maxPerChDimPortEtensorDesc =  new EtensorDescriptor((SbData) getPortData(maxPerChDimPort));
        maxPerChDimPortEtensorDesc.getMant().setUnsigned(getParamData(inputUnsignedParam).getBoolean());

        // The output ports read here exist only after calcOutputShape has run.
        SoftMaxPrepTdb tdbox = new SoftMaxPrepTdb(

                this.getTag(),
                new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) getPortData(lutPort)),
                maxPerChDimPortEtensorDesc,
                new EtensorDescriptor((SbData) getPortData(accOutputPort)),
                new EtensorDescriptor((SbData) getPortData(expOutputPort)),
                getParamData(lutExpParam).getInt(),
                getParamData(inputExpParam).getInt(),
                getParamData(chIdxParam).getInt(),
                getParamData(simdIdxParam).getInt(),
                getParamData(simdInLogicSizeParam).getInt()
        );

        return tdbox;
    }
}
