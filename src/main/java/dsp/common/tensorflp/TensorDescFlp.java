package dsp.common.tensorflp;

import dsp.common.Calc;
import dsp.common.enums.TensorLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The logic model's descriptor of a tensor, read from the logic model JSON. The shape is in logic
 * order (the last axis runs fastest in the data) and holds no padding; axisList gives the logic
 * axis of each physical axis, the first physical axis running fastest in memory. The ml (max
 * level) list holds one value, one value per index of the ml axis, or one value per element;
 * an element's value is mant * ml / 2^(nBits-1), or / 2^nBits when unsigned.
 */
public class TensorDescFlp {
    protected List<Integer> shape;
    protected List<Double> ml;
    protected int nBits;
    protected int dnnConvTensorId;
    protected int mlAxis;
    protected int dynamicAddr;
    protected int dynamicSize;
    protected int staticAddr;
    protected int staticSize;
    protected int tensorId;
    protected boolean unsigned;
    protected List<Double> recurrentValues;
    protected boolean constFlag;
    protected List<Integer> axisList;
    protected int simdAxis;
    protected List<Integer> prePad;
    protected List<Integer> postPad;
    protected TensorLayout tensorLayout = TensorLayout.H_W_C;

    public TensorDescFlp() {
        this.shape = new ArrayList<>();
        this.ml = new ArrayList<>();
        this.recurrentValues = new ArrayList<>();
        this.axisList = new ArrayList<>();
        this.prePad = new ArrayList<>();
        this.postPad = new ArrayList<>();
    }

    public TensorDescFlp(List<Integer> shape, List<Double> ml, int nBits, int dnnConvTensorId, int mlAxis,
                         int dynamicAddr, int dynamicSize, int staticAddr, int staticSize, int tensorId,
                         boolean unsigned, List<Double> recurrentValues, boolean constFlag, List<Integer> axisList,
                         int simdAxis, List<Integer> prePad, List<Integer> postPad) {
        this.shape = new ArrayList<>(shape);
        this.ml = new ArrayList<>(ml);
        this.nBits = nBits;
        this.dnnConvTensorId = dnnConvTensorId;
        this.mlAxis = mlAxis;
        this.dynamicAddr = dynamicAddr;
        this.dynamicSize = dynamicSize;
        this.staticAddr = staticAddr;
        this.staticSize = staticSize;
        this.tensorId = tensorId;
        this.unsigned = unsigned;
        this.recurrentValues = new ArrayList<>(recurrentValues);
        this.constFlag = constFlag;
        this.axisList = new ArrayList<>(axisList);
        this.simdAxis = simdAxis;
        this.prePad = new ArrayList<>(prePad);
        this.postPad = new ArrayList<>(postPad);
    }

    /**
     * A dynamic tensor with no padding, laid out in the order of its axes (axis 0 fastest), the
     * lanes of a vector on axis 0.
     */
    public TensorDescFlp(List<Integer> shape, List<Double> ml, int nBits, int dnnConvTensorId, int mlAxis,
                         int dynamicAddr, int dynamicSize, int staticAddr, int staticSize, boolean unsigned) {
        this(shape, ml, nBits, dnnConvTensorId, mlAxis, dynamicAddr, dynamicSize, staticAddr, staticSize, 0,
                unsigned, new ArrayList<>(), false, Calc.getSequencedList(shape.size()), 0,
                Calc.getConstList(shape.size(), 0), Calc.getConstList(shape.size(), 0));
    }

    public TensorDescFlp(TensorDescFlp other) {
        this(other.shape, other.ml, other.nBits, other.dnnConvTensorId, other.mlAxis, other.dynamicAddr,
                other.dynamicSize, other.staticAddr, other.staticSize, other.tensorId, other.unsigned,
                other.recurrentValues, other.constFlag, other.axisList, other.simdAxis, other.prePad, other.postPad);
        this.tensorLayout = other.tensorLayout;
    }

    public List<Integer> getShape() {
        return shape;
    }

    public void setShape(List<Integer> shape) {
        this.shape = new ArrayList<>(shape);
    }

    public List<Double> getMl() {
        return ml;
    }

    /**
     * The ml of element idx of the ml axis; a single ml holds for every element.
     */
    public double getMl(int idx) {
        return ml.get(ml.size() == 1 ? 0 : idx);
    }

    public void setMl(List<Double> ml) {
        this.ml = new ArrayList<>(ml);
    }

    public double getMaxMl() {
        return Collections.max(ml);
    }

    public int getNBits() {
        return nBits;
    }

    public void setNBits(int nBits) {
        this.nBits = nBits;
    }

