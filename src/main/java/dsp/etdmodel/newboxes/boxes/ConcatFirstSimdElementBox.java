/*
 * Derives the output descriptor of a box that gathers one element out of each input vector into
 * output vectors of OCH_SIMD lanes. The first constructor stores the input and computes the output
 * at once. The copy constructor leaves all state to the base class. toTdbox hands the tag and both
 * port descriptors to the matching Tdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;

/**
 * Packs the first element of each input vector into vectors of 8: k vectors give ceil(k / 8).
 */
public class ConcatFirstSimdElementBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static final int OCH_SIMD = 8;

    public ConcatFirstSimdElementBox(String tag, DTensorDesc in) {
        super(tag, inPort, outPort);
        setInPort(inPort, in);
        calcOutDesc();
    }

    public ConcatFirstSimdElementBox(ConcatFirstSimdElementBox source) {
        super(source);
    }

    @Override
    public ConcatFirstSimdElementBox copy() {
        return new ConcatFirstSimdElementBox(this);
    }

    @Override
    public void calcOutDesc() {
        // An input that is not yet set leaves the output untouched, so the box can be built before
        // its input is known.
        if (isUnset(getInPort())) {
            return;
        }
        // Dim 0 of the input, its count of vectors, is the element count of one SIMD axis on
        // output axis 0 with 8 lanes; by the class rule, 20 input vectors give 3 output vectors.
        DSimdAxis simdAxis = simdAxisOfElements(0, getInPort().getShape().get(0), OCH_SIMD);
        // Pre- and post-pad lists of a single zero: the one output dim carries no padding.
        DLogicInfo logicInfo = new DLogicInfo(Arrays.asList(simdAxis), Arrays.asList(0), Arrays.asList(0));
        // The output is one-dimensional, its size the vector count of that axis, with no source
        // descriptor passed.
        setOutDesc(outPort, Arrays.asList(simdAxis.vecDimSize), logicInfo, null);
    }

    @Override
    public ConcatFirstSimdElementTdb toTdbox() {
        return new ConcatFirstSimdElementTdb(getTag(), etensorDesc(inPort), etensorDesc(outPort));
    }
}
