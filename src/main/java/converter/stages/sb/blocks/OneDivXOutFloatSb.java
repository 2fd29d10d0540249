/*
 * Describes a reciprocal stage with floating-point output that takes an input and a LUT plus a
 * channel index and a SIMD index. The constructor sets both ports and both params before
 * calcOutputShape. That method sizes the output from the input's third dimension and from whether
 * the two indices match, and toTdBox passes the three ports and both indices on.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.OneDivXOutFloatTdb;

import services.math.general.Layouts;

public class OneDivXOutFloatSb extends ShapeBox {

    public static String inputPort = "input";
    public static String lutPort = "lut";
    public static String outputPort = "output";

    public static String chIdxParam = "chIdx";
    public static String simdIdxParam = "simdIdx";

    public OneDivXOutFloatSb(String tag, SbData input, SbData lut, int chIdx, int simdIdx) {
        super(tag);

        setInPort(inputPort, input);
        setInPort(lutPort, lut);
        setParamData(chIdxParam, chIdx);
        setParamData(simdIdxParam, simdIdx);

        calcOutputShape();
    }

    @Override
    public OneDivXOutFloatSb copy()
    {
        return new OneDivXOutFloatSb(this);
    }

    public OneDivXOutFloatSb(OneDivXOutFloatSb other)
    {
        super(other);
    }

    @Override
    public void calcOutputShape() {
        SbData inputSbData = (SbData) getPortData(inputPort);
        int xDimSize = inputSbData.getDimSizes(2);

        // Adding one to both indices leaves their comparison unchanged, so only their equality
        // picks the branch.
        int simdIdx = getParamData(simdIdxParam).getInt() + 1;
        int chIdx = getParamData(chIdxParam).getInt() + 1;
        int chDimSize;

        // For an input third dimension of 10, differing indices give an output of 16 x 1 x 5 and
        // matching ones give 16 x 2 x 10; an odd size halves with truncation, so 7 becomes 3.
        if (simdIdx != chIdx) {
            chDimSize = 1;
            xDimSize = xDimSize / 2;
        } else {
            chDimSize = 2;
        }

        Shape outputMant = Shape.setByIndexList(Layouts.mCX.asList(),
            new Integer[]{16, chDimSize, xDimSize});

        Shape outputExp = Shape.setByIndexList(Layouts.mCX.asList(),
            new Integer[]{16, chDimSize, xDimSize});

        setOutPort(outputPort, new SbData(outputMant, outputExp));
    }

    @Override
    public OneDivXOutFloatTdb toTdBox()
    {
        OneDivXOutFloatTdb tdbox = new OneDivXOutFloatTdb(
            getTag(),
            new EtensorDescriptor((SbData) getPortData(inputPort)),
            new EtensorDescriptor((SbData) getPortData(lutPort)),
            new EtensorDescriptor((SbData) getPortData(outputPort)),
            getParamData(chIdxParam).getInt(),
            getParamData(simdIdxParam).getInt()
        );
        return tdbox;
    }


}