    /**
     * The bits of the values that the ml scales, the element width.
     */
    public int getMlNBits() {
        return nBits;
    }

    /**
     * The exponent of each ml: log2 of the ml rounded up.
     */
    public int[] getExp() {
        int[] exp = new int[ml.size()];
        for (int idx = 0; idx < exp.length; idx++) {
            exp[idx] = (int) Math.ceil(Calc.log2(ml.get(idx)));
        }
        return exp;
    }

    /**
     * log2 of each ml.
     */
    public double[] getFloatExp() {
        double[] exp = new double[ml.size()];
        for (int idx = 0; idx < exp.length; idx++) {
            exp[idx] = Calc.log2(ml.get(idx));
        }
        return exp;
    }

    /**
     * The exponents along the ml axis (a single exponent is repeated over it), padded with zeros
     * to a multiple of simd; for example 40 channels with simd 32 give 64 exponents.
     */
    public int[] getPaddedExp(int simd) {
        int[] exp = getExp();
        if (exp.length == 1 && !shape.isEmpty()) {
            int[] repeated = new int[shape.get(getFixedMlAxis())];
            Arrays.fill(repeated, exp[0]);
            exp = repeated;
        }
        return Arrays.copyOf(exp, exp.length + Calc.getPadRequired(exp.length, simd));
    }

    public int getMlAxis() {
        return mlAxis;
    }

    public void setMlAxis(int mlAxis) {
        this.mlAxis = mlAxis;
    }

    /**
     * The ml axis, with -1 standing for the last axis.
     */
    public int getFixedMlAxis() {
        return mlAxis == -1 ? shape.size() - 1 : mlAxis;
    }

    /**
     * The shape of the ml values: all ones for a single ml, the full shape for one ml per element,
     * and otherwise ones except the ml axis.
     */
    public List<Integer> getMlShape() {
        if (ml.size() > 1 && ml.size() == Calc.vecProduct(shape)) {
            return new ArrayList<>(shape);
        }
        List<Integer> mlShape = Calc.getConstList(shape.size(), 1);
        if (ml.size() > 1) {
            mlShape.set(getFixedMlAxis(), shape.get(getFixedMlAxis()));
        }
        return mlShape;
    }

    /**
     * The index in the ml list of the element at index dataIdx of the data.
     */
    public int getMlArrayIndex(int dataIdx) {
        if (ml.size() == 1) {
            return 0;
        }
        if (ml.size() == Calc.vecProduct(shape)) {
            return dataIdx;
        }
        int axis = getFixedMlAxis();
        int innerSize = Calc.vecProduct(shape.subList(axis + 1, shape.size()));
        return (dataIdx / innerSize) % shape.get(axis);
    }

