/*
 * Tensors are tiled, permuted, reshaped, reversed, concatenated, padded, sliced and written by
 * patterns, and split into SIMD lanes. Most operations walk the flat indices of one side, turn
 * each into coordinates with toCoords, remap them, and go back to a flat index on the other side
 * with toIndex, so both helpers must follow the same dim-0-innermost layout. Results are built
 * through withData, which carries over the source's element width and signedness. setDataElement,
 * setUnsigned and copy change a tensor in place; the other operations return new tensors.
 */
package dsp.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An integer tensor: a shape, the data and the element width. The data is laid out with dim 0 as
 * the innermost dim, so element (i0, i1, ...) sits at i0 + i1 * size0 + ...
 */
public class Tensor {
    /**
     * Copied on construction, so later changes to the caller's Shape don't reach the tensor;
     * getShape hands out this copy itself.
     */
    private Shape shape;
    /**
     * Flat element values in dim-0-innermost order; getTotalSize reports this array's length, not
     * the shape's product.
     */
    private int[] data;
    /**
     * Width and signedness travel with the data into every result built by withData; nothing in
     * this class clamps the values to them.
     */
    private int nofBits;
    private boolean unsigned;

    /**
     * An empty tensor: no dims and no data.
     */
    public Tensor() {
        this.shape = new Shape();
        this.data = new int[0];
        // Without an explicit width the empty tensor is 8-bit and, with unsigned left at its
        // default, signed.
        this.nofBits = 8;
    }

    public Tensor(Shape shape, int[] data, int nofBits) {
        this(shape, data, nofBits, false);
    }

    public Tensor(Shape shape, int[] data, int nofBits, boolean unsigned) {
        this.shape = new Shape(shape);
        // The array is kept as given, not copied, so writes by the caller and by setDataElement
        // are shared.
        this.data = data;
        this.nofBits = nofBits;
        this.unsigned = unsigned;
    }

    public Tensor(Tensor other) {
        // Unlike the main constructor this clones the data, so the copy and the source can change
        // independently.
        this(other.shape, other.data.clone(), other.nofBits, other.unsigned);
    }

    public Shape getShape() {
        return shape;
    }

    public List<Integer> getDimSizes() {
        // Returns the Shape's own list, so changing it changes this tensor's shape.
        return shape.getDimSizes();
    }

    public int getDimSize(int dimIdx) {
        return shape.getDimSizes(dimIdx);
    }

    public int getNofDim() {
        return shape.getNumOfDim();
    }

    public int getTotalSize() {
        return data.length;
    }

    public int[] getData() {
        return data;
    }

    public int getDataElement(int idx) {
        return data[idx];
    }

    public void setDataElement(int idx, int value) {
        data[idx] = value;
    }

    public int getNofBits() {
        return nofBits;
    }

    public boolean isUnsigned() {
        return unsigned;
    }

    public void setUnsigned(boolean unsigned) {
        this.unsigned = unsigned;
    }

    /**
     * The coordinates of the element at flat index idx.
     */
    static int[] toCoords(int idx, List<Integer> dims) {
        // Peels off each dim by remainder and quotient, dim 0 first; for dims [2,3,4], index 7
        // gives 7%2=1, then 3%3=0, then 1%4=1, so coords (1,0,1).
        int[] coords = new int[dims.size()];
        for (int d = 0; d < coords.length; d++) {
            coords[d] = idx % dims.get(d);
            idx /= dims.get(d);
        }
        return coords;
    }

    static int toIndex(int[] coords, List<Integer> dims) {
        // Inverse of toCoords: each coord is weighted by the product of the sizes before its dim,
        // so (1,0,1) in [2,3,4] gives 1 + 0*2 + 1*6 = 7.
        int idx = 0;
        int distance = 1;
        for (int d = 0; d < coords.length; d++) {
            idx += coords[d] * distance;
            distance *= dims.get(d);
        }
        return idx;
    }

    private Tensor withData(Shape newShape, int[] newData) {
        // Keeps the source's width and signedness; the constructor copies newShape.
        return new Tensor(newShape, newData, nofBits, unsigned);
    }

    public static Tensor getConst(Shape shape, int value, int nofBits) {
        // Sized by the shape's product and built signed through the three-argument constructor.
        int[] data = new int[shape.getTotalSize()];
        Arrays.fill(data, value);
        return new Tensor(shape, data, nofBits);
    }

    /**
     * Tiles the tensor repShape[d] times along each dim d.
     */
    public static Tensor rep(Tensor in, Shape repShape) {
        List<Integer> inDims = in.shape.getDimSizes();
        List<Integer> outDims = new ArrayList<>();
        // repShape needs at least as many dims as the input; any extra dims of it are ignored.
        for (int d = 0; d < inDims.size(); d++) {
            outDims.add(inDims.get(d) * repShape.getDimSizes(d));
        }
        Shape outShape = new Shape(outDims);
        int[] outData = new int[outShape.getTotalSize()];
        for (int idx = 0; idx < outData.length; idx++) {
            int[] coords = toCoords(idx, outDims);
            for (int d = 0; d < coords.length; d++) {
                // Wrapping each output coord back into the input tiles it; for input dims [2,3]
                // and repShape [2,1], output (3,1) reads input (1,1).
                coords[d] %= inDims.get(d);
            }
            outData[idx] = in.data[toIndex(coords, inDims)];
        }
        return in.withData(outShape, outData);
    }

