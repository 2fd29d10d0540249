/*
 * Static helpers that turn tensor descriptions and float tensors into the mant/exp pair form used
 * by the converter, and that do the arithmetic around it. Descriptor building runs from a flp
 * descriptor or an Etensor through createDescriptor into calcTd and calcExpAfterMantTd. Those
 * split off the leading simd dimension and turn byte addresses into 32-byte vector addresses,
 * while createDTensorDescriptor builds the DTensorDesc form. tensorFlpToEtensor quantizes a
 * TensorFlp into an Etensor, then permutes and pads it. The remaining helpers rescale mant values
 * between bit widths and exps, build node graphs from a FlnInfoFxp, pick a kernel granularity, fix
 * bias exps and pad flat arrays.
 */
package network.parser.general;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import converter.stages.sb.blocks.ConstSb;
import converter.stages.sb.blocks.EndSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.StartSb;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorDescFlpAfterPhy;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.NodeGraph;
import services.lut.nlLut;

/**
 * Holds only static methods and one constant, so no state is shared between calls.
 */
public class Services {
    /**
     * Bytes in one memory vector: byte addresses are divided by it to get vector addresses, and
     * extra L2 regions are sized in multiples of it.
     */
    private static final int nofBytesPerVec = 32;

    /**
     * Create descriptor etensor descriptor.
     *
     * @param descFlp    the desc flp
     * @param simdIdx    the simd idx
     * @param simd       the simd
     * @param etensorType    the etensor type
     * @param dataType    the data type
     * @return the etensor descriptor
     */
    public static EtensorDescriptor createDescriptor(TensorDescFlp descFlp, int simdIdx, int simd, EtensorType etensorType, DataType dataType) {
        // The mant shape is the flp shape with the simd axis counted in vectors, rounded up, plus
        // a leading dimension of size simd; e.g. shape [10, 20, 3] with simdIdx 1 and simd 16
        // gives [16, 10, 2, 3].
        List<Integer> mantDims = new ArrayList<Integer>(descFlp.getShape());
        mantDims.set(simdIdx, (int) Math.ceil(((double) mantDims.get(simdIdx)) / simd));
        mantDims.add(0, simd);
        Shape mantShape = new Shape(mantDims);

        // The default exp shape holds one exp per simd lane: simd first, then a 1 for each other
        // mant dimension, e.g. [16, 1, 1, 1].
        List<Integer> expDims = new ArrayList<>();
        expDims.addAll(Collections.nCopies(mantShape.getNumOfDim(), 1));
        expDims.set(0, simd);
        Shape expShape = new Shape(expDims);
        expDims.set(0, simd);
        // With more than one ml, the exp shape follows the descriptor's ml shape, split along the
        // simd axis the same way as the mant; the cast requires descFlp to be a
        // TensorDescFlpAfterPhy in this case.
        if (descFlp.getMl().size() > 1) {
            List<Integer> mlShape = ((TensorDescFlpAfterPhy) descFlp).getMlShape();;
            expDims = new ArrayList<Integer>(mlShape);
            expDims.set(simdIdx, (int) Math.ceil(((double) expDims.get(simdIdx)) / simd));
            expDims.add(0, simd);
            expShape = new Shape(expDims);
        }

        int mantByteAddr;
        int expByteAddr;
        // Dynamic data keeps its mant at the dynamic address and its exp at the static address.
        // Static data puts its mant at the static address, and the 0 given for the exp goes unused
        // because the static path places the exp right after the mant.
        if (dataType.equals(DataType.Dynamic)) {
            mantByteAddr = descFlp.getDynamicAddr();
            expByteAddr = descFlp.getStaticAddr();
        } else {
            mantByteAddr = descFlp.getStaticAddr();
            expByteAddr = 0;
        }
        int mantNumOfBits = descFlp.getNBits();
        // Exps get at least 8 bits: a 4-bit mant gets 8-bit exps and a 16-bit mant gets 16-bit
        // exps.
        int expNumOfBits = Math.max(8, (mantNumOfBits));
        // simdIdx + 1 counts the prepended simd dimension; calcTd subtracts 1 again after dropping
        // that dimension, so the stored index refers to the original axis.
        EtensorDescriptor etensorDescriptor = createDescriptor(mantShape, mantNumOfBits,
                expShape, expNumOfBits, mantByteAddr, expByteAddr, etensorType, dataType, simdIdx + 1, descFlp.getUnsigned());
        return etensorDescriptor;
    }
    /**
     * Builds a static descriptor from an existing Etensor's shapes, bit widths and mant
     * signedness. Unlike the flp overload, simdIdx is passed on unchanged, so callers give the
     * index in a shape that already includes the leading simd dimension.
     */
    public static EtensorDescriptor createDescriptor(Etensor etensor, int mantByteAddr, EtensorType etensorType, int simdIdx) {
        Tensor mant = etensor.getMant();Tensor exp = etensor.getExp();
        EtensorDescriptor descriptor = createDescriptor(mant.getShape(), mant.getNofBits(),
                exp.getShape(),exp.getNofBits(),mantByteAddr,0,etensorType,DataType.Static, simdIdx, mant.isUnsigned());
        return descriptor;
    }

    /**
     * Create descriptor etensor descriptor.
     *
     * @param mantScalarShape the mant scalar shape
     * @param mantNbits       the mant nbits
     * @param expScalarShape  the exp scalar shape
     * @param expNbits        the exp nbits
     * @param mantByteAddr    the mant byte addr
     * @param expByteAddr     the exp byte addr
     * @param etensorType     the etensor type
     * @param dataType        the data type
     * @param simdIdx         the simd idx
     * @param unsignedFlag    the unsigned flag of the mant
     * @return the etensor descriptor
     */
    public static EtensorDescriptor createDescriptor(Shape mantScalarShape, int mantNbits, Shape expScalarShape, int expNbits,
                                                     int mantByteAddr, int expByteAddr, EtensorType etensorType, DataType dataType, int simdIdx, boolean unsignedFlag) {
        // The mant starts in the L2 bank; only FLP_NONE moves it to NONE below.
        TensorDescriptor mantDesc = calcMantTd(mantScalarShape, mantNbits, mantByteAddr, simdIdx);
        mantDesc.unsigned = unsignedFlag;
        // The exp bank follows the etensor type: VIRTUAL for FLP_VIRTUAL, NONE for FXP and
        // FLP_NONE, and L2 otherwise. calcTd and calcExpAfterMantTd give NONE and VIRTUAL banks a
        // null address.
        MemBankNames expMemBank = MemBankNames.L2;
        if (etensorType.equals(EtensorType.FLP_VIRTUAL)) {
            expMemBank = MemBankNames.VIRTUAL;
        } else if (etensorType.equals(EtensorType.FXP)) {
            expMemBank = MemBankNames.NONE;
        } else if (etensorType.equals(EtensorType.FLP_NONE)) {
            mantDesc.setMemBankName(MemBankNames.NONE);
            expMemBank = MemBankNames.NONE;
        }
        TensorDescriptor expDesc;
        // Static data stores the exp in the vectors right after the mant, so its address comes
        // from the mant descriptor; any other data type uses expByteAddr.
        if (dataType.equals((DataType.Static))) {
            expDesc = calcExpAfterMantTd(mantDesc, expScalarShape, expNbits, expMemBank, simdIdx);
        } else {
            expDesc = calcTd(expByteAddr, expScalarShape, expNbits, expMemBank, simdIdx);
        }

        // The mant base is cleared only after the exp descriptor is built, because
        // calcExpAfterMantTd reads the mant base to place the exp.
        if (etensorType.equals(EtensorType.FLP_NONE)) {
            mantDesc.setBase(null);
        }

        EtensorDescriptor descriptor = new EtensorDescriptor(mantDesc, expDesc, etensorType);
        return descriptor;
    }

