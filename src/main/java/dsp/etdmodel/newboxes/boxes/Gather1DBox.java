/*
 * Describes a box that gathers one input element per index. The constructor counts the elements as
 * the product of the indices' logic shape and stores that count as the numOfElems param.
 * calcOutDesc lays that count out in vectors of the input slice's SIMD size, as a two-dim output
 * with no padding. toTdbox passes both input slices, the count and the output to Gather1DTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Calc;
import dsp.etdmodel.boxes.Gather1DTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;

/**
 * Gathers one element of the input per index; the output holds as many elements as there are
 * indices, in vectors of the input's SIMD size: [vectors, 1].
 */
public class Gather1DBox extends DBox {
    public static final String inputSlicePort = "inputSlice";
    public static final String indicesSlicePort = "indicesSlice";
    public static final String numOfElemsPort = "numOfElems";
    public static final String outputPort = "output";

    public Gather1DBox(String tag, DTensorDesc inputSlice, DTensorDesc indicesSlice) {
        super(tag);
        setInPort(inputSlicePort, inputSlice);
        setInPort(indicesSlicePort, indicesSlice);
        // This is computed once, at construction. For example, an indices logic shape of [10, 3]
        // gives 30, and later changes to the indices descriptor do not update it.
        setParamData(numOfElemsPort, Calc.vecProduct(indicesSlice.getLogicShape()));
        calcOutDesc();
    }

    public Gather1DBox(Gather1DBox source) {
        super(source);
    }

    @Override
    public Gather1DBox copy() {
        return new Gather1DBox(this);
    }

    public String getOutPortName() {
        return outputPort;
    }

    @Override
    public void calcOutDesc() {
        // While the input slice is unset, no output is derived.
        if (isUnset(getPortData(inputSlicePort))) {
            return;
        }
        DTensorDesc in = getPortData(inputSlicePort);
        DSimdAxis simdAxis = simdAxisOfElements(0, getParamData(numOfElemsPort).getInt(), in.getSimdSize());
        // The output is [vectors, 1] with a single SIMD axis on dim 0 and zero pre- and
        // post-padding on both dims. The input is passed as the source descriptor.
        setOutDesc(outputPort, Arrays.asList(simdAxis.vecDimSize, 1), new DLogicInfo(Arrays.asList(simdAxis), Arrays.asList(0, 0),
                Arrays.asList(0, 0)), in);
    }

    @Override
    public Gather1DTdb toTdbox() {
        return new Gather1DTdb(getTag(), etensorDesc(inputSlicePort), etensorDesc(indicesSlicePort),
                getParamData(numOfElemsPort).getInt(), etensorDesc(outputPort));
    }
}
