/*
 * Sizes grouped-convolution routines and rearranges their coefficients into SIMD-wide matrices.
 * getDecompositionType and getFlnType pick a variant from kernel size, group count and bit widths.
 * The DecompositionType passed back in then sets the coefficient width and the small-matrix size
 * used by coeffPrepGeneralGroup and by the split into small matrices. Both layouts put each kernel
 * tap in its own block of SIMD rows and add a second copy shifted down by k blocks. Exponents
 * follow the same column order and are repeated over the SIMD rows. No state is kept between
 * calls.
 */
package evsaTec.advisors.lynx.flns.convGrOptQrQ;

import static java.util.Arrays.asList;

import evsaTec.advisors.common.flns.convGrQrQ.AdvisorInterface;

import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Pattern;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P.DecompositionType;

import services.conv.ConvRoutineParams;

/**
 * Inherits the rest of its advisor behaviour from the convQReluQ advisor and overrides the
 * grouped-convolution answers below.
 */
public class Advisor extends evsaTec.advisors.lynx.flns.convQReluQ.Advisor implements AdvisorInterface {
    @Override
    public ConvRoutineParams getUsedRoutine(int kh, int kw, int ichs32, int ochs8, int coeffSimd, int ifmapSimd, boolean unsignedMatrixMulConv) {
        int usedKh;
        int usedkW;
        int usedIch32;
        int usedOch8;
        boolean kernelIs3OrKernelIs5 = (kh == 3 && kw == 3) || (kh == 5 && kw == 5);
        if (kernelIs3OrKernelIs5 && coeffSimd == 32) {
            usedKh = 1;
            usedkW = 1;
            usedIch32 = 1;
            usedOch8 = getOutCFromCoeffShapeToOutShapeIn32BIts(64);
        } else {
            usedKh = 1;
            usedkW = 1;
            usedIch32 = 1;
            usedOch8 = getOutCFromCoeffShapeToOutShapeIn32BIts(128);
        }
        return new ConvRoutineParams(usedKh, usedkW, usedIch32, usedOch8);
    }

    /**
     * Halves the coefficient-shape output count and makes groups of 8 by integer division, so 64
     * gives 4 and 128 gives 8; uneven values truncate, e.g. 100 gives 50 / 8 = 6.
     */
    private int getOutCFromCoeffShapeToOutShapeIn32BIts(int coutInCoeffShape) {
        return ((int) (coutInCoeffShape * 0.5)) / 8;
    }

    /**
     * Multiplies by 8 and by 2, so the 4 and 8 from the previous helper map back to 64 and 128.
     */
    private int getOutCFromOutShapeToCoeffShapeNotInSImd(int coutInCoeffShape) {
        return coutInCoeffShape * 8 * 2;
    }

    @Override
    public double coeffOchFactor(List<Integer> coeffShape) {
        // When dimension 1 is not 1, dimension 0 is divided by 32 in integer arithmetic before
        // widening to double, so 48 gives 1.0 and 16 gives 0.0; otherwise the factor is fixed at
        // 0.5.
        if (coeffShape.get(1) != 1) {
            return coeffShape.get(0) / 32;
        } else {
            return 0.5;
        }
    }

    @Override
    public int getNumOfCoeffOchGroups(ConvRoutineParams convRoutineParams, double coeffOchFactor) {
        // The count comes only from the routine's ochs8 times 16, so the 4 or 8 from
        // getUsedRoutine becomes 64 or 128; the factor argument plays no part.
        return getOutCFromOutShapeToCoeffShapeNotInSImd(convRoutineParams.getOchs8());
    }