    /**
     * Create d tensor descriptor.
     *
     * @param etensor     the etensor
     * @param simdIdx     the simd idx
     * @param fixedMlAxis the first logic axis the exps are spread over
     * @param dynamicAddr the dynamic addr
     * @param axisList    the axis list
     * @param prePad      the pre pad
     * @param postPad     the post pad
     * @return the d tensor descriptor
     */
    public static DTensorDesc createDTensorDescriptor(Etensor etensor, int simdIdx, int fixedMlAxis, int dynamicAddr, List<Integer> axisList, List<Integer> prePad, List<Integer> postPad) {
        Tensor mantTensor = etensor.getMant();
        Tensor expTensor = etensor.getExp();
        int nofDim = mantTensor.getShape().getNumOfDim();
        // Lanes per vector: a vector holds 256 bits, which equals nofBytesPerVec * 8, so 8-bit
        // mants give 32 lanes and 16-bit mants give 16.
        int simd = 256/mantTensor.getNofBits();

        // The simd axis is counted in whole vectors; e.g. 70 elements with 32 lanes need 26
        // padding elements and take 3 vectors.
        int logicSizeInSimd = mantTensor.getShape().getDimSizes(simdIdx);
        int simdPad = getPadRequired(logicSizeInSimd, simd);
        int simdAxisPhySizeVecs = (logicSizeInSimd + simdPad) / simd;
        // phySimdAxis is the position of the logical simd axis within axisList, that is, its index
        // in physical order.
        int phySimdAxis = axisList.indexOf(simdIdx);
        // The physical shape is the logical shape minus pre and post padding, reordered by
        // axisList; its simd axis is then replaced by the vector count.
        List<Integer> noPrePad = Calc.vecSubtract(mantTensor.getShape().getDimSizes(), prePad);
        List<Integer> noPad = Calc.vecSubtract(noPrePad, postPad);
        List<Integer> phyShape = Calc.reorder(noPad, axisList);
        phyShape.set(phySimdAxis, simdAxisPhySizeVecs);
        // Valid lanes in the last vector: 70 elements with 32 lanes leave 6, while an exact
        // multiple such as 64 gives 0, which is mapped to a full 32.
        int nofElementsLastVec = Math.floorMod(logicSizeInSimd, simd);
        nofElementsLastVec = (nofElementsLastVec == 0) ? simd : nofElementsLastVec;
        DSimdAxis dSimdAxis = new DSimdAxis(phySimdAxis, nofElementsLastVec, simd, phyShape.get(phySimdAxis));
        List<Integer> phyPrePad = Calc.reorder(prePad, axisList);
        List<Integer> phyPostPad = Calc.reorder(postPad, axisList);
        DLogicInfo dLogicInfo = new DLogicInfo(Arrays.asList(dSimdAxis), phyPrePad, phyPostPad);

        // Exps are spread over consecutive logical axes from fixedMlAxis on, and each axis is
        // taken while the product of the taken sizes is still below the exp count. E.g. 12 exps
        // over dims 3, 4, 5 take the first two axes (product 3, then 12) and skip the third. Each
        // taken axis is recorded by its physical index.
        List<Integer> phyQinfoAxesNotOrdered = new ArrayList<>();
        List<Integer> qInfoShape = Calc.getConstList(nofDim, 1);
        int product = 1;
        // A single exp spreads over no axis, which leaves phyQinfoAxes empty.
        if (expTensor.getData().length > 1) {
            for (int logicAxis = fixedMlAxis; logicAxis < nofDim; logicAxis++) {
                if (product < expTensor.getData().length) {
                    int dimSize = mantTensor.getShape().getDimSizes(logicAxis);
                    qInfoShape.set(logicAxis, dimSize);
                    phyQinfoAxesNotOrdered.add(axisList.indexOf(logicAxis));
                    product *= dimSize;
                }
            }
        }
        int phyNofDim = mantTensor.getShape().getNumOfDim();
        // Sorts the recorded physical axes into ascending order by scanning every physical index.
        List<Integer> phyQinfoAxes = new ArrayList<>();
        for (int phyAxis = 0; phyAxis < phyNofDim; phyAxis++) {
            if (phyQinfoAxesNotOrdered.contains(phyAxis)) {
                phyQinfoAxes.add(phyAxis);
            }
        }
        // One min/max pair per exp, symmetric at plus and minus 2^exp; e.g. exp 3 gives [-8, 8].
        List<DMinMax> dMinMaxList = new ArrayList<>();
        if (expTensor.getData().length == 1) {
            double ml = Math.pow(2, expTensor.getDataElement(0));
            dMinMaxList.add(new DMinMax(-ml, ml));
        } else {
            for (int expIdx = 0; expIdx < expTensor.getData().length; expIdx++) {
                double ml = Math.pow(2, expTensor.getDataElement(expIdx));
                dMinMaxList.add(new DMinMax(-ml, ml));
            }
        }
        DQinfo dQinfo = new DQinfo(dMinMaxList, phyQinfoAxes, mantTensor.getNofBits(), mantTensor.isUnsigned());
        // The dynamic byte address becomes a vector address by integer division by 32.
        int vecAddress = dynamicAddr / nofBytesPerVec;
        // memInc holds each physical axis's stride in vectors, with axis 0 fastest: phyShape [3,
        // 4, 5] gives [1, 3, 12].
        List<Integer> memInc = new ArrayList<>();
        int prevProduct= 1;
        for (int axis = 0; axis < nofDim; axis++) {
            memInc.add(prevProduct);
            prevProduct *= phyShape.get(axis);
        }
        DMemInfo dMemInfo = new DMemInfo(true, MemBankNames.L2, memInc, vecAddress);
        DTensorDesc dTensorDesc = new DTensorDesc(phyShape, dQinfo, dMemInfo, dLogicInfo);
        return dTensorDesc;
    }

