/*
 * Describes a view-only box that merges two neighbouring dims of its input. The dimIdx and
 * uniteRight params pick the lower dim through getLeftDim. calcOutDesc multiplies the two sizes,
 * shifts SIMD axes above the lower dim down by one, folds the pads and drops one memory increment.
 * calcInDesc rebuilds that increment so the input can take the output's buffer. isRealEngine
 * reports false, and toTdbox passes only the lower dim and the input.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.UniteDimTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Unites a dim with the one after it (or, with uniteRight false, with the one before it) into a
 * single dim of their product, e.g. [480,640] becomes [307200]. Only the view changes.
 */
public class UniteDimBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";
    public static String dimIdx = "dimIdx";
    public static String uniteRight = "uniteRight";

    public UniteDimBox(String tag, int dimIdx, boolean uniteRight, DTensorDesc in) {
        super(tag, inPort, outPort);
        setParamData(UniteDimBox.dimIdx, new Param(dimIdx));
        setParamData(UniteDimBox.uniteRight, new Param(uniteRight));
        setInPort(inPort, in);
        calcOutDesc();
    }

    /**
     * Defaults to uniting dimIdx with the dim after it.
     */
    public UniteDimBox(String tag, int dimIdx, DTensorDesc in) {
        this(tag, dimIdx, true, in);
    }

    public UniteDimBox(UniteDimBox source) {
        super(source);
    }

    @Override
    public UniteDimBox copy() {
        return new UniteDimBox(this);
    }

    private int getDimIdx() {
        return getParamData(dimIdx).getInt();
    }

    /**
     * The lower of the two united dims.
     */
    private int getLeftDim() {
        // For example, dimIdx 2 unites dims 2 and 3 when uniteRight is true, and dims 1 and 2 when
        // it is false.
        return getParamData(uniteRight).getBoolean() ? getDimIdx() : getDimIdx() - 1;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    /**
     * Folds entry left+1 into left as list[left] + list[left+1] * factor, then drops left+1. A
     * list too short to hold both entries comes back as an unchanged copy. For example, [2, 1]
     * with left 0 and factor 480 gives [482].
     */
    private static List<Integer> unite(List<Integer> list, int left, int factor) {
        List<Integer> out = new ArrayList<>(list);
        if (out.size() > left + 1) {
            out.set(left, out.get(left) + out.get(left + 1) * factor);
            out.remove(left + 1);
        }
        return out;
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        int left = getLeftDim();
        List<Integer> inShape = in.getShape();
        List<Integer> outShape = new ArrayList<>(inShape);
        // left + 1 must be a dim of the input. For example, [480, 640] with left 0 becomes
        // [307200].
        outShape.set(left, inShape.get(left) * inShape.get(left + 1));
        outShape.remove(left + 1);

        // SIMD axes above the lower dim move down by one, so an axis on left+1 lands on left; axes
        // at or below left keep their index.
        IntUnaryOperator axisMap = axis -> axis > left ? axis - 1 : axis;
        DLogicInfo inLogic = in.getLogicInfo();
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : inLogic.getSimdAxis()) {
            int axis = axisMap.applyAsInt(simdAxis.axis);
            // The lane layout is kept; only the vector count follows the new size of the dim.
            simdAxes.add(new DSimdAxis(axis, simdAxis.lastVecNofElements, simdAxis.simdSize, outShape.get(axis)));
        }
        // pads of the outer dim count in units of the inner dim
        List<Integer> prePad = unite(inLogic.getPrePad(), left, inShape.get(left));
        List<Integer> postPad = unite(inLogic.getPostPad(), left, inShape.get(left));

        List<Integer> inMemInc = in.getMemInfo().getMemInc();
        List<Integer> memInc = new ArrayList<>(inMemInc);
        // The lower dim keeps its increment and the upper dim's increment is dropped; for example,
        // [a, b, c] with left 0 gives [a, c].
        if (memInc.size() > left + 1) {
            memInc.remove(left + 1);
        }
        setViewOutDesc(outPort, in, outShape, new DLogicInfo(simdAxes, prePad, postPad), memInc, 0, axisMap);
    }

    /**
     * An input with no address yet takes the output's buffer.
     */
    @Override
    public void calcInDesc() {
        DTensorDesc in = getInPort();
        shareQinfoBack(in, getOutPort());
        DTensorDesc out = getOutPort();
        // Nothing is rebuilt when either side is missing or the input has no dims.
        if (in == null || out == null || in.getShape().isEmpty()) {
            return;
        }
        int left = getLeftDim();
        List<Integer> memInc = new ArrayList<>(out.getMemInfo().getMemInc());
        if (memInc.size() > left) {
            // Puts back the upper dim's increment as the lower dim's increment times the lower
            // dim's input size. For example, output increments [1] with an input size of 480 give
            // [1, 480].
            memInc.add(left + 1, memInc.get(left) * in.getShape().get(left));
        }
        setViewInMemInfo(in, out, memInc, 0);
    }

    @Override
    public UniteDimTdb toTdbox() {
        return new UniteDimTdb(getTag(), getLeftDim(), etensorDesc(inPort));
    }
}