    @Override
    public Tuple2<Etensor, Integer> coeffPrepGeneralGroup(Etensor coeffOrig,
            DecompositionType decompositionType,
            int coeffOchGranularity) throws RuntimeException {
        // Groups are placed in small matrices along a diagonal structure; the second row of small
        // matrices is shifted by k so that the sub tensors sum up (diagonal groups sum).
        // nofGroups is padded to a multiple of 32 (for SIMD)
        int cinPerGroup = coeffOrig.getMant().getDimSize(2);
        // Mantissa dimensions are read as kernel size k at 0, input channels per group at 2,
        // outputs per group at 3 and the group count at 4.
        int coutPerGroup = coeffOrig.getMant().getDimSize(3);
        // Also the fallback, together with a small-matrix size of 2, when the decomposition type
        // matches none of the branches below.
        int coeffNbits = 8; // DEFAULT
        int k = coeffOrig.getMant().getDimSize(0);
        // Each output channel of each group becomes its own group here, e.g. 2 outputs per group
        // over 32 groups give 64.
        int nofGroupsBeforePad = coutPerGroup * coeffOrig.getMant().getDimSize(4);
        // Swapping dimensions 0 and 1 before flattening makes the tap index dim1 * k + dim0 of the
        // original tensor, so original dimension 0 varies fastest, as getSmallMatrix also assumes.
        Etensor coeffPermuted = Etensor.permute(coeffOrig, Arrays.asList(1, 0, 2, 3, 4));
        // reshaping to fit the decomposition mat mult
        Etensor coeffBeforePad = Etensor.reshape(coeffPermuted, Shape.of(k * k, cinPerGroup, nofGroupsBeforePad),
                Shape.of(1, cinPerGroup, nofGroupsBeforePad));
        // A multiple of 32 is also divisible by every small-matrix size used here (1, 2 or 4), so
        // the integer divisions by smallMatrixSize below drop no groups.
        int groupdPadRequired = Calc.getPadRequired(nofGroupsBeforePad, 32);
        Etensor coeff = Etensor.padding(coeffBeforePad, 2, 0, groupdPadRequired, 0, 0, true);
        int nofGroups = coeff.getMant().getDimSize(2);
        int smallMatrixSize = 2;
        // Each type fixes the coefficient width and how many groups share one small matrix; the
        // mixed 4Bx8B types keep 4-bit coefficients but use half the size of the matching 4-bit
        // type.
        if (decompositionType.equals(DecompositionType.DW_3x3_4B)) {
            coeffNbits = 4;
            smallMatrixSize = 4;
        } else if (decompositionType.equals(DecompositionType.DW_3x3_8B)) {
            coeffNbits = 8;
            smallMatrixSize = 2;
        } else if (decompositionType.equals(DecompositionType.DW_5x5_4B)) {
            coeffNbits = 4;
            smallMatrixSize = 2;
        } else if (decompositionType.equals(DecompositionType.DW_5x5_8B)) {
            coeffNbits = 8;
            smallMatrixSize = 1;
        } else if (decompositionType.equals(DecompositionType.DW_3x3_4Bx8B)) {
            coeffNbits = 4;
            smallMatrixSize = 2;
        } else if (decompositionType.equals(DecompositionType.DW_5x5_4Bx8B)) {
            coeffNbits = 4;
            smallMatrixSize = 1;
        }
        // SIMD rows span 256 bits here, so 4-bit coefficients give 64 rows and 8-bit ones give 32.
        int simdSize = 256 / coeffNbits;
        int nofBigGroups = nofGroups / smallMatrixSize;
        // Slots for small matrices down the SIMD rows, e.g. DW_3x3_4B gives 64 / 4 = 16 slots,
        // enough for 9 taps plus a shift of 3, and DW_5x5_8B gives 32 / 1 = 32, enough for 25 plus
        // 5.
        int nofMatricesW = simdSize / smallMatrixSize;
        // Two column blocks: the unshifted copy and the copy shifted down by k slots.
        int nofMatricesH = 2;
        int groupsPerSmallMatrix = smallMatrixSize;
        int matSizeDivideByCinPerGroup = smallMatrixSize / cinPerGroup;
        List<Tensor> allGroupsTensorList = new ArrayList<>();
        for (int bigGroup = 0; bigGroup < nofBigGroups; bigGroup++) {
            // Takes the smallMatrixSize consecutive groups of this big group along dimension 2 of
            // the padded tensor.
            Etensor curCoeff = coeff.getSlice(2, bigGroup * groupsPerSmallMatrix, 1, groupsPerSmallMatrix);
            // Starts at zero, so slots outside the taps and unused cells stay zero; the width of 2
            // * smallMatrixSize gives one block per column copy.
            Tensor bigGroupMatrix = Tensor.getConst(Shape.of(simdSize, 2 * smallMatrixSize), 0, coeffNbits);
            // bigGroup matrix structure: two columns of small matrices,
            // the second one shifted down by k
            // M . . .
            // . . M .
            for (int matHIdx = 0; matHIdx < nofMatricesH; matHIdx++) {
                // matHIdx only takes 0 or 1, so floorMod leaves it unchanged and the offset is 0
                // for the first column block and k for the second.
                int wOffset = (Math.floorMod(matHIdx, 2)) * k; // The diagonal structure
                for (int matWIdx = 0; matWIdx < nofMatricesW; matWIdx++) {
                    Tensor smallMatrix = Tensor.getConst(Shape.of(smallMatrixSize, smallMatrixSize), 0, coeffNbits);
                    // Slot matWIdx holds tap matWIdx - wOffset, e.g. with k = 3 the second block
                    // has tap 0 at slot 3 and tap 8 at slot 11; slots mapping outside 0 to k * k -
                    // 1 stay zero.
                    int kIdx = matWIdx - wOffset;
                    if (kIdx >= 0 && kIdx < k * k) {
                        for (int groupIdx = 0; groupIdx < groupsPerSmallMatrix; groupIdx++) {
                            Tensor curGroupMatrix = curCoeff.getMant()
                                    .getSlice(Pattern.getPatternList(Arrays.asList(kIdx, 0, groupIdx),
                                            Arrays.asList(1, 1, 1), Arrays.asList(1, cinPerGroup, 1)));
                            curGroupMatrix = Tensor.reshape(curGroupMatrix, Shape.of(cinPerGroup, 1));
                            // Groups that share inputs share rows, each in its own column: with
                            // coutPerGroup = 2 and cinPerGroup = 1, groups 0 and 1 go to row 0 and
                            // groups 2 and 3 to row 1.
                            int cinOffset = (groupIdx / coutPerGroup) * cinPerGroup;
                            Tensor.copy(smallMatrix,
                                    Pattern.getPatternList(Arrays.asList(cinOffset, groupIdx), Arrays.asList(1, 1),
                                            Arrays.asList(cinPerGroup, 1)),
                                    curGroupMatrix);
                        }
                    }
                    // Places the small matrix at row matWIdx * smallMatrixSize in column block
                    // matHIdx.
                    Tensor.copy(bigGroupMatrix,
                            Pattern.getPatternList(Arrays.asList(matWIdx * smallMatrixSize, matHIdx * smallMatrixSize),
                                    Arrays.asList(1, 1), Arrays.asList(smallMatrixSize, smallMatrixSize)),
                            smallMatrix);
                }
            }
            allGroupsTensorList.add(bigGroupMatrix);
        }
        // Joining along dimension 1 puts the big groups' column blocks side by side in big-group
        // order, 2 * smallMatrixSize columns each.
        Tensor allGroupsTensor2d = Tensor.cat(1, allGroupsTensorList);
        // Comes to 2 * nofGroups, e.g. 64 padded groups give 128 output columns.
        int cout = allGroupsTensor2d.getTotalSize() / simdSize;
        Tensor reshapedTensorMant = Tensor.reshape(allGroupsTensor2d,
                new Shape(Arrays.asList(simdSize, 1, 1, 1, cout)));
        // Prepare coeff exp
        int[] expData = new int[nofGroups * 2];
        int outIdx = 0;
        // Exponents follow the mantissa column order: each big group's exponents are written once
        // per column block, so with size 2 the order is g0, g1, g0, g1, g2, g3, g2, g3.
        for (int bigIdx = 0; bigIdx < nofGroups / groupsPerSmallMatrix; bigIdx++) {
            int curGroupOffset = bigIdx * groupsPerSmallMatrix;
            for (int i = 0; i < 2; i++) {
                for (int internalGrpIdx = 0; internalGrpIdx < groupsPerSmallMatrix; internalGrpIdx++) {
                    int curGroupIdx = curGroupOffset + internalGrpIdx;
                    // Looks up the exponent by flat index, which is the group index when
                    // cinPerGroup is 1, since the exponent shape is (1, cinPerGroup, padded
                    // groups).
                    int curExpVal = coeff.getExp().getDataElement(curGroupIdx);
                    expData[outIdx] = curExpVal;
                    outIdx++;
                }
            }
        }
        Tensor expTensorNoSimd = new Tensor(Shape.of(1, 1, 1, 1, nofGroups * 2), expData, 8);
        // Repeats the exponent row over all SIMD rows, giving shape (simdSize, 1, 1, 1, 2 *
        // nofGroups) to match the mantissa.
        Tensor expTensor = Tensor.rep(expTensorNoSimd, Shape.of(simdSize, 1, 1, 1, 1));
        Etensor coeffOut = new Etensor(reshapedTensorMant, expTensor);
        // The second element is always 0 here.
        return new Tuple2(coeffOut, 0);
    }

