/*
 * Builds a strided-slice box over a one-dim tensor. The constructor stores offset, increment and
 * length as list params, sets the input and derives the output descriptor at once. calcOutDesc
 * sizes only dim 0, from the requested element count. calcInDesc copies quantization back from the
 * output, and toTdbox turns the three lists into shapes for the target box.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.Shape;
import dsp.etdmodel.boxes.StrideSlice1dTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Strided slice of a one-dim tensor: offset, increment and length count elements; the output
 * holds the picked elements in whole vectors.
 */
public class StrideSlice1dBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";

    public StrideSlice1dBox(String tag, List<Integer> offset, List<Integer> inc, List<Integer> length, DTensorDesc in) {
        super(tag, inPort, outPort);
        // Each list is copied into a new ArrayList, so later edits to the caller's lists do not
        // reach the stored params.
        setParamData("sliceOffset", new Param(new ArrayList<>(offset)));
        setParamData("sliceInc", new Param(new ArrayList<>(inc)));
        setParamData("sliceLength", new Param(new ArrayList<>(length)));
        setInPort(inPort, in);
        calcOutDesc();
    }

    public StrideSlice1dBox(StrideSlice1dBox source) {
        super(source);
    }

    @Override
    public StrideSlice1dBox copy() {
        return new StrideSlice1dBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        // Copied because dim 0 is overwritten below with a vector count in place of the element
        // count; the other dims keep the lengths as given.
        List<Integer> length = new ArrayList<>(getList("sliceLength"));
        DSimdAxis simdAxis = simdAxisOfElements(0, length.get(0), in.getSimdSize());
        length.set(0, simdAxis.vecDimSize);
        // One zero per dim serves as both the pre and the post pad, so the output has no padding
        // on any dim.
        List<Integer> zeros = Collections.nCopies(length.size(), 0);
        setOutDesc(outPort, length, new DLogicInfo(List.of(simdAxis), zeros, zeros), in);
    }

    @Override
    public void calcInDesc() {
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public StrideSlice1dTdb toTdbox() {
        return new StrideSlice1dTdb(getTag(), new Shape(getList("sliceOffset")), new Shape(getList("sliceInc")),
                new Shape(getList("sliceLength")), etensorDesc(inPort), etensorDesc(outPort));
    }
}