    /**
     * Calc mant td tensor descriptor.
     *
     * @param mantScalarShape the mant scalar shape
     * @param mantNbits       the mant nbits
     * @param mantByteAddr    the mant byte addr
     * @return the tensor descriptor
     */
    public static TensorDescriptor calcMantTd(Shape mantScalarShape, int mantNbits, int mantByteAddr, int simdIdx) {
        // Goes to calcTd with the L2 bank; the unsigned flag is left false here, and
        // createDescriptor sets it afterwards.
        TensorDescriptor mantDesc = calcTd(mantByteAddr, mantScalarShape, mantNbits, MemBankNames.L2, simdIdx);
        return mantDesc;
    }

    /**
     * Calc exp after mant td tensor descriptor.
     *
     * @param mantTd         the mant td
     * @param expScalarShape the exp scalar shape
     * @param expNbits       the exp nbits
     * @param memBank        the mem bank
     * @param simdIdx        the simd idx
     * @return the tensor descriptor
     */
    public static TensorDescriptor calcExpAfterMantTd(TensorDescriptor mantTd, Shape expScalarShape, int expNbits, MemBankNames memBank, int simdIdx) {
        // Follows the same layout rule as calcTd: dimension 0 of expScalarShape is the simd width,
        // and the rest is the vector shape, whose dim distances become the memory increments.
        Shape expShape = expScalarShape.getSubShape(1);
        List<Integer> expMemInc = new ArrayList<>(expShape.getDimDistances());
        int expSimd = expScalarShape.getDimSizes(0);
        List<Integer> expDataPaths = new ArrayList<>();
        // The exp starts right after the mant, at the mant base plus the total size of the mant
        // vector shape, in the same units as the mant base. NONE and VIRTUAL banks get no address.
        Integer expAddr = mantTd.getBase() + mantTd.getShape().getTotalSize();
        if (memBank.equals(MemBankNames.NONE) || memBank.equals(MemBankNames.VIRTUAL)) {
            expAddr = null;
        }
        TensorDescriptor expDesc = new TensorDescriptor(expShape, expMemInc, expNbits, expSimd, simdIdx - 1, memBank, expDataPaths, expAddr);
        return expDesc;
    }

    /**
     * Calc td tensor descriptor.
     *
     * @param byteAddr    the byte addr
     * @param scalarShape the scalar shape
     * @param nbits       the nbits
     * @param memBank     the mem bank
     * @param simdIdx     the simd idx
     * @return the tensor descriptor
     */
    public static TensorDescriptor calcTd(Integer byteAddr, Shape scalarShape, int nbits, MemBankNames memBank, int simdIdx) {
        // Shorthand for a descriptor with the unsigned flag false.
        return calcTd(byteAddr, scalarShape, nbits, memBank, simdIdx, false);
    }
    public static TensorDescriptor calcTd(Integer byteAddr, Shape scalarShape, int nbits, MemBankNames memBank, int simdIdx, boolean unsignedFlag) {
        // Dimension 0 of the scalar shape is the simd width and the rest forms the vector shape;
        // simdIdx - 1 turns an index counted with the simd dimension into one within the vector
        // shape.
        Shape vecShape = scalarShape.getSubShape(1);
        List<Integer> memInc = new ArrayList<>(vecShape.getDimDistances());
        int simd = scalarShape.getDimSizes(0);
        List<Integer> dataPaths = new ArrayList<>();
        // The address is converted before the bank check; NONE and VIRTUAL banks then replace it
        // with null.
        Integer vecAddr = byteAddrToVecAddr(byteAddr);
        if (memBank.equals(MemBankNames.NONE) || memBank.equals(MemBankNames.VIRTUAL)) {
            vecAddr = null;
        }
        TensorDescriptor desc = new TensorDescriptor(vecShape, memInc, nbits, simd, simdIdx - 1, memBank, dataPaths, vecAddr);
        desc.unsigned = unsignedFlag;
        return desc;
    }

    /**
     * Integer division, so every byte inside a vector maps to that vector: bytes 64 to 95 all give
     * vector 2.
     */
    public static int byteAddrToVecAddr(int byteAddr) {
        return byteAddr / nofBytesPerVec;
    }

    /**
     * Tensor flp to etensor etensor.
     *
     * @param flp the flp
     * @return the etensor
     */
    public static Etensor tensorFlpToEtensor(TensorFlp flp) {
        // Defaults to no serialization info, which selects the reversing permutation below, and to
        // quantization checking.
        return tensorFlpToEtensor(flp, false, true);
    }

    /**
     * Tensor flp to etensor etensor.
     *
     * @param flp                      the flp
     * @param useSerializationInfo     the flag for if to use serialization or not. false for "ofmap", true for "ifmap" and "ethier"
     * @return the etensor
     */
    public static Etensor tensorFlpToEtensor(TensorFlp flp, boolean useSerializationInfo) {
        // Keeps quantization checking on.
        return tensorFlpToEtensor(flp, useSerializationInfo, true);
    }

