/*
 * Reduces an input tensor to a fixed 32-row output whose last mantissa dimension is the input's
 * remaining spatial size. The size is found by dropping dimension 0 and the channel dimension
 * chIdx. The three integer parameters are stored in the parameter map and passed on to
 * MaxVectorTdb. Only chIdx affects the output shape.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.MaxVectorTdb;

import java.util.ArrayList;
import java.util.List;

import services.math.general.Layouts;

public class MaxVectorSb extends ShapeBox {

    public static String inputPort = "input";
    public static String outputPort = "output";
    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";
    public static String simdInLogicSizeParam = "simdInLogicSize";

    public MaxVectorSb(String tag, SbData in, int chIdx, int simdIdx, int simdInLogicalSize) {
        super(tag);
        setInPort(inputPort, in);
        setParamData(chIdxParam, chIdx);
        setParamData(simdIdxParam, simdIdx);
        setParamData(simdInLogicSizeParam, simdInLogicalSize);
        calcOutputShape();
    }

    @Override
    public MaxVectorSb copy() {
        return new MaxVectorSb(this);
    }

    public MaxVectorSb(MaxVectorSb other) {
        super(other);
    }


    @Override
    public void calcOutputShape() {
        SbData inputSbData = (SbData) getPortData(inputPort);
        List<Integer> inputDims = new ArrayList<>(inputSbData.getMant().getDimSizes());
        // Both calls pass an int, so List.remove removes by index, not by value. chIdx is counted
        // after dimension 0 is gone; for example, input [16, 8, 20, 64] becomes [8, 20, 64], then
        // chIdx 0 leaves [20, 64] and hwDimSize is 20.
        inputDims.remove(0);
        inputDims.remove(getParamData(chIdxParam).getInt());
        // compute hw size after removing dim 0 and ch
        int hwDimSize = inputDims.get(0).intValue();
        // output dimensions will be [32, 1, hw]
        Shape outputMant = Shape.setByIndexList(
                Layouts.mCX.asList(),
                32,
                1,
                hwDimSize);

        // The exponent keeps 32 rows but collapses the other two dimensions to 1, using the same
        // Layouts.mCX index ordering as the mantissa.
        Shape outputExp = Shape.setByIndexList(
                Layouts.mCX.asList(),
                32,
                1,
                1);
        //create output
        SbData output = new SbData(outputMant, outputExp);
        setOutPort(outputPort, output);
    }

    @Override
    public MaxVectorTdb toTdBox() {
        // simdIdx and simdInLogicSize are only forwarded to the Tdb; they play no part in the
        // shape computed above.
        MaxVectorTdb tdbox = new MaxVectorTdb(getTag(), new EtensorDescriptor((SbData) getPortData(inputPort)),
                                              new EtensorDescriptor((SbData) getPortData(outputPort)),
                                              getParamData(chIdxParam).getInt(), getParamData(simdIdxParam).getInt(),
                                              getParamData(simdInLogicSizeParam).getInt());
        return tdbox;
    }

}
