/*
 * Converts a logic-level fully connected layer into its fixed-point form. exec copies the logic
 * info, then fills a new FlnInfoFxp step by step with coefficients, input and output descriptors,
 * a 32-bit bias, per-channel fcShift and outShift vectors, an optional nonlinear LUT and scalar
 * parameters. setExtraStaticMemory must run first, because it reserves one extra static block and
 * sets the byte offsets where later steps place the shifts, the coefficient ML factors and the
 * LUT. Subclasses only choose how coefficients are built; transformBiasAndShifts later reads their
 * coeffFactorForGeneralMl result back to derive outShift.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.FullyConnectedNames;
import const_names.flns.RegConvNames;

import converter.stages.sb.blocks.ShiftSb;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFullyConnected;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

import services.lut.CosineLUT;
import services.lut.GeluLUT;
import services.lut.HardSigmoidLUT;
import services.lut.HardSwishLUT;
import services.lut.SigmoidLUT;
import services.lut.SineLUT;
import services.lut.SwishLUT;
import services.lut.TanhLUT;
import services.lut.nlLut;

/**
 * Abstract because coefficient construction is left to createCoeffFullyConnected. Every other step
 * is shared, and the offset fields make each exec call depend on state set earlier in the same
 * call.
 */
public abstract class FullConnectedL2P extends ConvQrQBase implements FlnLogic2Phy {


    public static final String coeffName = RegConvNames.INSTANCE.getCoeffName();
    public static final String biasName = RegConvNames.INSTANCE.getBiasName();
    /**
     * Literal keys under which this converter writes consts and params into the FlnInfoFxp. Key
     * names are the contract with whatever reads the result, so renaming one changes the output.
     */
    public static final String fcShiftName = "fcShift";
    public static final String outShiftName = "outShift";
    public static final String coeffFactorForGeneralMl = "coeffFactorForGeneralMl";
    public static final String ifmapName = FullyConnectedNames.INSTANCE.getInputName();
    public static final String ofmapName = FullyConnectedNames.INSTANCE.getOutputName();
    public static final String outputUnsignedName = "outputUnsigned";
    public static final String backOffFcShiftName = "backOffFcShift";
    public static final String backOffOutShiftName = "backOffOutShift";
    public static final String outputOchName = "outputOch";
    public static final String nonLinearFuncName = FullyConnectedNames.INSTANCE.getNonLinearName();
    public static final String zeroPaddingName = "zeroPadding";
    public static final String lutName = "lut";
    public static final String outExpName = "outExp";
    public static final String inLutExpName = "inLutExp";
    public static final String outLutExpName = "outLutExp";
    public static final String reluThHighName = "reluThHigh";

    /**
     * Rebuilt on each exec call in setExtraStaticMemory, sized in 32-byte vectors for the shifts,
     * the ML factors and the optional LUT.
     */
    protected ExtraMemoryHandleL2P extraMemoryHandleL2P;
    /**
     * Byte offsets inside the extra static block, relative to getExtraStaticAddr(). They are valid
     * only after setExtraStaticMemory has run in the current exec call.
     */
    private int fcShiftExtraMemoryByteOffset;
    private int outShiftExtraMemoryByteOffset;
    private int lutExtraMemoryByteOffset;
    private int coeffMlExtraMemoryByteOffset;


    public FullConnectedL2P() {
        super();
    }