    /**
     * Tensor flp to etensor etensor.
     *
     * @param flp                      the flp
     * @param useSerializationInfo     the flag for if to use serialization or not. false for "ofmap", true for "ifmap" and "ethier"
     * @param checkQuantization true if the tool is checking if the flp tensor is quantized with the ml its defined already using the tensor data -
     *                          e.g., its mant*2^exp. If false, overrides the test flpToInt tests using this mechanism, and creates mant if the flp tensor by division the value by ml
     * @return the etensor
     */
    public static Etensor tensorFlpToEtensor(TensorFlp flp, boolean useSerializationInfo, boolean checkQuantization) {
        int nofBits = flp.getNBits();
        int nofDims = flp.getShape().size();
        boolean unsigned = flp.getDesc().getUnsigned();
        // We want exp to be the same size of mant, but without the axes that are separating the different exps
        List<Integer> mlOrigDims = Calc.getConstList(nofDims, 1);
        int exp[];
        // The exps tensor saved as a vector that represents a vector of the non-ml axes
        int mlSize = flp.getMl().size();
        int mlAxis = flp.getDesc().getFixedMlAxis();
        // A single ml gives a single exp, ceil(log2(ml)); e.g. ml 6 gives 3 and ml 0.3 gives -1.
        if (mlSize == 1) {
            exp = new int[1];
            exp[0] = (int) Math.ceil(Calc.log2(flp.getMl().get(0)));
        } else {
            // With one ml per data element, the exp takes the full data shape; otherwise only the
            // fixed ml axis keeps its size, so shape [4, 5, 6] with ml axis 2 gives exp dims [1,
            // 1, 6].
            if  (mlSize == flp.getData().length) {
                mlOrigDims = new ArrayList<>(flp.getShape());
            } else {
                // only the ml axis gets a non one size in exp
                mlOrigDims.set(mlAxis, flp.getShape().get(mlAxis));
            }
            // The exp array is sized by the product of the exp dims; entries from mlSize on stay
            // 0, the default for a new int array.
            int mlSizeRequired = Calc.vecProduct(mlOrigDims);
            exp = new int[mlSizeRequired];
            for (int idx = 0; idx < mlSize; idx++) {
                exp[idx] = (int) Math.ceil(Calc.log2(flp.getMl().get(idx)));
            }
        }
        // 2-bit and 4-bit mants get 8-bit exps; any other width reuses the mant width.
        int expNofBits = ((flp.getNBits() == 4) || (flp.getNBits() == 2)) ? 8 : flp.getNBits();
        // The exp and mant dims are both reversed so that the last flp axis comes first in the
        // Tensor shapes; the permutation below reorders them.
        Collections.reverse(mlOrigDims);
        Tensor expOrig = new Tensor(new Shape(mlOrigDims), exp, expNofBits);
        List<Integer> mantOrigDims = new ArrayList<Integer>(flp.getShape());
        Collections.reverse(mantOrigDims);
        Shape mantOrigShape = new Shape(mantOrigDims);
        int[] mantData;
        // A single exp quantizes all the data against the one ml; otherwise the per-ml overload is
        // used, and only that overload takes checkQuantization. In both calls, recurrent values
        // switch on a flag when they are not empty.
        if (expOrig.getTotalSize() == 1) {
            mantData = flp.flpToInt(flp.getData(), flp.getMl().get(0), nofBits, unsigned, true, !flp.getDesc().getRecurrentValues().isEmpty());
        } else {
            mantData = flp.flpToInt(nofBits, unsigned, !flp.getDesc().getRecurrentValues().isEmpty(), checkQuantization);
        }
        Tensor mant = new Tensor(mantOrigShape, mantData, flp.getNBits());
        mant.setUnsigned(unsigned);
        Etensor origEtensor = new Etensor(mant, expOrig);
        // Serialize the tensor to brain format
        List<Integer> permuteDims;
        // With serialization info, entry i of the permutation is nofDims - 1 - axisList[i], which
        // maps each physical axis to its place in the reversed dims; e.g. nofDims 3 and axisList
        // [2, 0, 1] give [0, 2, 1]. Without it, the permutation comes from Calc.getSeries starting
        // at nofDim - 1 with -1.
        if (useSerializationInfo) {
            permuteDims = Calc.vecSubtract((new ArrayList<Integer>(Calc.getConstList(nofDims, nofDims - 1))), (new ArrayList<Integer>(flp.getDesc().getAxisList())));
        } else {
            permuteDims = Calc.getSeries(origEtensor.getNofDim() - 1, -1, mant.getNofDim());
        }

        Etensor permuted = Etensor.permute(origEtensor, permuteDims);
        ArrayList<Integer> prePad = new ArrayList<>(flp.getDesc().getPrePad());
        ArrayList<Integer> postPad = new ArrayList<>(flp.getDesc().getPostPad());
        Etensor paddedEtensor;
        // Padding is skipped when every pre and post pad is zero. Otherwise the logical pad lists
        // are put in physical order and the etensor is padded, with padExpFlag false for every
        // axis.
        if ((Calc.isAllEqualTo(prePad,0)) && (Calc.isAllEqualTo(postPad,0))) {
            paddedEtensor = permuted;
        } else {
            ArrayList<Integer> prePadPhy = new ArrayList<>(FlnInfoFxp.logicIndicesToPhyIndices(flp.getDesc(), prePad));
            ArrayList<Integer> postPadPhy = new ArrayList<>(FlnInfoFxp.logicIndicesToPhyIndices(flp.getDesc(), postPad));
            List<Boolean> padExpFlag = Calc.getConstList(flp.getDesc().getShape().size(), false);
            paddedEtensor = Etensor.padding(permuted, prePadPhy, postPadPhy, 0, 0, padExpFlag);
        }
        return paddedEtensor;
    }

    /**
     * reshapes an Etensor
     *
     * @param etensor  the etensor to reshape
     * @param mantShape the new shape of mant
     * @param expShape  the new shape of exp
     *
     * @return the new etensor
     */
    public static Etensor reshape(Etensor etensor, Shape mantShape, Shape expShape) {
        // The assertions compare element counts only, and they run only when assertions are
        // enabled. Only the shapes change: mant and exp data, bit widths and the mant signedness
        // carry over.
        assert (mantShape.getTotalSize() == etensor.getMant().getTotalSize()) : "mantShape totalSize is illegal";
        assert (expShape.getTotalSize() == etensor.getExp().getTotalSize()) : "expShape totalSize is illegal";
        Tensor newMant = new Tensor(mantShape, etensor.getMant().getData(), etensor.getMant().getNofBits());
        newMant.setUnsigned(etensor.getMant().isUnsigned());
        Tensor newExp = new Tensor(expShape, etensor.getExp().getData(), etensor.getExp().getNofBits());
        return new Etensor(newMant, newExp);
    }

    /**
     * Widens the exp along one axis to the mant's size there by tiling. E.g. exp [1, 1, 1, 1],
     * mant [16, 4, 4, 8] and repExpDim 3 give a repeat shape and an exp of [1, 1, 1, 8]. The mant
     * is reused unchanged.
     */
    public static Etensor repeatExp(Etensor input, int repExpDim) {
        Shape mantShape = input.getMant().getShape();
        Shape expInShape = input.getExp().getShape();
        List<Integer> expDims = new ArrayList<>(input.getExp().getShape().getDimSizes());
        expDims.set(repExpDim, mantShape.getDimSizes(repExpDim));
        Shape expOutShape = new Shape(expDims);
        Shape repShape = Shape.div(expOutShape, expInShape);
        Tensor outExp = Tensor.rep(input.getExp(), repShape);
        Etensor outputEtensor = new Etensor(input.getMant(), outExp);
        return outputEtensor;
    }