    @Override
    public DecompositionType getDecompositionType(int coeffNbits, int ifmapNbits, int strideH, int strideW,
            int kernelH, int kernelW, int groupSize, int dilatedH, int dilatedW) {
        // Equal coefficient and input widths select a single-width type by kernel size and width;
        // stride, group size and dilation do not affect the choice.
        if (ifmapNbits == coeffNbits) {
            if (kernelH == 3 && kernelW == 3 && coeffNbits == 8) {
                return DecompositionType.DW_3x3_8B;
            } else if (kernelH == 5 && kernelW == 5 && coeffNbits == 8) {
                return DecompositionType.DW_5x5_8B;
            } else if (kernelH == 5 && kernelW == 5 && coeffNbits == 4) {
                return DecompositionType.DW_5x5_4B;
            } else if (kernelH == 3 && kernelW == 3 && coeffNbits == 4) {
                return DecompositionType.DW_3x3_4B;
            }
            // Reached for equal widths with any other kernel or width, e.g. 7x7, or 3x3 at 2 bits,
            // and the caller then gets null.
            return null;
        }
        // Differing widths choose by kernel size alone: 3x3 gives DW_3x3_4Bx8B and any other
        // kernel falls through to DW_5x5_4Bx8B.
        if (kernelH == 3 && kernelW == 3) {
            return DecompositionType.DW_3x3_4Bx8B;
        }
        return DecompositionType.DW_5x5_4Bx8B;
    }