    @Override
    public FlnInfoFxp exec( FlnInfoLogic flnLogicInfo ) {
        // The unpermuted copy is kept so it can be restored at the end. All helpers below read
        // flnInfoLogicPtr, so they see the layout-converted copy. This class returns an identity
        // order for every tensor.
        this.flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        this.flnInfoLogicPtr =  ChwToHwcflnLogicConvert.permuteCHWtoHWC( new FlnInfoLogic(flnLogicInfo), this );

        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp( FlnType.FullyConnected, flnLogicInfo.getFlnId() );

        // Must come before coefficient and shift placement, because the coeffMl, fcShift, outShift
        // and LUT addresses below are built from the offsets computed here.
        setExtraStaticMemory(flnInfoFxpPtr);
        TensorFlp biasFlp = getUpdateBiasFlp( flnInfoLogicPtr.getConst(biasName), flnInfoLogicPtr.getConst(coeffName).getDesc() );
        biasFlp.setNBits( 32 );

        // The subclass receives the absolute address of the ML-factor region, which is extra
        // static base plus 2 * padded channels, and the updated 32-bit bias.
        CoeffFullyConnected coeffFullyConnected = createCoeffFullyConnected(
                flnInfoFxpPtr.getExtraStaticAddr() + this.coeffMlExtraMemoryByteOffset, biasFlp);
        flnInfoFxpPtr.setParam( "coeffMlPowOf2" ,  coeffFullyConnected.getLegacyMode() );
        // Stored as zero here rather than derived from any computed backoff.
        flnInfoFxpPtr.setParam( "backOffOptim" ,  0 );
        flnInfoFxpPtr.setConst( coeffName ,  coeffFullyConnected.coeff);
        // transformBiasAndShifts reads this const back from flnInfoFxpPtr, so this line must stay
        // before that call.
        flnInfoFxpPtr.setConst( coeffFactorForGeneralMl ,  coeffFullyConnected.coeffFactorForGeneralMl);
        Tuple2<EtensorDescriptor, ConstInfo> ifmapTuple = transformIfmap();
        // Only the exponent tensor built in transformIfmap is attached as the input's exponent
        // data. Its ConstInfo descriptor is not used here.
        Tensor ifmapExpVirtual = ifmapTuple.second.getEtensor().getMant();
        flnInfoFxpPtr.setInput( ifmapName, ifmapTuple.first, ifmapExpVirtual);
        transformBiasAndShifts(flnInfoFxpPtr);
        flnInfoFxpPtr.setOutput( ofmapName, transformOfmap());
        setParams(flnInfoFxpPtr);
        // Restores the unpermuted logic info, so later users of this object do not see the HWC
        // copy.
        this.flnInfoLogicPtr = flnInfoLogicPtrOrig;
        return flnInfoFxpPtr;
    }


    /**
     * Implementations return the coefficient tensor, its ML factor tensor and a legacy-mode flag,
     * which exec stores as coeffMlPowOf2. byteAddrInDdr points at space sized for the ML factors
     * rounded up to 32 UInt16 elements.
     */
    protected abstract CoeffFullyConnected createCoeffFullyConnected(int byteAddrInDdr, TensorFlp biasFlp);