    /**
     * Rescales each mant to a new bit width and exp with int shifts, using a shift count of (inExp
     * - outExp) + (outBits - inBits). E.g. 8 to 16 bits with exp 2 to 3 shifts left by 7, and a
     * negative count shifts right. All arrays must have the same length, which only assertions
     * check.
     */
    public static int[] changeBitsAndExp(int[] inMant, int inBits, int[] inExp,
                                         int outBits, int[] outExp) {
        assert inMant.length == inExp.length: "length of mant and Exp must be equal";
        assert inExp.length == outExp.length: "length of in Exp and out Exp must be equal";
        int expensionBits = outBits - inBits;
        int[] nofLeftShifts = Calc.vecAdd(Calc.vecSubtract(inExp, outExp), expensionBits);
        int[] outMant = new int[inMant.length];
        for (int idx = 0; idx < inMant.length; idx++) {
            if (nofLeftShifts[idx] == 0) {
                outMant[idx] = inMant[idx];
            } else if (nofLeftShifts[idx] > 0) {
                outMant[idx] = Calc.arithmeticLeftShift(inMant[idx], nofLeftShifts[idx]);
            } else {
                outMant[idx] = Calc.arithmeticRightShift(inMant[idx], -nofLeftShifts[idx]);
            }
        }
        return outMant;
    }

    /**
     * Long form of the rescaling: left shifts run in long, and right shifts multiply by 2^shift
     * and round with Math.round. Shifts below -63 give 0. E.g. mant 5 with shift -1 gives
     * round(2.5) = 3, and -5 gives round(-2.5) = -2.
     */
    public static long[] changeBitsAndExp(int[] inMant, int inBits, int[] inExp,
                                                 int outBits, int[] outExp, boolean isUnsigned, boolean doSaturation) {
        assert inMant.length == inExp.length: "length of mant and Exp must be equal";
        assert inExp.length == outExp.length: "length of in Exp and out Exp must be equal";
        // Saturation bounds for a signed width: outBits 8 gives [-128, 127]. They are applied only
        // when doSaturation is set.
        long maxNum = (1L << (outBits - (isUnsigned ? 0 : 1))) - 1;
        long minNum = -(1L << (outBits - (isUnsigned ? 0 : 1)));
        int expensionBits = outBits - inBits;
        int[] nofLeftShifts = Calc.vecAdd(Calc.vecSubtract(inExp, outExp), expensionBits);
        long[] outMant = new long[inMant.length];
        for (int idx = 0; idx < inMant.length; idx++) {
            long outMantLong;
            if (nofLeftShifts[idx] == 0) {
                outMantLong = (long) inMant[idx];
            } else if (nofLeftShifts[idx] > 0) {
                outMantLong = ((long) inMant[idx]) << nofLeftShifts[idx];
            } else { //(nofLeftShifts[idx] < 0)
                if (nofLeftShifts[idx] < -63) {
                    outMantLong = 0;
                } else {
                    outMantLong = Math.round((((double) inMant[idx]) * ((double) Math.pow(2, nofLeftShifts[idx]))));
                }
            }
            if (doSaturation) {
                outMant[idx] = Math.min(Math.max(minNum, outMantLong), maxNum);
            } else {
                outMant[idx] = outMantLong;
            }


        }
        return outMant;
    }

    /**
     * Narrows longs to ints. With saturation, values are clamped to the same bounds as
     * changeBitsAndExp, so 8 signed bits clamp 300 to 127; without it, the cast keeps the low 32
     * bits.
     */
    public static int[] long2intquant(long[] in, int bits, boolean isUnsigned, boolean doSaturation) {
        int[] res = new int[in.length];

        long maxNum = (1L << (bits - (isUnsigned ? 0 : 1))) - 1;
        long minNum = -(1L << (bits - (isUnsigned ? 0 : 1)));

        for(int idx = 0;idx < in.length; idx++){
            if(doSaturation){
                res[idx] = (int) Math.min(Math.max(minNum, in[idx]), maxNum);
            }
            else{
                res[idx] = (int)in[idx];
            }
        }

        return res;
    }

    /**
     * Scales each value to a long as data[i] * 2^(nofBits - 1) / 2^expData[i], clamped to the long
     * range and cast with truncation toward zero; e.g. 0.5 with 8 bits and exp 0 gives 64. expData
     * must be at least as long as data.
     */
    public static List<Long> double2SignLongList(double[] data, int [] expData, int nofBits) {
        List<Long> dataLongList = new ArrayList<>();
        double maxval = Long.MAX_VALUE;
        double minval = Long.MIN_VALUE;
        double range = Math.pow(2 , (nofBits-1));

        for(int i = 0; i <data.length; i++) {
            double ml = Math.pow(2,expData[i]);
            dataLongList.add((long)Math.min(maxval, (Math.max(minval, (data[i]*range)/ml ))))  ;
        }
        return dataLongList;
    }

    /**
     * Both overloads pass straight to Etensor.scalar2simd.
     */
    public static Etensor scalar2Simd(Etensor scalar, int simdIdx) {
        return Etensor.scalar2simd(scalar, simdIdx);
    }
    public static Etensor scalar2Simd(Etensor scalar, List<Integer> simdInds, List<Integer> simdSized) {
        return Etensor.scalar2simd(scalar, simdInds, simdSized);
    }

    /**
     * Builds a graph with one node for each const, input and output of flnInfo, in map order, and
     * no edges. A node whose creation or insertion throws a RuntimeException is logged at debug
     * level with its message and first stack frame, then left out, and the remaining entries are
     * still added.
     */
    public static NodeGraph createInOutGraph(FlnInfoFxp flnInfo) {
        NodeGraph graph = new NodeGraph();

        //Add const nodes
        for (Map.Entry<String, ConstInfo> entry : flnInfo.getConstMap().entrySet()) {
            try {
                String nodeTag = entry.getKey();
                ConstSb constSb = new ConstSb(nodeTag, entry.getValue().getDescriptor());
                graph.addNode(constSb);
            } catch (RuntimeException e) {
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " +
                        e.getStackTrace()[0]);
            }
        }