    @Override
    public FlnType getFlnType(int kh, int kw, int gr, int weightsNbits, int ifmapNbits) {
        // The optimized type needs a 3x3 or 5x5 kernel, and any group count above 1 also needs
        // equal weight and input widths.
        boolean nBitsSymetric = (weightsNbits == ifmapNbits);
        boolean kernelIs3Supported = false;
        if (kh == 3 && kw == 3) {
            // gr = 1 is accepted at any widths; with equal widths gr = 2 is accepted at any width
            // and gr = 4 only at 4 bits, so 3x3 with gr = 4 at 8 bits falls back to ConvGrQReluQ.
            if (gr == 1) {
                kernelIs3Supported = true;
            } else if (nBitsSymetric
                    && (gr == 2 || (gr == 4 && weightsNbits == 4))) {
                kernelIs3Supported = true;
            }
        }
        boolean kernelIs5Supported = false;
        if (kh == 5 && kw == 5) {
            // 5x5 accepts gr = 1 at any widths and otherwise only gr = 2 with equal 4-bit widths.
            if (gr == 1) {
                kernelIs5Supported = true;
            } else if (nBitsSymetric && gr == 2 && weightsNbits == 4) {
                kernelIs5Supported = true;
            }
        }
        if (kernelIs3Supported || kernelIs5Supported) {
            return FlnType.ConvGrOptQReluQ;
        }
        return FlnType.ConvGrQReluQ;

    }

    @Override
    public int getOrigKernelH(SbData coeff) {
        // Always 3 whatever the coefficients hold; getOrigKernelW does the same.
        return 3;
    }

    @Override
    public int getOrigKernelW(SbData coeff) {
        return 3;
    }

    @Override
    public boolean isConvGrNewSolution() {
        return true;
    }

    @Override
    public Tuple2<Integer, Integer> getStridesFromOrigStrides(int origStrideH, int OrigStrideW) {
        // Strides pass through unchanged.
        return new Tuple2<>(origStrideH, OrigStrideW);

    }

    Etensor[][] createTensorsListsBySplitingHWToSmallMatrixes(Etensor coeff, DecompositionType decompositionType,
            int simdSize) {

        // Reads kh and kw from mantissa dimensions 0 and 1 and the group count from dimension 4;
        // the assert only runs when assertions are enabled.
        int kh = coeff.getMant().getDimSize(0);
        int kw = coeff.getMant().getDimSize(1);
        assert kh == kw;
        int gr = coeff.getMant().getDimSize(4);
        int matrixSize = getMatrixSize(decompositionType);
        int duplicateValues = 2;
        // simdSize is reused as the number of small-matrix slots, e.g. 64 / 4 = 16 for DW_3x3_4B.
        simdSize = (simdSize / matrixSize);

        // One row per slot and two columns per set of matrixSize groups: column currGr * 2 holds
        // the unshifted copy and currGr * 2 + 1 the copy shifted by k slots; a remainder of gr not
        // divisible by matrixSize is dropped.
        Etensor[][] results = new Etensor[simdSize][(gr / matrixSize) * duplicateValues];

        for (int currGr = 0; currGr < (gr / matrixSize); currGr++) {
            for (int j = 0; j < duplicateValues; j++) {
                boolean isDuplicateValues = j > 0;
                for (int i = 0; i < simdSize; i++) {
                    results[i][currGr * duplicateValues + j] = getSmallMatrix(
                            coeff,
                            decompositionType,
                            currGr,
                            i,
                            isDuplicateValues,
                            kh);
                }
            }
        }

        return results;
    }