    /**
     * Reserves space in 32-byte vectors. The fcShift and outShift bytes are followed by the coeff
     * ML factors (UInt16) and then, if needed, the LUT. Example: 10 channels pad to 32, and 10 ML
     * entries round to 32 elements, which is 64 bytes or 2 vectors. That gives 2 + 2 = 4 vectors,
     * with offsets fcShift 0, outShift 32, coeffMl 64 and lut 128.
     */
    private void setExtraStaticMemory(FlnInfoFxp flnInfoFxpPtr) {

        TensorFlp biasFlp = flnInfoLogicPtr.getConst( biasName);
        int nofCh = biasFlp.getData().length;
        int padding=32;
        // nofChPadded is a multiple of 32, so 2 * nofChPadded / 32 below divides exactly.
        int nofChPadded = nofCh +  Services.getPadRequired( nofCh , padding);
        int extraMamForCoeffMlFactorNumOfElem=Calc.roundUp(flnInfoLogicPtr.getConst( coeffName).getMl().size(), 32);
        int extraMamForCoeffMlFactorNumOfBytes=extraMamForCoeffMlFactorNumOfElem*2; // UInt16
        int extraMamForCoeffMlFactorNumOfVectors=extraMamForCoeffMlFactorNumOfBytes/(32); // UInt16

        int nonLinearExtraStaticMemory = 0;
        // The same condition gates LUT creation in transformBiasAndShifts, so LUT space is
        // reserved exactly when a LUT is written. Relu and a missing nonlinear param need none.
        if (flnInfoLogicPtr.getParamMap().containsKey( nonLinearFuncName )
            && !flnInfoLogicPtr.getParam( nonLinearFuncName ).getString().equals( "Relu" ) ) {
            // The LUT vector count from the services advisor plus two more vectors.
            nonLinearExtraStaticMemory = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec() + 2;
        }
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName,
                2 * nofChPadded / 32 + nonLinearExtraStaticMemory + extraMamForCoeffMlFactorNumOfVectors);
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        fcShiftExtraMemoryByteOffset =0;
        outShiftExtraMemoryByteOffset = nofChPadded ; // data type of fcShift is 1 byte
        coeffMlExtraMemoryByteOffset = 2 * nofChPadded; // Each element is Uint16.
        lutExtraMemoryByteOffset = 2 * nofChPadded + extraMamForCoeffMlFactorNumOfBytes;

    }



    /**
     * Pads the output channel dimension, index 2 after leading ones are added, to a multiple of
     * the SIMD width 256 / nBits. Example: 8-bit output with 100 channels gives simd 32 and 128
     * channels.
     */
    public EtensorDescriptor transformOfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput( ofmapName );
        TensorDescFlp flp2 = new TensorDescFlp( descFlp );
        List<Integer> shapeIfmapMant = Services.addLeadingOnes( flp2.getShape(), 3 );
        int nofBits = descFlp.getNBits();
        int simd = 256 / nofBits;
        int ochBeforePadding = shapeIfmapMant.get( 2 );
        int ochAfterPadding = Services.getPadRequired( ochBeforePadding , simd );
        shapeIfmapMant.set( 2, ochBeforePadding + ochAfterPadding );
        flp2.setShape( shapeIfmapMant );
        EtensorDescriptor etensorDescriptor = Services.createDescriptor( flp2, 2, simd , EtensorType.FLP_VIRTUAL, DataType.Dynamic );
        // The exponent descriptor's dim 2 is forced to the padded mantissa channel count, so the
        // exponent tensor has one entry per padded channel.
        List<Integer> newExpDimSizes = new ArrayList<>( etensorDescriptor.getExp().getShape().getDimSizes() );
        newExpDimSizes.set( 2, etensorDescriptor.getMant().getDimSize(2) );
        Shape newExpShape = new Shape( newExpDimSizes );
        TensorDescriptor newExpTd = new TensorDescriptor( etensorDescriptor.getExp() );
        newExpTd.setShape( newExpShape );
        EtensorDescriptor newEtensorDescriptor = new EtensorDescriptor( etensorDescriptor.getMant(), newExpTd, etensorDescriptor.getType() );
        return newEtensorDescriptor;
    }


    /**
     * Flattens the input to [1, 1, cin], using only the last dimension's size, with ML along axis
     * 1, and builds a 32-lane descriptor for it.
     */
    public Tuple2< EtensorDescriptor, ConstInfo> transformIfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput( ifmapName );
        TensorDescFlp flp2 = new TensorDescFlp( descFlp );
        int ifmapNofDim = flp2.getShape().size();
        int lastDimSize = flp2.getShape().get( ifmapNofDim-1 ) ;
        List<Integer> newShape = Arrays.asList(1, lastDimSize);
        flp2.setShape( newShape );
        flp2.setMlAxis( 1 );

        List<Integer> shapeIfmapMant= new ArrayList<>( flp2.getShape() );
        shapeIfmapMant.set( 0 , 1 );
        shapeIfmapMant.add( 0, 1 ); //shape : 1 1 cin
        flp2.setShape( shapeIfmapMant );
        EtensorDescriptor etensorDescriptorIfmapMant = Services.createDescriptor( flp2, 2, 32 , EtensorType.FLP_VIRTUAL, DataType.Dynamic );


        //Create Exp
        int[] expData = new int[32] ;
        int expVal = (int) Calc.log2( flp2.getMl().get(0) );
        Arrays.fill( expData, expVal );
        Tensor T_exp = new Tensor(Shape.of(32,1,1,1), expData, 8);
        Etensor E_exp = new Etensor( T_exp );


        // The exponent descriptor takes its address from the input descriptor's static address, as
        // 8-bit data laid out on axis 3.
        int expByteAddr = flp2.getStaticAddr();
        TensorDescriptor coeffExpTd = Services.calcMantTd( T_exp.getShape(), 8, expByteAddr, 3 );
        EtensorDescriptor coeffExpDescriptor = new EtensorDescriptor( coeffExpTd );
        ConstInfo constInfoIfmapExp = new ConstInfo( coeffExpDescriptor, E_exp );
        return new Tuple2<>( etensorDescriptorIfmapMant, constInfoIfmapExp );
    }


    /**
     * Chooses a per-channel accumulator exponent fcExpOpt, rescales the bias to it, and derives
     * fcShift (fcExp - fcExpOpt) and outShift (from fcExpOpt down to the output or LUT-input
     * exponent). It also writes the LUT when a non-Relu nonlinearity is present. It reads
     * coeffFactorForGeneralMl from flnInfoFxpPtr, so exec must set that const first.
     */
    public void transformBiasAndShifts( FlnInfoFxp flnInfoFxpPtr ) throws RuntimeException {

        TensorFlp biasFlp = flnInfoLogicPtr.getConst( FullyConnectedNames.INSTANCE.getBiasName() );
        biasFlp.setNBits( 32 );

        TensorFlp coeffFlp = flnInfoLogicPtr.getConst( FullyConnectedNames.INSTANCE.getCoeffName() );
        biasFlp = ConvQrQBase.getUpdateBiasFlp( biasFlp , coeffFlp.getDesc() );
        coeffFlp = ConvQrQBase.getUpdateCoeffFlp( coeffFlp );
        TensorDescFlp ifmapDescFlp = flnInfoLogicPtr.getInput( FullyConnectedNames.INSTANCE.getInputName() );
        TensorDescFlp ofmapDescFlp = flnInfoLogicPtr.getOutput( FullyConnectedNames.INSTANCE.getOutputName() );

        boolean hasRecurrentValues = !coeffFlp.getDesc().getRecurrentValues().isEmpty();
        boolean unsignedInput = ifmapDescFlp.getUnsigned();
        int nofCh = biasFlp.getData().length;

        Etensor biasEtensor0 = Services.tensorFlpToEtensor( biasFlp , false , false ); // will get the N shape [ och ]
        Etensor biasEtensor1 = Services.repeatExp( biasEtensor0 , 0 ); // will get the N shape [ med , och ]
        // Bias is reshaped to [1, 1, och] and padded on dim 2 to a multiple of 32. biasExp and
        // biasMant therefore cover padded lanes too, matching the 32-padded coeffExp.
        Etensor biasEtensor2 = Services.reshape( biasEtensor1, Shape.of( 1, 1, nofCh ), Shape.of( 1, 1, nofCh ) );
        int padding=32;
        int ochFlp = biasEtensor2.getMant().getDimSize( 2 );
        Etensor biasEtensor = Etensor.padding( biasEtensor2, 2, 0, Services.getPadRequired( ochFlp, padding ), 0, 0, true );

            int ofmapExp = ofmapDescFlp.getExp()[0];

        int convOfmapBits = 32;
        // For unsigned input the exponent is lowered by one. The unsigned offset is handled later
        // by the compensation added to the bias.
        int ifmapExp = unsignedInput ? ifmapDescFlp.getExp()[0] -1 : ifmapDescFlp.getExp()[0];
        int ifmapNBits = ifmapDescFlp.getNBits();
        int[] coeffExp = coeffFlp.getDesc().getPaddedExp( padding );
        int coeffNBits = coeffFlp.getNBits();
        int[] biasExp = biasEtensor.getExp().getData();
        int[] biasMant = biasEtensor.getMant().getData();

        // Headroom of a 32-bit accumulator above the product bits. For 8-bit input: 32 - 8 - 8 + 1
        // = 17.
        int backoffPsum = convOfmapBits  - ifmapNBits - 8 + 1;
        int Cin =  (Integer) coeffFlp.getDesc().getShape().get( 0 );
        // With recurrent coefficient values, Cin is padded to a multiple of 16 / coeffNBits before
        // summing; 4-bit coefficients round Cin up to a multiple of 4. backoffPsumOpt then
        // truncates log2, so Cin 100 gives 6.
        int cInToSum = hasRecurrentValues ? Cin + Services.getPadRequired( coeffFlp.getDesc().getShape().get( 0 ),16 / coeffNBits) : Cin;
        int backoffPsumOpt =  (int) Calc.log2(cInToSum );
        int[] fcExp = Calc.vecAdd( Calc.vecAdd( coeffExp, ifmapExp ), backoffPsum );

        // Takes the tighter of the worst-case exponent and the Cin-based one, never below the bias
        // exponent, plus one. Example: coeffExp -7, ifmapExp -7 and biasExp -10 give fcExp 3 and
        // candidate -8. max(-10, -8) + 1 = -7, so fcShift is 10.
        int[] fcExpOpt = Calc.vecAdd(Calc.vecMax(biasExp,
                Calc.vecMin(fcExp, Calc.vecAdd( Calc.vecAdd( coeffExp, ifmapExp ), backoffPsumOpt )) ), 1);

        int outExp = ofmapExp;
        int[] fcShiftVecTemp = Calc.vecSubtract( fcExp, fcExpOpt );
        int[] outShiftVecTemp = Calc.vecSubtract( fcExpOpt, outExp );
        // Padded lanes past the real channels are zeroed so they cannot affect the minimum used
        // for backoffFix.
        for ( int k = ochFlp ; k < fcShiftVecTemp.length ; k++ ) { fcShiftVecTemp[k] = 0; outShiftVecTemp[k] = 0; }
        // Example: a minimum outShift of -20 gives -5, so backoffFix is 5. Recomputing fcExpOpt
        // with that extra amount raises every channel's exponent so its outShift is at least -15.
        int backoffFix = -Math.min( 0, Calc.min( outShiftVecTemp ) + 15 );      // backoff is 0 if min(outShift)+15 >0, otherwise eq to -(min(outShift)+15)

        fcExpOpt = Calc.vecAdd(Calc.vecMax(biasExp,
                Calc.vecMin( fcExp, Calc.vecAdd( Calc.vecAdd( coeffExp, ifmapExp ), backoffPsumOpt )) ), 1 + backoffFix);

        // Bias mantissas are re-expressed as 32-bit values at the final fcExpOpt exponents, in
        // long form so that compensation can be added before quantizing.
        long[] bias32BitAndNewExpLong = Services.changeBitsAndExp(biasMant, biasFlp.getNBits() , biasExp,
                convOfmapBits,fcExpOpt , false, false );




         // compensation for unsigned input
        if ( unsignedInput ) {
            List<Long> compensation = new ArrayList<>();
            compensation.addAll( Services.double2SignLongList( ConvQrQBase.getCompensation(ifmapDescFlp, coeffFlp),
                    fcExpOpt, convOfmapBits ));
            // The compensation list is zero-padded to a multiple of 32 so its length matches the
            // padded bias vector for the element-wise add.
            compensation.addAll( Collections.nCopies( Services.getPadRequired( compensation.size(), padding), 0L ) );
            long[] biasNew = Calc.vecAdd( bias32BitAndNewExpLong, Calc.listTarrayLong( compensation ) );
            bias32BitAndNewExpLong = biasNew;
        }

        int[] bias32BitNewMant = Services.long2intquant( bias32BitAndNewExpLong, convOfmapBits , false, true);


        // get lut if needed
        if (flnInfoLogicPtr.getParamMap().containsKey( nonLinearFuncName )
            && !flnInfoLogicPtr.getParam( nonLinearFuncName ).getString().equals( "Relu" )) {
            String nonLinearFunc = flnInfoLogicPtr.getParam( nonLinearFuncName ).getString();
            flnInfoFxpPtr.setParam( nonLinearFuncName, nonLinearFunc );

            flnInfoFxpPtr.setParam( outExpName, outExp );
            // The LUT's input ML comes from a separate param rather than from the accumulator
            // exponents.
            double inML = flnInfoLogicPtr.getParam( FullyConnectedNames.INSTANCE.getNonLinearInputMLName() ).getDouble();
            boolean outputUnsigned = ofmapDescFlp.getUnsigned();
            double outMl = ofmapDescFlp.getMl().get( 0 );
            nlLut lut;
            // Each case builds the matching LUT class. Any name not listed, apart from Relu, which
            // never reaches here, falls back to SigmoidLUT.
            switch (nonLinearFunc) {
                case "Tanh":
                    lut = new TanhLUT(inML, outputUnsigned);
                    break;
                case "Sin":
                    lut = new SineLUT(inML, outputUnsigned);
                    break;
                case "Cos":
                    lut = new CosineLUT(inML, outputUnsigned);
                    break;
                case "Gelu":
                    boolean approx = flnInfoLogicPtr.getParam(FullyConnectedNames.INSTANCE.getGeluApproxName()).getBoolean();
                    lut = new GeluLUT(inML, outputUnsigned, outMl, approx);
                    break;
                case "Sigmoid":
                    lut = new SigmoidLUT(inML);
                    break;
                case "Swish":
                    double addValue = flnInfoLogicPtr.getParam(FullyConnectedNames.INSTANCE.getNonLinAddValueName()).getDouble();
                    lut = new SwishLUT(inML, outMl, addValue, outputUnsigned, 16, (inML >= 8.0));
                    break;
                case "HardSwish":
                    addValue = flnInfoLogicPtr.getParam(FullyConnectedNames.INSTANCE.getNonLinAddValueName()).getDouble();
                    lut = new HardSwishLUT(inML, outMl, addValue, outputUnsigned, false);
                    break;
                case "HardSigmoid":
                    addValue = flnInfoLogicPtr.getParam(FullyConnectedNames.INSTANCE.getNonLinAddValueName()).getDouble();
                    double alpha = flnInfoLogicPtr.getParam(FullyConnectedNames.INSTANCE.getHardSigmoidAlphaName()).getDouble();
                    lut = new HardSigmoidLUT(inML, alpha, addValue, 16);
                    break;
                default:
                    lut = new SigmoidLUT(inML);
            }

            if (flnInfoLogicPtr.getParam( FullyConnectedNames.INSTANCE.getNonLinearInputUnsignedName() ).getBoolean()) {
                lut.setInputUnsigned();
            }
            // Once a LUT is used, outShift targets the LUT's input exponent instead of the output
            // exponent, so the shift feeds the table rather than the ofmap. The LUT is placed at
            // the offset reserved after the ML factors.
            outExp = lut.getExpIn();
            flnInfoFxpPtr.setParam( inLutExpName, lut.getExpIn() );
            flnInfoFxpPtr.setParam( outLutExpName, lut.getExpOut() );
            flnInfoFxpPtr.setConst( lutName,  Provider.converterProvider.getServicesAdvisor()
                    .createLut(lut,
                            flnInfoFxpPtr.getExtraStaticAddr() + this.lutExtraMemoryByteOffset));
        }



        // Recomputed after the backoff adjustment. Unlike the temporary vector, padded lanes are
        // not zeroed here.
        int[] fcShiftVec = Calc.vecSubtract(fcExp, fcExpOpt);

        Etensor factorMl = flnInfoFxpPtr.getConst( coeffFactorForGeneralMl ).getEtensor();

        // outShift includes the ML-factor exponent from the subclass coefficients and a fixed
        // backoff of one before the multiply.
        int[] outShiftVec = fixedShiftForMlNotPOf2( factorMl, fcExpOpt, outExp );
        Tensor mantScalar = new Tensor( biasEtensor.getMant().getShape() , bias32BitNewMant , convOfmapBits );
        Tensor expScalar = new Tensor( biasEtensor.getExp().getShape() , fcExpOpt , convOfmapBits );
        Etensor bias32bEtensor = new Etensor( mantScalar, expScalar );
        // Bias mantissas and fcExpOpt are packed as 32-bit scalars and expanded by scalar2Simd
        // with factor 2. The descriptor reuses the logic bias's static address.
        Etensor biasSimdEtensor = Services.scalar2Simd( bias32bEtensor , 2 ); // UInt32 repeat to int16

        int mantAddr = biasFlp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor( biasSimdEtensor, mantAddr, EtensorType.FLP_VIRTUAL, 3 );
        flnInfoFxpPtr.setConst( biasName , new ConstInfo( etensorDescriptor, biasSimdEtensor )  );


        int shiftBits = 8;
        // fcShift is an 8-bit tensor in the bias shape, stored at extra static base plus 0. Its
        // backoff param is computed over the real channels only (0 to ochFlp).
        Tensor fcShiftMantTensor = new Tensor(biasEtensor.getMant().getShape(), fcShiftVec, shiftBits);
        Etensor fcShiftEtensor = new Etensor( fcShiftMantTensor );
        fcShiftEtensor = Services.scalar2Simd( fcShiftEtensor , 2 );
        EtensorDescriptor fcShiftDesc = Services.createDescriptor(fcShiftEtensor,
                flnInfoFxpPtr.getExtraStaticAddr() + this.fcShiftExtraMemoryByteOffset, EtensorType.FLP_VIRTUAL, 3 );
        flnInfoFxpPtr.setConst( fcShiftName , new ConstInfo( fcShiftDesc, fcShiftEtensor ) );
        flnInfoFxpPtr.setParam( backOffFcShiftName , ShiftSb.calcExtraShift( Arrays.copyOfRange( fcShiftVec, 0, ochFlp ) ) );

        // outShift is stored at extra static base plus the padded channel count. Its backoff param
        // also takes the quantized bias mantissas into account.
        Tensor outShiftMantTensor = new Tensor(biasEtensor.getMant().getShape(), outShiftVec, shiftBits);
        Etensor outShiftEtensor = new Etensor( outShiftMantTensor );
        outShiftEtensor = Services.scalar2Simd( outShiftEtensor , 2 );
        EtensorDescriptor outShiftDesc = Services.createDescriptor( outShiftEtensor,
                flnInfoFxpPtr.getExtraStaticAddr() + this.outShiftExtraMemoryByteOffset, EtensorType.FLP_VIRTUAL, 3 );
        flnInfoFxpPtr.setConst( outShiftName , new ConstInfo( outShiftDesc, outShiftEtensor ) );
        flnInfoFxpPtr.setParam( backOffOutShiftName , ShiftSb.calcExtraShiftWithoutCompression(
                Arrays.copyOfRange( outShiftVec, 0, ochFlp ) , bias32BitNewMant  , convOfmapBits) );
    }


    /**
     * Writes the scalar params. The reluThHigh param must exist in the logic info, and
     * setCoeffDecompLut comes from the base class.
     */
    private void setParams(FlnInfoFxp flnInfoFxp) {
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput( ofmapName );

        //Set outputUnsigned parameter
        flnInfoFxp.setParam( outputUnsignedName, outDesc.getUnsigned() );

        //Set zeroPadding parameter
        int ofmapSimd = 256 / outDesc.getNBits();
        // Padding of output dim 0 up to the output SIMD width. Example: 8-bit output (simd 32)
        // with 100 channels gives 28.
        flnInfoFxp.setParam( zeroPaddingName,
                Services.getPadRequired( outDesc.getShape().get( 0 ), ofmapSimd ));

        double reluThHigh = flnInfoLogicPtr.getParam( reluThHighName ).getDouble();
        flnInfoFxp.setParam( reluThHighName, getReluThHighFxp( reluThHigh, outDesc ));

        setCoeffDecompLut( flnInfoFxp );
    }

    /**
     * Returns fcExpOpt - (outExp + 1 - factorMlExp). Lanes beyond factorMl's size use factor
     * exponent 0. Example: fcExpOpt -7, outExp -4 and factor exponent 0 give -4. factorMl must not
     * be longer than fcExpOpt, or the copy loop overruns.
     */
    private int[] fixedShiftForMlNotPOf2(Etensor factorMl, int[] fcExpOpt, int outExp) {
        int backoffBeforeMul = 1;
        int[] factorMlExp = new int[fcExpOpt.length];
        for (int i = 0; i < factorMl.getSize(); i++) {
            factorMlExp[i] = factorMl.getExp().getData()[i];
        }
        return Calc.vecSubtract(fcExpOpt,  Calc.vecSubtract( outExp+backoffBeforeMul, factorMlExp ) );
    }

    /**
     * Double.MAX_VALUE means no limit and gives 32767. Zero or negative gives 0. A threshold at or
     * above the output ML saturates to 32767. Otherwise it is floor(th / ml * 32768) and at least 1.
     * Example: 0.5 / 2 gives 8192.
     */
    private int getReluThHighFxp(double reluThHigh, TensorDescFlp outDesc) {
        int reluThHighFxp = 0;
        if ( reluThHigh == Double.MAX_VALUE ) {
            reluThHighFxp = Short.MAX_VALUE;
        }else if ( reluThHigh > 0 ) {
            double outML = outDesc.getMl(0);
            reluThHighFxp = ( reluThHigh >= outML )
                    ? Short.MAX_VALUE
                    : (int) Math.floor( ( reluThHigh / outML ) * Math.pow( 2, Short.SIZE - 1 ) );
            reluThHighFxp = Math.max( 1, reluThHighFxp );
        }
        return reluThHighFxp;
    }

/**
 * Returns 0..n-1 for any tensor name, so the permutation helper called in exec gets the existing
 * axis order for every tensor of this layer.
 */
@Override
public List<Integer> getOrderToChangeLayoutFromCHWToHWC(String tensorName , TensorDescFlp tensorDesc) {
        return Calc.getSequencedList(tensorDesc.getShape().size());
}



}
