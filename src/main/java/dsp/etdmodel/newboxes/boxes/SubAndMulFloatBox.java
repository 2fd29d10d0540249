/*
 * Describes a subtract-then-multiply box with four input ports and one output, plus an expIn
 * param. The output is derived only from the descriptor that getInPort returns. calcOutDesc keeps
 * that input's shape and pads but rebuilds every SIMD axis for 16 lanes, so only the SIMD dims
 * change size. The other three inputs play no part in the output shape.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

/**
 * (input - subArgument) times a float (mantissas and exponents), as 16-bit values: along the SIMD
 * dim the output holds the input's elements in vectors of 16.
 */
public class SubAndMulFloatBox extends DBox1In1Out {
    public static String inputPort = "input";
    public static String subArgumentPort = "subArgument";
    public static String mulArgumentMantPort = "mulArgumentMant";
    public static String mulArgumentExpPort = "mulArgumentExp";
    public static String outputPort = "output";
    public static String expInParam = "expIn";
    /**
     * Lanes per output vector; each SIMD axis is regrouped to this width, whatever the input's
     * lane count.
     */
    private static final int OUT_SIMD = 16;

    public SubAndMulFloatBox(String tag, DTensorDesc input, DTensorDesc subArgument, DTensorDesc mulArgumentMant,
                             DTensorDesc mulArgumentExp, int expIn) {
        super(tag);
        setInPort(inputPort, input);
        setInPort(subArgumentPort, subArgument);
        setInPort(mulArgumentMantPort, mulArgumentMant);
        setInPort(mulArgumentExpPort, mulArgumentExp);
        // Empty output descriptor, so the port exists before calcOutDesc fills it in.
        setOutPort(outputPort, new DTensorDesc());
        setParamData(expInParam, expIn);
        calcOutDesc();
    }

    public SubAndMulFloatBox(SubAndMulFloatBox source) {
        super(source);
    }

    @Override
    public SubAndMulFloatBox copy() {
        return new SubAndMulFloatBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        List<Integer> outShape = new ArrayList<>(in.getShape());
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            // The axis is sized from the input's logic size, not its vector count. For example, 40
            // elements fill 3 vectors of 16, and that count becomes the dim's size.
            DSimdAxis outSimdAxis = simdAxisOfElements(simdAxis.axis, in.getLogicSize(simdAxis.axis), OUT_SIMD);
            outShape.set(simdAxis.axis, outSimdAxis.vecDimSize);
            simdAxes.add(outSimdAxis);
        }
        // Pads are carried over unchanged from the input. The false flag gives the output a signed
        // type only when its sign is still unset.
        setUnsignedIfUnset(setOutDesc(outputPort, outShape, new DLogicInfo(simdAxes, in.getLogicInfo().getPrePad(),
                in.getLogicInfo().getPostPad()), null), false);
    }
}