    /**
     * Dim i of the result is dim order[i] of the input.
     */
    public static Tensor permute(Tensor in, List<Integer> order) {
        List<Integer> inDims = in.shape.getDimSizes();
        Shape outShape = Shape.permute(in.shape, order);
        List<Integer> outDims = outShape.getDimSizes();
        int[] outData = new int[in.data.length];
        // Reused across elements; every slot is rewritten on each pass when order names each input
        // dim once.
        int[] inCoords = new int[inDims.size()];
        for (int idx = 0; idx < outData.length; idx++) {
            int[] coords = toCoords(idx, outDims);
            for (int d = 0; d < coords.length; d++) {
                // Output dim d is input dim order[d]; with order [1,0] on input [2,3], output
                // (c0,c1) of shape [3,2] reads input (c1,c0).
                inCoords[order.get(d)] = coords[d];
            }
            outData[idx] = in.data[toIndex(inCoords, inDims)];
        }
        return in.withData(outShape, outData);
    }

    /**
     * The same data in another shape of the same total size.
     */
    public static Tensor reshape(Tensor in, Shape newShape) {
        // The data is cloned with its order kept, so element k stays at flat index k and only its
        // coordinates change.
        return in.withData(newShape, in.data.clone());
    }

    /**
     * Reverses the order of the elements along dim.
     */
    public static Tensor reverse(Tensor in, int dim) {
        List<Integer> dims = in.shape.getDimSizes();
        int[] outData = new int[in.data.length];
        for (int idx = 0; idx < outData.length; idx++) {
            int[] coords = toCoords(idx, dims);
            // Output coord c along dim reads input coord size-1-c; with size 4, output 0 reads
            // input 3.
            coords[dim] = dims.get(dim) - 1 - coords[dim];
            outData[idx] = in.data[toIndex(coords, dims)];
        }
        return in.withData(in.shape, outData);
    }

    /**
     * Concatenates the tensors along dim; the other dims must agree.
     */
    public static Tensor cat(int dim, List<Tensor> tensors) {
        // The first tensor supplies the other dim sizes, width and signedness; an empty list fails
        // here on get(0).
        Tensor first = tensors.get(0);
        List<Integer> outDims = new ArrayList<>(first.shape.getDimSizes());
        int total = 0;
        for (Tensor tensor : tensors) {
            total += tensor.getDimSize(dim);
        }
        outDims.set(dim, total);
        int[] outData = new int[Calc.vecProduct(outDims)];
        int offset = 0;
        for (Tensor tensor : tensors) {
            List<Integer> dims = tensor.shape.getDimSizes();
            for (int idx = 0; idx < tensor.data.length; idx++) {
                int[] coords = toCoords(idx, dims);
                // Shifts each tensor past the ones before it along dim; sizes 2 and 3 give a
                // result size of 5, the second tensor starting at 2.
                coords[dim] += offset;
                outData[toIndex(coords, outDims)] = tensor.data[idx];
            }
            offset += tensor.getDimSize(dim);
        }
        return first.withData(new Shape(outDims), outData);
    }

    public static Tensor cat(int dim, Tensor first, Tensor second) {
        return cat(dim, Arrays.asList(first, second));
    }

    /**
     * Adds padBefore[d] and padAfter[d] elements of value padValue around each dim d.
     */
    public static Tensor padding(Tensor in, List<Integer> padBefore, List<Integer> padAfter, int padValue) {
        List<Integer> inDims = in.shape.getDimSizes();
        List<Integer> outDims = new ArrayList<>();
        for (int d = 0; d < inDims.size(); d++) {
            outDims.add(padBefore.get(d) + inDims.get(d) + padAfter.get(d));
        }
        int[] outData = new int[Calc.vecProduct(outDims)];
        // Every output starts as padValue and only the input's region is then overwritten.
        Arrays.fill(outData, padValue);
        for (int idx = 0; idx < in.data.length; idx++) {
            int[] coords = toCoords(idx, inDims);
            for (int d = 0; d < coords.length; d++) {
                // Shifts each input coord by its leading pad; a [3] input with before 1 and after
                // 2 gives [6] with input 0 at output 1.
                coords[d] += padBefore.get(d);
            }
            outData[toIndex(coords, outDims)] = in.data[idx];
        }
        return in.withData(new Shape(outDims), outData);
    }

    public static Tensor padding(Tensor in, int dim, int padBefore, int padAfter, int padValue) {
        // All other dims get zero padding, so only dim grows.
        List<Integer> before = Calc.getConstList(in.getNofDim(), 0);
        List<Integer> after = Calc.getConstList(in.getNofDim(), 0);
        before.set(dim, padBefore);
        after.set(dim, padAfter);
        return padding(in, before, after, padValue);
    }

