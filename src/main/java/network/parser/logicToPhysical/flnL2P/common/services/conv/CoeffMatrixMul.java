/*
 * Builds the matrix-multiply form of a convolution coefficient and its delta-Q exponent constant.
 * The constructor stores its inputs, reshapes the coefficient descriptor through
 * transformCoeffInput into the public coeff pair, and then builds deltaQInfo. deltaQInfo joins a
 * mantissa tensor from the base class with an exponent table derived from the coefficient,
 * input-map and bias exponents, and gives each part an L2 descriptor. The delta-Q step reads
 * coeff, ifmapDescFlp, biasEtensor and convOfmapExp, so all four must be set before it runs.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;

public class CoeffMatrixMul extends CoeffFactorBase {

    /**
     * Width of the delta-Q exponent table in 32-entry vectors; the table holds this value times 32
     * entries.
     */
    private int coeffExpDimSizeInVectors;
    /**
     * L2 byte address of the delta-Q exponent tensor; it is converted to a vector address when
     * that tensor's descriptor is built.
     */
    private int coeffExpByteAddr;
    /**
     * Transformed coefficient descriptor paired with an exponent tensor that repeats the
     * coefficient exponent; set by transformCoeffInput.
     */
    public Tuple2<EtensorDescriptor, Tensor> coeff;
    public ConstInfo deltaQInfo;

    protected TensorDescFlp ifmapDescFlp;

    protected Etensor biasEtensor;
    private int convOfmapExp;

    public CoeffMatrixMul(int coeffExpDimSizeInVectors, int coeffExpByteAddr, int coeffFactorBase, TensorDescFlp coeffFlp, TensorDescFlp ifmapDescFlp,
                          Etensor biasEtensor, int convOutputExp) {
        super(coeffFactorBase,coeffFlp);
        this.coeffExpDimSizeInVectors = coeffExpDimSizeInVectors;
        this.coeffExpByteAddr = coeffExpByteAddr;
        coeffDesc.setMlAxis(1);
        coeffFactorForGeneralMl = getCoeffFactor(8);
        this.ifmapDescFlp = ifmapDescFlp;
        this.biasEtensor = biasEtensor;
        this.convOfmapExp = convOutputExp;
        // Must come before createDeltaQInfo, which casts coeff.first and reads its mantissa shape;
        // while coeff is still null that call would throw.
        transformCoeffInput();
        deltaQInfo = createDeltaQInfo();
    }

    /**
     * @Function: createDeltaQInfoExp
     * @description: create delta Q exp
     * @return: Tensor
     */
    private Tensor createDeltaQInfoExp()
    {
        boolean coeffUnsigned = coeffDesc.getUnsigned();
        int[] coeffExpData = new int [coeffExpDimSizeInVectors*32];
        // An unsigned operand gets one less than its stored exponent, the same rule applied to the
        // input map below; e.g. an unsigned exponent of 3 fills the table with 2, and 2 vectors
        // give 64 entries.
        Integer coeffExpVal = ( coeffUnsigned ? coeffDesc.getExp()[0] - 1 : coeffDesc.getExp()[0]);
        Arrays.fill(coeffExpData, coeffExpVal);

        int ifmapExp = ( ifmapDescFlp.getUnsigned() ? ifmapDescFlp.getExp()[0] - 1 : ifmapDescFlp.getExp()[0]);
        boolean[] zeroBias = Services.checkIfBiasIsZero(biasEtensor.getFloatData());
        boolean[] isAllCoeffZerosArr = new boolean[0];
        // Count of accumulated products for this coefficient shape, passed to getFixedCoeffExp
        // with the bias exponents and zero-bias flags to adjust each table entry.
        int numOfSums = Provider.converterProvider.getConvQReluQAdvisor().getNumOfSums(new Shape(coeffDesc.getShape()));
        coeffExpData = getFixedCoeffExp(((EtensorDescriptor) coeff.first).mant.shape, ifmapExp, ifmapDescFlp.getNBits(),
                coeffExpData, 8, biasEtensor.getExp().getData(), numOfSums, isAllCoeffZerosArr, zeroBias, false,
                convOfmapExp);
        int[] coeffFactorExp = getCoeffFactorExp(coeffDesc);
        // Folds the coefficient factor exponents into the adjusted table, which is then laid out
        // as 32 rows by coeffExpDimSizeInVectors 8-bit entries.
        coeffExpData = fixCoeffExpDataToSupportMlNotPowerOf2(coeffExpData, coeffFactorExp);
        Tensor coeffExpMantTensor = new Tensor(Shape.of(new int []{32,coeffExpDimSizeInVectors}), coeffExpData,8);
        return coeffExpMantTensor;
    }

    /**
     * @Function: createDeltaQInfoEtensor
     * @description: create delta Q Etensor
     * @return: Etensor
     */
    protected Etensor createDeltaQInfoEtensor() {
        Tensor coeffFactorMantTensor = createDeltaQInfoMant();
        Tensor coeffFactorExpTensor = createDeltaQInfoExp();
        Etensor coeffExp = new Etensor(coeffFactorMantTensor, coeffFactorExpTensor);
        return coeffExp;
    }

    /**
     * @Function: createConstInfoOfDeltaQInfo
     * @description: create const info of delta Q
     * @param: deltaQInfo: delta Q etensor
     * @return: constInfo
     */
    protected ConstInfo createConstInfoOfDeltaQInfo(Etensor deltaQInfo) {
        // create mant tensor descriptor
        TensorDescriptor deltaQInfoMantTensorDesc = new TensorDescriptor(deltaQInfo.getMant().getShape().getSubShape(1), Services.byteAddrToVecAddr(coeffFactorAddrBase), 8, 32, 0, MemBankNames.L2, true);
        // create exp tensor descriptor
        TensorDescriptor deltaQInfoExpTensorDesc = new TensorDescriptor(deltaQInfo.getExp().getShape().getSubShape(1), Services.byteAddrToVecAddr(coeffExpByteAddr), 8, 32, 0, MemBankNames.L2, false);
        EtensorDescriptor deltaQInfoDescriptor = new EtensorDescriptor(deltaQInfoMantTensorDesc, deltaQInfoExpTensorDesc);
        ConstInfo constInfoExp = new ConstInfo(deltaQInfoDescriptor, deltaQInfo);
        return constInfoExp;
    }

    /**
     * @Function: createDeltaQInfo
     * @description:  create delta Q info
     * @return: constInfo
     */
    protected ConstInfo createDeltaQInfo() {
        // Mantissa and exponent are built first and then described: the mantissa at the vector
        // form of coeffFactorAddrBase and the exponent at coeffExpByteAddr, both in L2.
        Etensor deltaQInfo = createDeltaQInfoEtensor();
        ConstInfo constInfoExp = createConstInfoOfDeltaQInfo(deltaQInfo);
        return constInfoExp;
    }

    /**
     * @Function: transformCoeffInput
     * @description: create input-dependent transform on input matrix
     */
    private void transformCoeffInput() {
        // Transform descriptor according to ser info
        Tuple2<EtensorDescriptor, Tensor> coeffTensor = FlnInfoFxp.transformDescUseSerInfo(coeffDesc);
        List<Integer> mantDim1Size = coeffTensor.first.getMant().getShape().getDimSizes();
        // update shape for exp shape according to mant shape
        (coeffTensor.first).getExp().setShape(Shape.of(new int []{1,mantDim1Size.get(1)}));

        // Create exp tensor for coeff (same exp value for each element)
        int simdSize = 256/coeffTensor.first.getMant().bits;
        // Each mantissa column gets simdSize entries: an 8-bit mantissa gives 256/8 = 32, so 10
        // columns produce 320 entries, matching the 32 x 1 x 10 shape built below.
        int[] coeffExpData = new int [mantDim1Size.get(1)*simdSize];
        // Unlike the delta-Q table, the raw exponent is used here with no unsigned adjustment.
        Integer coeffExpVal = coeffDesc.getExp()[0];
        Arrays.fill(coeffExpData, coeffExpVal);
        // Only the exponent half of the pair is new; the mantissa descriptor comes straight from
        // the serialization transform, whose exponent shape was just set to 1 x column count.
        coeff = new Tuple2(coeffTensor.first,new Tensor(Shape.of(new int []{32, 1, mantDim1Size.get(1)}),coeffExpData,8));
    }
}
