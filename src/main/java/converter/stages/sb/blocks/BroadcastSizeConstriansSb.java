/*
 * Describes a single-input broadcast box whose output mantissa shape comes directly from the
 * outputShape parameter rather than from the input. calcOutputShape pairs that shape with an
 * exponent shape of the same rank made entirely of ones, and keeps the input's type.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

public class BroadcastSizeConstriansSb extends SizeConstrainShapeBox {
    public static final String broadcastList = "reshapeList";
    public static final String isFullBroadcast = "fullBroadcastMode";
    public static final String outputShape = "outputShape";

    public BroadcastSizeConstriansSb(String tag, SbData in, SbData out,List<Integer> _brocastList,
                                    boolean _isFullBroadcast, List<Integer> outputShape){

        super(tag, in, out, false);
        this.setParamData(broadcastList, _brocastList);
        // The box is marked as broadcast after the superclass constructor runs.
        multiInputsType = MultiInputsType.BROADCAST;
        this.setParamData(isFullBroadcast, _isFullBroadcast);
        this.setParamData(BroadcastSizeConstriansSb.outputShape, outputShape);
        calcOutputShape();
    }

    public BroadcastSizeConstriansSb(BroadcastSizeConstriansSb other){
        super(other);
        // The other box's parameters are copied before the output is recomputed, because
        // calcOutputShape reads outputShape from them.
        this.setParamData(other.getParams());
        calcOutputShape();
    }

    @Override
    public BroadcastSizeConstriansSb copy() {
        return new BroadcastSizeConstriansSb(this);
    }

    @Override
    public void calcOutputShape() {
        List<Integer> mantSizeAfterBC = this.getParamData(outputShape).getIntList();
        // For example, an outputShape of [4, 8, 16] gives an exponent shape of [1, 1, 1].
        Shape expSizeAfterBc = new Shape(getSeries(1,0, mantSizeAfterBC.size()));
        SbData bcOutput =  new SbData(new Shape(mantSizeAfterBC), expSizeAfterBc, getInPortData(0).getType());
        this.setOutPort(getOutPortName(0), bcOutput);
    }

    /**
     * Returns length values starting at from and stepping by inc; a length of 0 or less gives an
     * empty list.
     */
    private static List<Integer> getSeries(int from, int inc, int length){
        List<Integer> outSeries = new ArrayList<>();
        for (int idx = 0; idx < length; idx++){
            int curVal = from + idx * inc;
            outSeries.add(curVal);
        }
        return outSeries;
    }

}