    /**
     * The elements that the patterns (one a dim) select.
     */
    public Tensor getSlice(List<Pattern> patterns) {
        List<Integer> dims = shape.getDimSizes();
        List<Integer> outDims = new ArrayList<>();
        for (Pattern pattern : patterns) {
            // One result dim per pattern, sized by its length, so the patterns must cover every
            // dim of this tensor.
            outDims.add(pattern.getLength());
        }
        int[] outData = new int[Calc.vecProduct(outDims)];
        for (int idx = 0; idx < outData.length; idx++) {
            int[] coords = toCoords(idx, outDims);
            for (int d = 0; d < coords.length; d++) {
                Pattern pattern = patterns.get(d);
                // Output coord c along d reads offset + c*inc; pattern (1,2,3) picks 1, 3 and 5 of
                // that dim.
                coords[d] = pattern.getOffset() + coords[d] * pattern.getInc();
            }
            outData[idx] = data[toIndex(coords, dims)];
        }
        return withData(new Shape(outDims), outData);
    }

    /**
     * Patterns that take every dim whole, except dim.
     */
    static List<Pattern> fullPatterns(Shape shape, int dim, int offset, int inc, int length) {
        List<Pattern> patterns = new ArrayList<>();
        for (int d = 0; d < shape.getNumOfDim(); d++) {
            // Every other dim is taken whole, from 0 with step 1.
            patterns.add(d == dim ? new Pattern(offset, inc, length) : new Pattern(0, 1, shape.getDimSizes(d)));
        }
        return patterns;
    }

    /**
     * Writes src into the elements of dst that the patterns select.
     */
    public static void copy(Tensor dst, List<Pattern> patterns, Tensor src) {
        List<Integer> dstDims = dst.shape.getDimSizes();
        List<Integer> outDims = new ArrayList<>();
        for (Pattern pattern : patterns) {
            outDims.add(pattern.getLength());
        }
        // src is read in the layout of the pattern lengths, so it must hold their product of
        // elements; each goes into dst where getSlice with the same patterns would read from.
        for (int idx = 0; idx < src.data.length; idx++) {
            int[] coords = toCoords(idx, outDims);
            for (int d = 0; d < coords.length; d++) {
                Pattern pattern = patterns.get(d);
                coords[d] = pattern.getOffset() + coords[d] * pattern.getInc();
            }
            dst.data[toIndex(coords, dstDims)] = src.data[idx];
        }
    }

    /**
     * Moves the lanes of a vector into a new dim 0: each dim simdIdxs[k] is split by simdSizes[k]
     * (which must divide it), element v * simdSizes[k] + l_k of that dim going to vector v, lane
     * part l_k. The lane parts of the last listed dim run fastest within a vector.
     */
    public static Tensor scalar2simd(Tensor in, List<Integer> simdIdxs, List<Integer> simdSizes) {
        List<Integer> inDims = in.shape.getDimSizes();
        List<Integer> outDims = new ArrayList<>(inDims);
        int nofLanes = 1;
        for (int k = 0; k < simdIdxs.size(); k++) {
            int dim = simdIdxs.get(k);
            // Checked first because the integer division below would drop any remainder.
            TestOptions.getInstance().assertion(inDims.get(dim) % simdSizes.get(k) == 0,
                    "Tensor.scalar2simd: dim " + dim + " of size " + inDims.get(dim) + " is not divided by " + simdSizes.get(k));
            outDims.set(dim, inDims.get(dim) / simdSizes.get(k));
            nofLanes *= simdSizes.get(k);
        }
        // Inserting the lane dim at 0 shifts the original dims up by one, which is why inCoords is
        // taken from index 1.
        outDims.add(0, nofLanes);
        int[] outData = new int[in.data.length];
        for (int idx = 0; idx < outData.length; idx++) {
            int[] outCoords = toCoords(idx, outDims);
            int[] inCoords = Arrays.copyOfRange(outCoords, 1, outCoords.length);
            int lane = outCoords[0];
            // Decomposes the lane number with the last listed dim fastest; for input [8], simdIdxs
            // [0] and simdSizes [4], outDims are [4,2] and output (lane 1, vector 1) reads input
            // 1*4+1 = 5.
            for (int k = simdIdxs.size() - 1; k >= 0; k--) {
                int dim = simdIdxs.get(k);
                int laneK = lane % simdSizes.get(k);
                lane /= simdSizes.get(k);
                inCoords[dim] = inCoords[dim] * simdSizes.get(k) + laneK;
            }
            outData[idx] = in.data[toIndex(inCoords, inDims)];
        }
        return in.withData(new Shape(outDims), outData);
    }

    /**
     * Pads simdAxis up to whole vectors of simd lanes (with zeros) and moves the lanes into a new
     * dim 0.
     */
    public Tensor tensorLogicToPhysical(Tensor in, int simdAxis, int simd) {
        // Uses only in, not this tensor's fields; the pad count from Calc.getPadRequired is
        // appended after simdAxis with value 0 before that axis is split into simd lanes.
        int pad = Calc.getPadRequired(in.getDimSize(simdAxis), simd);
        Tensor padded = padding(in, simdAxis, 0, pad, 0);
        return scalar2simd(padded, Arrays.asList(simdAxis), Arrays.asList(simd));
    }
}