    /**
     * Same groups-per-matrix sizes as coeffPrepGeneralGroup for the four single-width types; every
     * other type, including both 4Bx8B types, gets -1.
     */
    private int getMatrixSize(DecompositionType decompositionType) {
        switch (decompositionType) {
            case DW_3x3_4B:
                return 4;
            case DW_5x5_4B:
            case DW_3x3_8B:
                return 2;
            case DW_5x5_8B:
                return 1;
            default:
                return -1;
        }
    }

    private Etensor getSmallMatrix(
            Etensor coeff,
            DecompositionType decompositionType,
            int currGr,
            int currKernel,
            boolean isDuplicateValues,
            int kSize) {

        // e.g. k = 3: the unshifted copy is zero from slot 9 on, and the shifted copy is zero
        // below slot 3 and from slot 12 on.
        boolean isZeroMatrix = (!isDuplicateValues && (currKernel >= (kSize * kSize)))
            || (isDuplicateValues && (currKernel < kSize))
            || (isDuplicateValues && (currKernel >= ((kSize * kSize) + kSize)));

        // the currKernel represents the idx in the big diagonal matrix
        // need to translate this idx to the kh,kw + possible zero matrix
        int tapIdx = isDuplicateValues ? (currKernel - kSize) : currKernel;
        int kh = (tapIdx >= 0 && tapIdx < (kSize * kSize)) ? (tapIdx % kSize) : 0;
        // Taps advance kh first: for k = 3, tap 5 gives kh 2 and kw 1. Slots outside the taps read
        // tap (0, 0).
        int kw = (tapIdx >= 0 && tapIdx < (kSize * kSize)) ? (tapIdx / kSize) : 0;

        // calling the function in order to slice the small matrix
        Etensor smallMatrix = null;
        List<Pattern> sliceCoeffPattern;

        // Slices matrixSize consecutive groups from currGr * matrixSize along dimension 4, one
        // coefficient each at tap (kh, kw), and builds a square matrix of that size; other types
        // leave the result null.
        switch (decompositionType) {
            case DW_3x3_4B:
                sliceCoeffPattern = Pattern.getPatternList(
                        asList(kh, kw, 0, 0, currGr * 4),
                        asList(1, 1, 1, 1, 1),
                        asList(1, 1, 1, 1, 4));
                smallMatrix = getSmallMatrixEtensors(
                        sliceCoeffPattern,
                        coeff,
                        new Shape(asList(4, 4)),
                        decompositionType,
                        isZeroMatrix);
                break;
            case DW_5x5_4B:
            case DW_3x3_8B:
                sliceCoeffPattern = Pattern.getPatternList(
                        asList(kh, kw, 0, 0, currGr * 2),
                        asList(1, 1, 1, 1, 1),
                        asList(1, 1, 1, 1, 2));

                smallMatrix = getSmallMatrixEtensors(
                        sliceCoeffPattern,
                        coeff,
                        new Shape(asList(2, 2)),
                        decompositionType,
                        isZeroMatrix);
                break;

            case DW_5x5_8B:
                sliceCoeffPattern = Pattern.getPatternList(
                        asList(kh, kw, 0, 0, currGr),
                        asList(1, 1, 1, 1, 1),
                        asList(1, 1, 1, 1, 1));
                smallMatrix = getSmallMatrixEtensors(
                        sliceCoeffPattern,
                        coeff,
                        new Shape(asList(1, 1)),
                        decompositionType,
                        isZeroMatrix);
                break;

            default:
                break;
        }

        return smallMatrix;
    }