    public boolean getUnsigned() {
        return unsigned;
    }

    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
    }

    public int getSimdAxis() {
        return simdAxis;
    }

    public void setSimdAxis(int simdAxis) {
        this.simdAxis = simdAxis;
    }

    public List<Integer> getAxisList() {
        return axisList;
    }

    public void setAxisList(List<Integer> axisList) {
        this.axisList = new ArrayList<>(axisList);
    }

    public List<Integer> getPrePad() {
        return prePad;
    }

    public void setPrePad(List<Integer> prePad) {
        this.prePad = new ArrayList<>(prePad);
    }

    public List<Integer> getPostPad() {
        return postPad;
    }

    public void setPostPad(List<Integer> postPad) {
        this.postPad = new ArrayList<>(postPad);
    }

    public int getStaticAddr() {
        return staticAddr;
    }

    public void setStaticAddr(int staticAddr) {
        this.staticAddr = staticAddr;
    }

    public int getStaticSize() {
        return staticSize;
    }

    public int getDynamicAddr() {
        return dynamicAddr;
    }

    public void setDynamicAddr(int dynamicAddr) {
        this.dynamicAddr = dynamicAddr;
    }

    public int getDynamicSize() {
        return dynamicSize;
    }

    public boolean getConstFlag() {
        return constFlag;
    }

    public int getTensorId() {
        return tensorId;
    }

    public int getDnnConvTensorId() {
        return dnnConvTensorId;
    }

    public List<Double> getRecurrentValues() {
        return recurrentValues;
    }

    /**
     * The recurrent values as 8-bit fixed point numbers of their ml: round(value * 2^7).
     */
    public List<Integer> getFixedRecurrentValues() {
        List<Integer> fixedValues = new ArrayList<>();
        for (double value : recurrentValues) {
            fixedValues.add(TensorFlp.flpToInt(value, 1.0, 8, false));
        }
        return fixedValues;
    }

    public TensorLayout getTensorLayout() {
        return tensorLayout;
    }

    public List<Integer> getPaddedShape() {
        return Calc.vecAdd(Calc.vecAdd(shape, prePad), postPad);
    }

    /**
     * The shape in B,H,W,C order (kernels in H,W,Cin,Cout order), whatever the layout.
     */
    public List<Integer> getPhysicalShape() {
        return Calc.reorder(shape, getHwcOrder());
    }

    public List<Integer> getPhysicalShapePadded() {
        return Calc.reorder(getPaddedShape(), getHwcOrder());
    }

    private List<Integer> getHwcOrder() {
        if (tensorLayout == TensorLayout.C_H_W && shape.size() == 3) {
            return Arrays.asList(1, 2, 0);
        } else if (tensorLayout == TensorLayout.C_H_W && shape.size() == 4) {
            return Arrays.asList(2, 3, 1, 0);
        } else if (tensorLayout == TensorLayout.B_C_H_W && shape.size() == 4) {
            return Arrays.asList(0, 2, 3, 1);
        }
        return Calc.getSequencedList(shape.size());
    }

    /**
     * The memory increment, in vectors, of a logic axis: the padded physical axes before it, the
     * simd axis counted in vectors.
     */
    public int getMemInc(int logicAxis) {
        List<Integer> phyShape = Calc.reorder(getPaddedShape(), axisList);
        int phySimdAxis = axisList.indexOf(simdAxis);
        phyShape.set(phySimdAxis, Calc.divCeil(phyShape.get(phySimdAxis), 256 / nBits));
        int memInc = 1;
        for (int phyAxis = 0; phyAxis < axisList.indexOf(logicAxis); phyAxis++) {
            memInc *= phyShape.get(phyAxis);
        }
        return memInc;
    }

    /**
     * The descriptor in physical order: the padded shape and the pads reordered by axisList, the
     * simd and ml axes given as physical indices, and an identity axis list.
     */
    public static TensorDescFlp physicalTransform(TensorDescFlp desc) {
        TensorDescFlp phy = new TensorDescFlp(desc);
        List<Integer> order = desc.getAxisList();
        phy.shape = Calc.reorder(desc.getPaddedShape(), order);
        phy.prePad = Calc.reorder(desc.prePad, order);
        phy.postPad = Calc.reorder(desc.postPad, order);
        phy.simdAxis = order.indexOf(desc.simdAxis);
        phy.mlAxis = order.indexOf(desc.getFixedMlAxis());
        phy.axisList = Calc.getSequencedList(order.size());
        if (desc.ml.size() > 1 && desc.ml.size() == Calc.vecProduct(desc.shape)) {
            phy.ml = TensorFlp.permuteData(desc.ml, desc.shape, order);
        }
        return phy;
    }

    /**
     * The same tensor under another layout: axis i of the new shape is axis order[i] of the old
     * one. The physical layout stays, so the axis list, simd axis, ml axis and pads follow the
     * axes.
     */
    public static TensorDescFlp changeTensorDescLayout(TensorDescFlp desc, TensorLayout tensorLayout,
                                                       List<Integer> order) {
        TensorDescFlp newDesc = new TensorDescFlp(desc);
        newDesc.shape = Calc.reorder(desc.shape, order);
        newDesc.prePad = Calc.reorder(desc.prePad, order);
        newDesc.postPad = Calc.reorder(desc.postPad, order);
        newDesc.axisList = new ArrayList<>();
        for (int axis : desc.axisList) {
            newDesc.axisList.add(order.indexOf(axis));
        }
        newDesc.simdAxis = order.indexOf(desc.simdAxis);
        newDesc.mlAxis = order.indexOf(desc.getFixedMlAxis());
        if (desc.ml.size() > 1 && desc.ml.size() == Calc.vecProduct(desc.shape)) {
            newDesc.ml = TensorFlp.permuteData(desc.ml, desc.shape, order);
        }
        newDesc.tensorLayout = tensorLayout;
        return newDesc;
    }

    @Override
    public String toString() {
        return "TensorDescFlp{shape=" + shape + ", ml=" + ml + ", nBits=" + nBits + ", unsigned=" + unsigned
                + ", mlAxis=" + mlAxis + ", axisList=" + axisList + ", simdAxis=" + simdAxis + ", prePad=" + prePad
                + ", postPad=" + postPad + ", staticAddr=" + staticAddr + ", staticSize=" + staticSize
                + ", dynamicAddr=" + dynamicAddr + ", dynamicSize=" + dynamicSize + ", constFlag=" + constFlag
                + ", tensorLayout=" + tensorLayout + "}";
    }
}
