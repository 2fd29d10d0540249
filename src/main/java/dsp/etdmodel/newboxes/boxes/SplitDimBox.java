/*
 * Describes a view box that splits one dim into an inner and an outer dim. calcOutDesc works out
 * the inner size from newDimSize and the split side, builds the new shape, and remaps the SIMD
 * axes and pads through an axis map that shifts later dims up by one. The new stride for the outer
 * dim is the inner stride times the inner size. calcInDesc drops that stride again to give an
 * unplaced input the output's buffer.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.SplitDimTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Splits a dim into two adjacent dims, the inner one first. With splitRight (the default) the
 * given size is the outer (right) dim's, otherwise the inner (left) dim's; the other part keeps
 * the identity of the split dim, including its SIMD axis. Only the view changes.
 */
public class SplitDimBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";

    public SplitDimBox(String tag, int dimIdx, int newDimSize, boolean splitRight, DTensorDesc in) {
        super(tag, inPort, outPort);
        setParamData("dimIdx", new Param(dimIdx));
        setParamData("newDimSize", new Param(newDimSize));
        setParamData("splitRight", new Param(splitRight));
        setInPort(inPort, in);
        calcOutDesc();
    }

    public SplitDimBox(String tag, int dimIdx, int newDimSize, DTensorDesc in) {
        // The four-argument form defaults to splitRight.
        this(tag, dimIdx, newDimSize, true, in);
    }

    public SplitDimBox(SplitDimBox source) {
        super(source);
    }

    @Override
    public SplitDimBox copy() {
        return new SplitDimBox(this);
    }

    private int getDimIdx() {
        return getParamData("dimIdx").getInt();
    }

    private boolean isSplitRight() {
        return getParamData("splitRight").getBoolean();
    }

    /**
     * Size of the inner (left) dim after the split.
     */
    private int getNewDimSizeLeft() {
        int newDimSize = getParamData("newDimSize").getInt();
        int dimSize = getInPort().getShape().get(getDimIdx());
        // For a dim of size 12 and newDimSize 3, splitRight gives an inner size of 12/3 = 4 and an
        // outer size of 3; otherwise the inner size is 3 and the outer 4. The division is integer
        // division.
        return isSplitRight() ? dimSize / newDimSize : newDimSize;
    }

    @Override
    public boolean isRealEngine() {
        return false;
    }

    private static List<Integer> split(List<Integer> list, int dim) {
        List<Integer> out = new ArrayList<>(list);
        // A zero is inserted after dim for the new outer dim; a list too short to hold dim is
        // returned unchanged.
        if (out.size() > dim) {
            out.add(dim + 1, 0);
        }
        return out;
    }

    @Override
    public void calcOutDesc() {
        if (isUnset(getInPort())) {
            return;
        }
        DTensorDesc in = getInPort();
        int dim = getDimIdx();
        List<Integer> inShape = in.getShape();
        int dimSize = inShape.get(dim);
        int left = getNewDimSizeLeft();
        // The inner size must be positive and divide the dim. A non-dividing newDimSize under
        // splitRight is caught here, because the integer division above rounds down.
        TestOptions.getInstance().assertion(left > 0 && dimSize % left == 0,
                "dimIdx " + dim + " size=" + dimSize + " is not divided by " + left);
        List<Integer> outShape = new ArrayList<>(inShape);
        outShape.set(dim, left);
        // For shape [12, 5], dim 0 and inner size 4, the output shape is [4, 3, 5].
        outShape.add(dim + 1, dimSize / left);

        // the part that keeps the split dim's identity: the inner one when the given size is the
        // outer one's
        int keptDim = isSplitRight() ? dim : dim + 1;
        // Dims after the split move up by one, and the split dim itself maps to keptDim. The same
        // map goes to setViewOutDesc for the axis correspondence.
        IntUnaryOperator axisMap = axis -> axis > dim ? axis + 1 : (axis == dim ? keptDim : axis);
        DLogicInfo inLogic = in.getLogicInfo();
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : inLogic.getSimdAxis()) {
            int axis = axisMap.applyAsInt(simdAxis.axis);
            // The lane count of the last vector carries over, and the vector count is read from
            // the output shape at the mapped axis.
            simdAxes.add(new DSimdAxis(axis, simdAxis.lastVecNofElements, simdAxis.simdSize, outShape.get(axis)));
        }
        List<Integer> prePad = new ArrayList<>(inLogic.getPrePad());
        List<Integer> postPad = new ArrayList<>(inLogic.getPostPad());
        // The new dim gets zero pads. When the kept part is the outer dim, the pads move to dim+1
        // and the inner dim is cleared to 0.
        if (prePad.size() > dim) {
            prePad = split(prePad, dim);
            postPad = split(postPad, dim);
            if (keptDim != dim) {
                prePad.set(keptDim, prePad.get(dim));
                postPad.set(keptDim, postPad.get(dim));
                prePad.set(dim, 0);
                postPad.set(dim, 0);
            }
        }
        List<Integer> memInc = new ArrayList<>(in.getMemInfo().getMemInc());
        if (memInc.size() > dim) {
            // The outer dim steps over a whole inner run: memInc [1, 12] split at dim 0 with inner
            // size 4 becomes [1, 4, 12].
            memInc.add(dim + 1, memInc.get(dim) * left);
        }
        // The view starts where the input starts, so the address offset is 0.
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
        if (in == null || out == null || out.getShape().isEmpty()) {
            return;
        }
        List<Integer> memInc = new ArrayList<>(out.getMemInfo().getMemInc());
        // Removing the outer dim's stride brings memInc back to the input's rank.
        if (memInc.size() > getDimIdx() + 1) {
            memInc.remove(getDimIdx() + 1);
        }
        setViewInMemInfo(in, out, memInc, 0);
    }

    @Override
    public SplitDimTdb toTdbox() {
        // The inner size is passed whichever side newDimSize was given for.
        return new SplitDimTdb(getTag(), getDimIdx(), getNewDimSizeLeft(), etensorDesc(inPort), etensorDesc(outPort));
    }
}