        //Add start nodes
        for (Map.Entry<String, EtensorDescriptor> entry : flnInfo.getInputMap().entrySet()) {
            try {
                StartSb startSb = new StartSb(entry.getKey(), entry.getValue());
                graph.addNode(startSb);
            } catch (RuntimeException e) {
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " +
                        e.getStackTrace()[0]);
            }
        }

        //Add end nodes
        for (Map.Entry<String, EtensorDescriptor> entry : flnInfo.getOutputMap().entrySet()) {
            try {
                EndSb endSb = new EndSb(entry.getKey(), entry.getValue());
                graph.addNode(endSb);
            } catch (RuntimeException e) {
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " +
                        e.getStackTrace()[0]);
            }
        }

        return graph;
    }

    /**
     * Builds a star around one FlnSb named after the fln type: consts and inputs feed it, and
     * outputs are fed from it. Each edge is paired with setting the matching FlnSb port to the
     * neighbour's port data, so edges and ports stay in step. A failing entry is logged and
     * skipped as in createInOutGraph.
     */
    public static NodeGraph createInOutGraphGeneric(FlnInfoFxp flnInfo) {
        NodeGraph graph = new NodeGraph();

        FlnSb flnNode = new FlnSb(flnInfo.getFlnType().toString());
        graph.addNode(flnNode);

        //Add params
        for (Map.Entry<String, Param> entry : flnInfo.getParamMap().entrySet()) {
            try {
                String paramName = entry.getKey();
                Param paramValue = entry.getValue();
                flnNode.setParamData(paramName, paramValue);
            } catch (RuntimeException e) {
                TestOptions.getInstance().
                        logger.debug("ASSERT: " + e.getMessage() + ", " + e.getStackTrace()[0]);
            }
        }
        //Add const nodes
        for (Map.Entry<String, ConstInfo> entry : flnInfo.getConstMap().entrySet()) {
            try {
                String nodeTag = entry.getKey();
                EtensorDescriptor desc = entry.getValue().getDescriptor();
                ConstSb constSb = new ConstSb(nodeTag, desc);
                // FLP_NONE consts are still added and wired, but they are marked as not real.
                if (desc.getType().equals(EtensorType.FLP_NONE)) {
                    constSb.setRealSb(false);
                }
                graph.addNode(constSb);
                graph.addEdge(constSb, flnNode, new EdgeInfo(ConstSb.outPort, nodeTag));
                flnNode.setInPort(nodeTag, (SbData) constSb.getPortData(ConstSb.outPort));
            } catch (RuntimeException e) {
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " + e.getStackTrace()[0]);
            }
        }

        //Add start nodes
        Map<EtensorDescriptor, String> startDescMapper = new LinkedHashMap<>();
        for (Map.Entry<String, EtensorDescriptor> entry : flnInfo.getInputMap().entrySet()) {
            try {
                String nodeTag = entry.getKey();
                EtensorDescriptor desc = entry.getValue();
                boolean isTwinStart = false;
                // check if there is a previous start with the same descriptor that can be reused
                for (Map.Entry<EtensorDescriptor, String> prevStart : startDescMapper.entrySet()) {
                    EtensorDescriptor twinStartDesc = prevStart.getKey();
                    String twinStartTag = prevStart.getValue();
                    // A match adds only an extra edge from the earlier StartSb, labelled with this
                    // input's tag, and no new node; e.g. inputs a and b with equal descriptors
                    // give one StartSb a with edges for a and b.
                    if (twinStartDesc.equals(desc)) {
                        // get start sb to connect
                        StartSb twinStartSb = (StartSb) graph.getNodeByTag(twinStartTag);

                        graph.addEdge(twinStartSb, flnNode, new EdgeInfo(StartSb.outPort, nodeTag));
                        flnNode.setInPort(nodeTag, (SbData) twinStartSb.getPortData(StartSb.outPort));
                        isTwinStart = true;
                        break;
                    }
                }
                // The descriptor is registered only after its node and edge are added, so an input
                // whose node fails is never reused by later inputs.
                if (!isTwinStart) {
                    StartSb startSb = new StartSb(nodeTag, desc);
                    if (desc.getType().equals(EtensorType.FLP_NONE)) {
                        startSb.setRealSb(false);
                    }
                    graph.addNode(startSb);
                    graph.addEdge(startSb, flnNode, new EdgeInfo(StartSb.outPort, nodeTag));
                    flnNode.setInPort(nodeTag, (SbData) startSb.getPortData(StartSb.outPort));
                    // add start desc to the mapping for twin starts
                    startDescMapper.put(desc, nodeTag);
                }
            } catch (RuntimeException e) {
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " +
                        e.getStackTrace()[0]);
            }
        }

        //Add end nodes
        for (Map.Entry<String, EtensorDescriptor> entry : flnInfo.getOutputMap().entrySet()) {
            try {
                String nodeTag = entry.getKey();
                EtensorDescriptor desc = entry.getValue();
                EndSb endSb = new EndSb(nodeTag, desc);
                graph.addNode(endSb);
                // Output edges run from the FlnSb port named by the tag into the EndSb in port,
                // and that FlnSb out port takes the EndSb's in-port data.
                graph.addEdge(flnNode, endSb, new EdgeInfo(nodeTag, EndSb.inPort));
                flnNode.setOutPort(nodeTag, (SbData) endSb.getPortData(EndSb.inPort));
            } catch (RuntimeException e) {
                TestOptions.getInstance().logger.debug("ASSERT: " + e.getMessage() + ", " +
                        e.getStackTrace()[0]);
            }
        }

        return graph;
    }

    /**
     * Elements needed to reach the next multiple of divisor: 70 and 32 give 26, and 64 and 32 give
     * 0. A zero divisor throws ArithmeticException.
     */
    public static int getPadRequired(int num, int divisor) {
        if (num % divisor == 0)
            return 0;
        else
            return divisor - (num % divisor);
    }

    /**
     * Rounds up to a multiple of divisor: 70 and 32 give 96.
     */
    public static int roundUp(int num, int divisor) {
        return num + getPadRequired(num, divisor);
    }

    /**
     * Prepends ones until the list has nofDimsExpected entries: [3, 4] with 4 gives [1, 1, 3, 4].
     * A list already that long or longer comes back as an unchanged copy.
     */
    public static List<Integer> addLeadingOnes(List<Integer> inList, int nofDimsExpected) {
        List<Integer> outList = new ArrayList<>(inList);
        int nofDimsToAdd = nofDimsExpected - inList.size();
        for (int idx = 0; idx < nofDimsToAdd; idx++) {
            outList.add(0, 1);
        }
        return outList;
    }

    /**
     * Places the given vector regions back to back at the end of the static region and returns the
     * byte address of each. The first starts totalExtraByteSize bytes before staicByteAddr +
     * staticByteTotalSize, and each later one starts curVecSize * 32 bytes after the one before
     * it.
     */
    public static List<Integer> getExtraL2Address(int staicByteAddr, int staticByteTotalSize, List<Integer> vecSizes) {
        List<Integer> addresses = new ArrayList<>();
        int totalExtraByteSize = nofBytesPerVec * Calc.vecAcc(vecSizes);
        int extraStaticByteAddr = staicByteAddr + staticByteTotalSize - totalExtraByteSize;
        for (Integer curVecSize : vecSizes) {
            addresses.add(extraStaticByteAddr);
            extraStaticByteAddr += curVecSize * nofBytesPerVec;
        }
        return addresses;
    }

    /**
     * Single-region form: the byte address of one region of vecSize vectors at the end of the
     * static region.
     */
    public static Integer getExtraL2Address(int staicByteAddr, int staticByteTotalSize, Integer vecSize) {
        return getExtraL2Address(staicByteAddr, staticByteTotalSize, Arrays.asList(vecSize)).get(0);
    }

    /**
     * Copies the descriptor and flattens it to one dimension: shape [2, 3, 4] becomes [24], with
     * identity axis order, zero pads and simd axis 0.
     */
    public static TensorDescFlp getOneDimOutDesc(TensorDescFlp descFlpOutput) {
        TensorDescFlp tensorDescFlp = new TensorDescFlp(descFlpOutput);
        tensorDescFlp.setShape(Arrays.asList(Calc.vecProduct(descFlpOutput.getShape())));
        tensorDescFlp.setAxisList(Arrays.asList(0));
        tensorDescFlp.setPostPad(Arrays.asList(0));
        tensorDescFlp.setPrePad(Arrays.asList(0));
        tensorDescFlp.setSimdAxis(0);
        return tensorDescFlp;
    }

    /**
     * Takes the table, output exp and etensor type from the nlLut.
     */
    public static ConstInfo createDynamicSizeLut(nlLut lut, int lutByteAddr) {
        return createDynamicSizeLut(lut.getLUT(), lutByteAddr, lut.getExpOut(), lut.getEtensorType());
    }

    /**
     * Lays the LUT out as 16 lanes of 16-bit values, so 64 entries give a mant shape of (16, 1, 1,
     * 4); the vector count is lutData.length / 16, rounded down. Every lane gets expOut as its
     * exp. simdIdx 3 is passed on as is, so calcTd uses index 2 of the vector shape (1, 1, 4), the
     * axis that counts vectors.
     */
    public static ConstInfo createDynamicSizeLut(int[] lutData, int lutByteAddr, int expOut, EtensorType etensorType) throws RuntimeException {
        int lutVectoricSize = lutData.length / 16;
        Tensor lutMantTensor = new Tensor(Shape.of(16, 1, 1, lutVectoricSize), lutData, 16);
        int[] lutExpData = new int[lutMantTensor.getDimSize(0)];
        Arrays.fill(lutExpData, expOut);
        Tensor lutExpTensor = new Tensor(Shape.of(lutMantTensor.getDimSize(0), 1, 1, 1), lutExpData, 16);
        Etensor lutEtensor = new Etensor(lutMantTensor, lutExpTensor);
        EtensorDescriptor lutDesc = Services.createDescriptor(lutEtensor, lutByteAddr, etensorType, 3);
        return new ConstInfo(lutDesc, lutEtensor);
    }


    // create a None instance of the constInfo with zero data and a FLP_NONE descriptor
    public static ConstInfo createNoneDesc(Shape mantShape, int numOfBits) throws RuntimeException {
        // Builds a zero mant and a zero exp with one exp per entry of dimension 0, at address 0 as
        // FLP_NONE, so createDescriptor puts both parts in the NONE bank with null mant and exp
        // addresses.
        int[] zeros = new int[mantShape.getTotalSize()];
        Arrays.fill(zeros, 0);
        Tensor mantTensor = new Tensor(mantShape, zeros, numOfBits);
        int[] expData = new int[mantTensor.getDimSize(0)];
        Arrays.fill(expData, 0);
        List<Integer> expDims = new ArrayList<>(Collections.nCopies(mantShape.getNumOfDim(), 1));
        expDims.set(0, mantTensor.getDimSize(0));
        Tensor expTensor = new Tensor(new Shape(expDims), expData, numOfBits);
        Etensor etensor = new Etensor(mantTensor, expTensor);
        EtensorDescriptor desc = Services.createDescriptor(etensor, 0, EtensorType.FLP_NONE, 3);
        return new ConstInfo(desc, etensor);
    }

    /**
     * Chooses 3 or 2 as the kernel granularity for both directions. It gives (3, 3) when both
     * sizes are multiples of 3, otherwise (2, 2) when both are multiples of 2. Otherwise 3 wins
     * when one size is a multiple of 3 and the other needs 1 more, or needs 2 more while both
     * sizes are odd. E.g. kh 3 with kw 5 gives (3, 3), kh 3 with kw 4 gives (2, 2), and kh 3 with
     * kw 7 gives (3, 3).
     */
    public static Tuple2<Integer, Integer> getKernelGranularity(int kh, int kw) {

        final int kHRoundUp2 = Services.roundUp(kh, 2);
        final int padHTo2 = kHRoundUp2 - kh;

        final int kHRoundUp3 = Services.roundUp(kh, 3);
        final int padHTo3 = kHRoundUp3 - kh;

        final int kWRoundUp2 = Services.roundUp(kw, 2);
        final int padWTo2 = kWRoundUp2 - kw;

        int kWRoundUp3 = Services.roundUp(kw, 3);
        final int padWTo3 = kWRoundUp3 - kw;

        if ((padHTo3 == 0) && (padWTo3 == 0)) {
            return new Tuple2(3, 3);
        } else if ((padHTo2 == 0) && (padWTo2 == 0)) {
            return new Tuple2(2, 2);
        } else if ((padHTo3 == 0) && (padWTo3 == 1)) {
            return new Tuple2(3, 3);
        } else if ((padWTo3 == 0) && (padHTo3 == 1)) {
            return new Tuple2(3, 3);
        } else if ((((padHTo3 == 0) && (padWTo3 == 2)) || ((padHTo3 == 2) && (padWTo3 == 0))) && (padHTo2 == 1) && (padWTo2 == 1)) {
            return new Tuple2(3, 3);
        } else {
            return new Tuple2(2, 2);
        }
    }

    /**
     * Int wrapper for getFixedFloatBiasExp: the exps are widened to double, and the result is
     * narrowed back through Number.intValue, which truncates toward zero.
     */
    public static int[] getFixedBiasExp(int origIfmapExp, int ifmapNumOfBits, int[] origCoeffExp,
                                        int coeffNBits, int[] origBiasExp, boolean[] isAllCoeffPerOchAreZeros, boolean[] zeroBias,
                                        int backoffOpt) {

        double[] fixedBiasExpFloat = Doubles.toArray(Ints.asList(origBiasExp));
        double[] fixedCoeffExpFloat = Doubles.toArray(Ints.asList(origCoeffExp));

        /*get fixed double floats bias exp vector*/
        double[] floatFixedBaisExp = getFixedFloatBiasExp(origIfmapExp, ifmapNumOfBits,
                fixedCoeffExpFloat, coeffNBits, fixedBiasExpFloat, isAllCoeffPerOchAreZeros, zeroBias, backoffOpt);

        return Ints.toArray(Doubles.asList(floatFixedBaisExp));
    }

    public static double[] getFixedFloatBiasExp(double origIfmapExp, int ifmapNumOfBits, double[] origCoeffExp,
                                                int coeffNBits, double[] origBiasExp, boolean[] isAllCoeffPerOchAreZeros,
                                                boolean[] zeroBias, int backoffOpt) {

        // The partial-sum headroom assumes a 32-bit conv output: 8-bit ifmap and coeffs with
        // backoffOpt 0 give 32 - 8 - 8 + 1 = 17.
        int convOfmapBits = 32;
        int backoffPsum = convOfmapBits - ifmapNumOfBits - coeffNBits + 1 - backoffOpt;
        // Each channel's bias exp starts as coeffExp[i] + ifmapExp + backoffPsum; e.g. coeff exp
        // -7, ifmap exp -5 and headroom 17 give 5.
        double[] biasOutExp = Calc.vecAdd(Calc.vecAdd(origCoeffExp, origIfmapExp), backoffPsum);

        int nofOchOrig = isAllCoeffPerOchAreZeros.length;

        // Channels from nofOchOrig on take the larger of the computed and original exps. A zero
        // bias keeps the computed exp, and a channel whose coeffs are all zero takes its original
        // exp. Any other channel takes the larger, so 5 against an original 3 stays 5. origBiasExp
        // must be as long as origCoeffExp.
        for (int i = 0; i < biasOutExp.length; i++) {

            if (i >= nofOchOrig) {
                biasOutExp[i] = Math.max(biasOutExp[i], origBiasExp[i]);
            } else {
                if (zeroBias[i]) {
                    continue;
                }
                if (isAllCoeffPerOchAreZeros[i]) {
                    biasOutExp[i] = origBiasExp[i];
                } else {
                    biasOutExp[i] = Math.max(biasOutExp[i], origBiasExp[i]);
                }
            }
        }

        return biasOutExp;
    }


    public static boolean[] checkIfAllCoeffPerOchAreZeros(TensorFlp coeffFlp) {

        // The channel count is the size of the last axis, and the slices below assume a 4-D coeff
        // tensor with channels last.
        int nofOch = coeffFlp.getShape().get(coeffFlp.getShape().size() - 1);
        boolean[] isAllZerosArr = new boolean[nofOch];

        for (int ochIdx = 0; ochIdx < nofOch; ochIdx++) {

            // Reads the slice at channel ochIdx that spans all of the first three axes.
            double[] curOchCoeffData = TensorFlp.getSliceData(coeffFlp, Arrays.asList(0, 0, 0, ochIdx), Arrays.asList(1, 1, 1, 1),
                    Arrays.asList(coeffFlp.getShape().get(0), coeffFlp.getShape().get(1), coeffFlp.getShape().get(2), 1));

            boolean allIsZeros = true;

            // Stops at the first non-zero coefficient; -0.0 counts as zero because it compares
            // equal to 0.
            for (double curCoeffVal : curOchCoeffData) {
                if (curCoeffVal != 0) {
                    allIsZeros = false;
                    break;
                }
            }
            isAllZerosArr[ochIdx] = allIsZeros;
        }

        return isAllZerosArr;
    }

    public static boolean[] checkIfBiasIsZero(double[] biasData) {

        int nofOch = biasData.length;
        boolean[] zeroBias = new boolean[nofOch];

        for (int ochIdx = 0; ochIdx < nofOch; ochIdx++) {

            // -0.0 is marked as a zero bias, while NaN is not.
            if (biasData[ochIdx] == 0) {
                zeroBias[ochIdx] = true;
            } else {
                zeroBias[ochIdx] = false;
            }
        }

        return zeroBias;
    }
    /**
     * Turns exps into ml values 2^exp: [-1, 3] gives [0.5, 8.0]. floatExpToMl does the same for
     * non-integer exps.
     */
    public static List<Double> expToMl(int[] exp) {
        List<Double> ml = new ArrayList<>();
        for (int i = 0; i < exp.length; i++) {
            ml.add(Math.pow(2, exp[i]));
        }
        return ml;
    }
    public static List<Double> floatExpToMl(double[] exp) {
        List<Double> ml = new ArrayList<>();
        for (int i = 0; i < exp.length; i++) {
            ml.add(Math.pow(2, exp[i]));
        }
        return ml;
    }

    /**
     * Pads a row-major flat array along one dimension with padVal. E.g. shape [2, 3, 4] with dim
     * 1, prePad 1 and postPad 2 writes 4 pad values, 12 data values and 8 pad values for each of
     * the 2 outer indices, 48 values in all.
     */
    static public double[] getPaddedData(double[] data, List<Integer> inTensorShape, int dim, int prePad, int postPad, double padVal) {
        List<Integer> outputShape = new ArrayList<>(inTensorShape);
        outputShape.set(dim, inTensorShape.get(dim)+prePad+postPad);

        // Each pad block holds the pad count times the product of the dimensions after dim.
        int prePadSize = prePad;
        for (int idx = dim + 1; idx < inTensorShape.size(); idx++) {
            prePadSize *= inTensorShape.get(idx);
        }
        int postPadSize = postPad;
        for (int idx = dim + 1; idx < inTensorShape.size(); idx++) {
            postPadSize *= inTensorShape.get(idx);
        }
        double[] prePadArray = new double[prePadSize];
        double[] postPadArray = new double[postPadSize];
        Arrays.fill(prePadArray,padVal);
        Arrays.fill(postPadArray,padVal);

        // Allocate output Double array:
        int outputLength = 1,padIterations = 1,dataSliceSize = 1;
        // padIterations is the product of the dims before dim, the number of outer blocks;
        // dataSliceSize is the product of the input dims from dim on, the data of one block.
        for (int i = 0; i < outputShape.size(); i++){
            outputLength *= outputShape.get(i);
            if (i < dim){
                padIterations *= outputShape.get(i);
            }
            if (i >dim - 1){
                dataSliceSize *= inTensorShape.get(i);
            }
        }
        double[] output = new double[outputLength];

        int InputDataIterator = 0;
        int OutputDataIterator = 0;
        // Each outer block is written as pre pad, then its data slice, then post pad. The input
        // index moves by one slice and the output index by one whole padded block.
        for (int i = 0 ; i < padIterations; i++ ){
            System.arraycopy(prePadArray, 0, output, OutputDataIterator, prePadSize );
            OutputDataIterator += prePadSize;
            System.arraycopy(data, InputDataIterator, output, OutputDataIterator, dataSliceSize );
            InputDataIterator += dataSliceSize;
            OutputDataIterator += dataSliceSize;
            System.arraycopy(postPadArray, 0, output, OutputDataIterator, postPadSize );
            OutputDataIterator += postPadSize;

        }
        return output;
    }
}
