/*
 * Describes a box that spreads a dense run into dim1value rows padded to whole vectors. The
 * constructor stores both params, binds the input and computes the output. calcOutDesc places one
 * SIMD axis on dim 0 and uses its vector count as the first output dim. calcInDesc passes
 * quantization from the output back to the input, and toTdbox turns the box into a SimdAddZpTdb
 * using the same params and descriptors, plus the memory constraint index.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.SimdAddZpTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

/**
 * Spreads a dense run of elements into dim1value rows of dim0WithotZp elements, each row padded
 * to whole vectors: the output is [ceil(dim0WithotZp / SIMD), dim1value].
 */
public class SimdAddZpBox extends DBox1In1Out {
    public static String inPort = "in";
    public static String outPort = "out";

    public SimdAddZpBox(String tag) {
        // The tag-only constructor leaves the params and input unset; calcOutDesc returns early
        // until an input is bound.
        super(tag, inPort, outPort);
    }

    public SimdAddZpBox(String tag, int dim0WithotZp, int dim1value, DTensorDesc in) {
        this(tag);
        setParamData("dim0WithotZp", new Param(dim0WithotZp));
        setParamData("dim1value", new Param(dim1value));
        setInPort(inPort, in);
        calcOutDesc();
    }

    public SimdAddZpBox(SimdAddZpBox source) {
        super(source);
    }

    @Override
    public SimdAddZpBox copy() {
        return new SimdAddZpBox(this);
    }

    public int getDim0WithotZp() {
        return getParamData("dim0WithotZp").getInt();
    }

    public int getDim1value() {
        return getParamData("dim1value").getInt();
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        // The SIMD axis covers dim0WithotZp elements on axis 0 at the input's SIMD size. By the
        // class comment's formula, 100 elements at SIMD size 32 give 4 vectors.
        DSimdAxis simdAxis = simdAxisOfElements(0, getDim0WithotZp(), in.getSimdSize());
        List<Integer> outShape = Arrays.asList(simdAxis.vecDimSize, getDim1value());
        // Both dims get zero pads. The input descriptor is passed as the last argument, where the
        // resize boxes pass null.
        setOutDesc(outPort, outShape, new DLogicInfo(Arrays.asList(simdAxis), Arrays.asList(0, 0), Arrays.asList(0, 0)), in);
    }

    @Override
    public void calcInDesc() {
        // Quantization flows backward here, so the input ends up with the output's quantization
        // info.
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public SimdAddZpTdb toTdbox() {
        return new SimdAddZpTdb(getTag(), getDim0WithotZp(), getDim1value(), etensorDesc(inPort), etensorDesc(outPort),
                getMemConstraintsIdx());
    }
}
