/*
 * Broadcasts one input to a fixed output shape stored as a parameter. calcOutDesc takes the shape
 * from that parameter, resizes the input's SIMD axes to it and zeroes the padding. calcInDesc
 * pushes the output's quantization back to the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Broadcast of the input to outputShape; reshapeList holds the broadcast shape.
 */
public class BroadcastSizeConstriansBox extends SizeConstrainBox {
    public static final String broadcastList = "reshapeList";
    public static final String outputShape = "outputShape";

    public BroadcastSizeConstriansBox(String tag, DTensorDesc in, List<Integer> outputShape, List<Integer> broadcastShape) {
        super(tag, 1, 1, MultiInputsType.BROADCAST, false);
        setInPort(getInPortName(), in);
        // Both lists are stored as new ArrayLists, so later changes to the caller's lists do not
        // alter the parameters.
        setParamData(broadcastList, new ArrayList<>(broadcastShape));
        setParamData(BroadcastSizeConstriansBox.outputShape, new ArrayList<>(outputShape));
        calcOutDesc();
    }

    public BroadcastSizeConstriansBox(BroadcastSizeConstriansBox other) {
        super(other);
    }

    @Override
    public BroadcastSizeConstriansBox copy() {
        return new BroadcastSizeConstriansBox(this);
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        // The output shape comes from the parameter, not from the input. The broadcast list is not
        // read here.
        List<Integer> outShape = getParamData(outputShape).getIntList();
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        // The same zero list serves as both pre- and post-padding, with one entry per output dim.
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(resizedSimdAxes(in.getLogicInfo().getSimdAxis(), outShape), zeros,
                zeros), in);
    }

    @Override
    public void calcInDesc() {
        shareQinfoBack(getInPortData(0), getOutPortData());
    }
}