    private Etensor getSmallMatrixEtensors(List<Pattern> sliceCoeffPattern, Etensor coeff, Shape newTensorShape,
            DecompositionType decompositionType, boolean isZeroMatrix) {

        int mantData[] = null, expData[] = null;

        // The slice is taken even for zero matrices, so their exponents still come from the sliced
        // tap.
        Etensor smallMatrix = coeff.getSlice(sliceCoeffPattern);
        int[] smallMatrixExpData = smallMatrix.getExp().getData();

        switch (decompositionType) {
            case DW_3x3_4B:
                // The four mantissas sit on the diagonal of the row-major 4x4 matrix at flat
                // positions 0, 5, 10 and 15, and a zero matrix gets all 16 zeros.
                mantData = isZeroMatrix ? Calc.getConstArray(newTensorShape.getTotalSize(), 0)
                        : Calc.listTarray(asList(smallMatrix.getMant().getData()[0],
                                0, 0, 0, 0,
                                smallMatrix.getMant().getData()[1], 0, 0, 0, 0,
                                smallMatrix.getMant().getData()[2], 0, 0, 0, 0,
                                smallMatrix.getMant().getData()[3]));

                // Each row carries one exponent: row i repeats exponent i of the slice four times.
                expData = Calc.listTarray(asList(
                        smallMatrixExpData[0], smallMatrixExpData[0], smallMatrixExpData[0], smallMatrixExpData[0],
                        smallMatrixExpData[1], smallMatrixExpData[1], smallMatrixExpData[1], smallMatrixExpData[1],
                        smallMatrixExpData[2], smallMatrixExpData[2], smallMatrixExpData[2], smallMatrixExpData[2],
                        smallMatrixExpData[3], smallMatrixExpData[3], smallMatrixExpData[3], smallMatrixExpData[3]));

                break;

            case DW_5x5_4B:
            case DW_3x3_8B:
                // The 2x2 form of the same layout: mantissas at flat positions 0 and 3, exponents
                // e0, e0, e1, e1 by row.
                mantData = isZeroMatrix ? Calc.getConstArray(newTensorShape.getTotalSize(), 0) : Calc.listTarray(
                        asList(smallMatrix.getMant().getData()[0], 0, 0, smallMatrix.getMant().getData()[1]));

                expData = Calc.listTarray(
                        asList(smallMatrix.getExp().getData()[0], smallMatrix.getExp().getData()[0],
                                smallMatrix.getExp().getData()[1], smallMatrix.getExp().getData()[1]));

                break;

            case DW_5x5_8B:
                mantData = isZeroMatrix ? Calc.getConstArray(newTensorShape.getTotalSize(), 0)
                        : Calc.listTarray(asList(smallMatrix.getMant().getData()[0]));

                // A 1x1 matrix keeps its single exponent even when the mantissa is zeroed.
                expData = Calc.listTarray(asList(smallMatrix.getExp().getData()[0]));

                break;

            default:
                break;
        }
        // Bit widths and signedness of both parts are taken from the input coefficient tensors.
        return new Etensor(
                new Tensor(newTensorShape, mantData, coeff.getMant().getNofBits(), coeff.getMant().isUnsigned()),
                new Tensor(newTensorShape, expData, coeff.getExp().getNofBits(), coeff.getExp().isUnsigned()));
    }

    private Etensor reshapeCoeffAndSetSimd(Etensor coeff, int simdSize) {
        // Folds all elements into simdSize rows, e.g. 2048 elements with 64 rows give 32 columns;
        // mantissa and exponent get the same shape.
        int cout = coeff.getMant().getTotalSize() / simdSize;
        coeff = Etensor.reshape(coeff, new Shape(asList(simdSize, 1, 1, 1, cout)),
                new Shape(asList(simdSize, 1, 1, 1, cout)));
        return coeff;
    }

    @Override
    public int getKernelHSize(ShapeBox convCommonSb) {
        // Reads the integer parameter kernelH of the shape box; getKernelWSize reads kernelW the
        // same way.
        return convCommonSb.getParamData("kernelH").getInt();
    }

    @Override
    public int getKernelWSize(ShapeBox convCommonSb) {
        return convCommonSb.getParamData("kernelW").getInt();
    }

    @Override
    public int getNumOfSums(Shape shape) {
        // Divides the total size by the size of the last dimension, leaving the product of all
        // other dimensions, e.g. shape (2, 3, 4) gives 24 / 4 = 6.
        return shape.getTotalSize() / shape.getDimSizes(shape.getNumOfDim() - 1);
    }

    @Override
    public boolean dilationOptimizationCase(int kH, int kW) {
        // Never applies for this advisor, whatever the kernel size.
        return false;
    }

    @Override
    public boolean copyLut() {
        return true;
    }

}
