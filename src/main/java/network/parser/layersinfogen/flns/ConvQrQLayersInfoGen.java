/*
 * Builds the list of hardware layers for a quantized convolution fused with an optional
 * nonlinearity and an optional residual add. exec always starts with a Conv2d layer, then appends
 * an add layer and/or a nonlinearity layer in the order chosen by the resBeforeReluFlag param, and
 * each appended layer reads the output descriptor of the layer before it. A Relu whose threshold
 * is zero gets no layer of its own and is absorbed into the conv layer's output. The last layer's
 * output is then replaced by the fln's own output descriptor, and one LSB_MAX compare entry is
 * attached, with a tolerance derived from the nonlinearity type, the residual and the output bit
 * width. The flnType field is set at the top of exec and read by the conv and bias helpers, so
 * they rely on exec having set it first.
 */
package network.parser.layersinfogen.flns;

import evsaTec.advisors.common.Provider;

import com.google.common.primitives.Doubles;

import const_names.flns.RegConvNames;

import dsp.common.Calc;
import dsp.common.FixedPoint;
import dsp.common.Param;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.etdmodel.layersinfo.LayerInfo;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import network.parser.general.Services;
import network.parser.layersinfogen.FlnLogic2LayersInfo;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffFactorBase;

import services.conv.ConvParams;

//
// This class generate ConvQ (OQ) -> (RES) -> NonLin -> Q (OQ) LayerInfo. Nonline should support RELU which is called relu_th.
// This kind of fln will generate to HW three layers: Conv+Th, add (aka Res), relu (relu_th).
//


public class ConvQrQLayersInfoGen implements FlnLogic2LayersInfo {
    /**
     * Default type, overwritten on every exec call; getConvLayerInfo and getLayerInfoInputs branch
     * on it, taking coefficients as an input instead of a const for ConvDynQReluQ and skipping the
     * post-padding fix for ConvTranspose.
     */
    protected FlnType flnType = FlnType.ConvQReluQ;
    /**
     * Base compare tolerances per nonlinearity type, chosen in getMaxMse and then raised for a
     * residual input or a 16-bit output.
     */
    private static final double MAX_MSE_NONLIN = 2;
    private static final double MAX_MSE_RELU = 1;
    private static final double MAX_MSE_RSQRT = 5.5;
    private static final double MAX_MSE_SQRT = 5.5;
    private static final double MAX_MSE_TANH = 3;
    private static final double MAX_MSE_HARDSIWSH = 3;
    private static final double MAX_MSE_SIN_COS = 3;

    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo){
        this.flnType = flnLogicInfo.getFlnType();
        List<LayerInfo> layerInfoList = new ArrayList<>();
        // hasResidual is evaluated first, so the resBeforeReluFlag param is only read when a
        // residual input exists; without one the flag is false and the else branch runs.
        boolean resBeforeNonLinFlag =  hasResidual(flnLogicInfo) && flnLogicInfo.getParam("resBeforeReluFlag").getBoolean();
        layerInfoList.add(getConvLayerInfo(flnLogicInfo));
        // A nonlinearity gets its own layer unless it is a Relu whose threshold is 0; in that case
        // the Relu is handled through the conv layer's output settings and no extra layer is
        // built.
        boolean nonLinAsSeparateLayer = hasNonLin(flnLogicInfo) && (!isRelu(flnLogicInfo) || getThreshold(flnLogicInfo) != 0) ;
        if (resBeforeNonLinFlag){
            if (hasResidual(flnLogicInfo)) {
                // Each new layer is chained to whatever is currently last in the list, so the
                // order of the add calls decides which layer feeds which.
                layerInfoList.add(getResidualLayerInfo(flnLogicInfo, layerInfoList.get(layerInfoList.size() - 1)));
            }
            if (nonLinAsSeparateLayer) {
                layerInfoList.add(getNonLinLayerInfo(flnLogicInfo, layerInfoList.get(layerInfoList.size() - 1), resBeforeNonLinFlag));
            }
        } else {    //non lin before res
            if (nonLinAsSeparateLayer) {
                layerInfoList.add(getNonLinLayerInfo(flnLogicInfo, layerInfoList.get(layerInfoList.size() - 1), resBeforeNonLinFlag));
            }
            if (hasResidual(flnLogicInfo)) {
                layerInfoList.add(getResidualLayerInfo(flnLogicInfo, layerInfoList.get(layerInfoList.size() - 1)));
            }
        }

        // Tolerance for comparing results, computed from the nonlinearity type, the residual and
        // the output width; see getMaxMse.
        CompareDetails compareDetails = new CompareDetails(CompareDetails.CompareType.LSB_MAX, getMaxMse(flnLogicInfo));
        //generate layersInfo

        LayersInfo layersInfo = new LayersInfo(flnLogicInfo.getFlnId(), flnType, layerInfoList, Collections.singletonList(compareDetails));
        // The first output port of the last layer, taken from its insertion-ordered map, is
        // overwritten with the fln's real output descriptor, replacing the ml and bit width chosen
        // while building that layer.
        LayerInfo lastLayerInfo = layersInfo.getLayerInfoList().get(layerInfoList.size() - 1);
        String lastLayerOutputPortName = (String) lastLayerInfo.getOutputDescs().keySet().toArray()[0];
        lastLayerInfo.setOutput(lastLayerOutputPortName, flnLogicInfo.getOutput(RegConvNames.INSTANCE.getOutputName()));
        return layersInfo;
    }

    /**
     * A nonlinearity counts as present only when its param key exists, whatever its value.
     */
    boolean hasNonLin(FlnInfoLogic flnLogicInfo) {
        return flnLogicInfo.getParamMap().containsKey(RegConvNames.INSTANCE.getNonLinearName());
    }

    /**
     * The residual is detected by the presence of the residual input key, not by a param.
     */
    boolean hasResidual(FlnInfoLogic flnLogicInfo) {
        return flnLogicInfo.getInputMap().containsKey(RegConvNames.INSTANCE.getResidualName());
    }

    /**
     * Exact, case-sensitive match on "Relu"; returns false when there is no nonlinearity at all.
     */
    boolean isRelu(FlnInfoLogic flnLogicInfo) {
        if (hasNonLin(flnLogicInfo)) {
            String nonLinType = flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinearName()).getString();
            return nonLinType.equals("Relu");
        }
        return false;
    }



    /**
     * Precedence: an explicit high threshold wins; otherwise, for a Relu, the threshold is
     * Double.MAX_VALUE, or the relu output ml when that param exists; in every other case it stays
     * 0. The 0 result is what lets exec and getConvLayerInfo absorb a plain Relu into the conv
     * layer.
     */
    double getThreshold(FlnInfoLogic flnLogicInfo){
        double thr = 0;
        if(flnLogicInfo.getParamMap().containsKey(RegConvNames.INSTANCE.getReluThHighName())){
            thr = flnLogicInfo.getParam(RegConvNames.INSTANCE.getReluThHighName()).getDouble();
        } else if (flnLogicInfo.getParamMap().containsKey(RegConvNames.INSTANCE.getNonLinearName()) && flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinearName()).toString().equals("Relu")) {
            thr = Double.MAX_VALUE;
            if(flnLogicInfo.getParamMap().containsKey(RegConvNames.INSTANCE.getReluOutputMl())) {
                thr = flnLogicInfo.getParam(RegConvNames.INSTANCE.getReluOutputMl()).getDouble();
            }
        }
        return thr;
    }

    /**
     * Starts from a per-type base tolerance, adds 1 for a residual, and for 16-bit outputs either
     * fixes the value at 8 or adds a bit-growth term. Example: Relu with a residual gives 1 + 1 =
     * 2; with a 16-bit output, quantized coefficient mls, convOutMl 4 and flnOutMl 1, the result
     * is 2 + 3 + log2(4) = 7.
     */
    private double getMaxMse(FlnInfoLogic flnLogicInfo) {
        double maxMse;
        switch (flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinearName()).toString()) {
            case "Relu":
                maxMse = MAX_MSE_RELU;
                break;
            case "Tanh":
            case "Gelu":
                maxMse = MAX_MSE_TANH;
                break;
            case "HardSwish":
                maxMse = MAX_MSE_HARDSIWSH;
                break;
            case "Rsqrt":
                maxMse = MAX_MSE_RSQRT;
                break;
            case "Sqrt":
                maxMse = MAX_MSE_SQRT;
                break;
            case "Cos":
            case "Sin":
                maxMse = MAX_MSE_SIN_COS;
                break;
            default:
                maxMse = MAX_MSE_NONLIN;
        }

        // The extra add layer adds one more rounding stage, so the tolerance grows by 1.
        if (flnLogicInfo.getInputMap().containsKey(RegConvNames.INSTANCE.getResidualName())) {
            maxMse += 1;
        }

        TensorDescFlp outTensorDesc = flnLogicInfo.getOutput(RegConvNames.INSTANCE.getOutputName());
        if (outTensorDesc.getNBits()==16) {
            // If any coefficient ml factor is not exactly representable, the accumulated base and
            // residual values are discarded and a flat 8 is used instead.
            if (!isMlFactorsQuantized(flnLogicInfo.getConstOrInputDesc(RegConvNames.INSTANCE.getCoeffName()).getMl())) {
                //coefficient ml factors are not quantized
                maxMse = 8;
            } else {
                maxMse = maxMse + 3;
                double convOutMl = flnLogicInfo.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble();
                double flnOutMl = (double) outTensorDesc.getMl().get(0);
                // Adds log2 of the ratio between the conv and fln output mls. The max with 1 keeps
                // this term at 0 whenever convOutMl is not larger than flnOutMl, so it never
                // lowers the tolerance.
                maxMse += Calc.log2(Math.max(convOutMl/flnOutMl, 1));
            }
        }

        return maxMse;
    }

    /**
     * Splits each ml into a power of two rounded up and a remaining factor. Example: ml 0.75 gives
     * ceil(log2 0.75) = 0, a power of 1 and a factor of 0.75, which must come back unchanged from
     * FixedPoint.calcQuantFloat(factor, 1, 8, true). An ml of 8 has a factor of exactly 1 and is
     * skipped, and an empty list returns true.
     */
    private boolean isMlFactorsQuantized(List<Double> mls) {
        for (double mlSym : mls) {
            double mlPow2 = Math.pow(2, Math.ceil(Calc.log2(mlSym)));
            double mlFactor = mlSym/mlPow2;
            if (mlFactor == 1) {
                continue;
            }
            double quantMlFactor = FixedPoint.calcQuantFloat(mlFactor, 1, 8, true);
            if (quantMlFactor != mlFactor) {
                return false;
            }
        }

        return true;
    }


    /**
     * Builds the Conv2d layer with input, coefficient and bias descriptors, plus an output only
     * when a nonlinearity follows, and stride, padding, dilation and group params.
     */
    private LayerInfo getConvLayerInfo(FlnInfoLogic flnLogicInfo) {

        Map<String, TensorDescFlp> inputLayer0Map = new LinkedHashMap<>();
        inputLayer0Map.put(RegConvNames.INSTANCE.getInputName(), flnLogicInfo.getInput(RegConvNames.INSTANCE.getInputName()));
        // Dynamic convolutions receive coefficients as a runtime input descriptor; all other types
        // take the descriptor of a constant tensor.
        inputLayer0Map.put(RegConvNames.INSTANCE.getCoeffName(),
            flnType.equals(FlnType.ConvDynQReluQ)? flnLogicInfo.getInput(RegConvNames.INSTANCE.getCoeffName()) : flnLogicInfo.getConst(RegConvNames.INSTANCE.getCoeffName()).getDesc());

        inputLayer0Map.put(RegConvNames.INSTANCE.getBiasName(), flnLogicInfo.getConst(RegConvNames.INSTANCE.getBiasName()).getDesc());

        Map<String, TensorDescFlp> outputLayer0Map = new LinkedHashMap<>();
        // New descriptors are built from the fln output so the setters below change these objects
        // and not the fln's own output entry.
        TensorDescFlp flnOutDesc = new TensorDescFlp(flnLogicInfo.getOutput(RegConvNames.INSTANCE.getOutputName()));
        TensorDescFlp convOutDesc = new TensorDescFlp(flnOutDesc);



        // Without a nonlinearity the output map stays empty, but convOutDesc is still used below
        // for the padding fix.
        if (hasNonLin(flnLogicInfo)) {
            boolean isRelu = isRelu(flnLogicInfo);
            boolean isThDiffThen0 = getThreshold(flnLogicInfo) != 0;
            // The conv result is kept at 16 bits because a later layer or the absorbed Relu still
            // processes it.
            convOutDesc.setNBits(16);

            if (isRelu) {
                if (isThDiffThen0) {
                    // A non-zero threshold moves clipping into a separate layer, so the conv
                    // output must keep negative values.
                    convOutDesc.setUnsigned(false);
                }

                // With a zero-threshold Relu and a residual, the conv output stays signed as well,
                // since the add consumes it before any clipping.
                if (hasResidual(flnLogicInfo) && !isThDiffThen0) {
                    convOutDesc.setUnsigned(false);
                }

            } else {
                convOutDesc.setMl(Arrays.asList(flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinearInputMLName()).getDouble()));
                boolean layer1inputUnsigned = flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinearInputUnsignedName()).getBoolean();
                convOutDesc.setUnsigned(layer1inputUnsigned);
            }


            double outMlConv = flnLogicInfo.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble();
            convOutDesc.setMl(Arrays.asList(outMlConv));
            outputLayer0Map.put(RegConvNames.INSTANCE.getOutputName(), convOutDesc);
        }


        Map<String, Param> convParamMap = getParams(flnLogicInfo);
        TensorDescFlp convInputDesc = inputLayer0Map.get(RegConvNames.INSTANCE.getInputName());
        TensorDescFlp convCoeffDesc = inputLayer0Map.get(RegConvNames.INSTANCE.getCoeffName());
        // For each case except ConvTranspose, the post-padding in H and W is raised so that the
        // input plus padding reaches the size the output needs; the params copied from the fln are
        // overwritten.
        if (!flnType.equals(FlnType.ConvTranspose)) {
            Tuple2<Integer, Integer> newPostPad = getFixedPostPaddingHW(convOutDesc, convInputDesc,
                    convCoeffDesc, convParamMap);
            //Update the new post pad
            convParamMap.put(RegConvNames.INSTANCE.getZpHLow(), new Param(newPostPad.first));
            convParamMap.put(RegConvNames.INSTANCE.getZpWRight(), new Param(newPostPad.second));
        }


        // The group count defaults to 1 when the fln has no numOfGroups param, and it is always
        // written into the conv params.
        int nofGroups=1;
        if (flnLogicInfo.getParamMap().containsKey("numOfGroups")) {
            nofGroups = flnLogicInfo.getParam("numOfGroups").getInt();
        }

        convParamMap.put("numOfGroups", new Param(nofGroups));

        LayerInfo layer0 = new LayerInfo("Conv2d", inputLayer0Map, outputLayer0Map, convParamMap);
        return layer0;





    }


    /**
     * Computes the per-output-channel bias ml values the conv layer needs. The bias ml is first
     * adjusted with the coefficient descriptor and its factors, then fixed-point exponents are
     * derived from the input exponent, the coefficient exponents, the processing bit width and the
     * zero-bias and zero-coefficient masks, and finally converted back to ml values.
     */
    protected List<Double> getLayerInfoInputs(FlnInfoLogic flnLogicInfo) {
        TensorDescFlp inputTensorDescFlp = flnLogicInfo.getInput(RegConvNames.INSTANCE.getInputName());
        TensorFlp biasTensorFlp = new TensorFlp(flnLogicInfo.getConst(RegConvNames.INSTANCE.getBiasName()));

        TensorFlp coeffTensorFlp;
        TensorDescFlp coeffTensorDescFlp;
        boolean [] isAllCoeffPerOchAreZeros;
        // Dynamic coefficients have no data at this point, so no output channel is marked as
        // all-zero; the channel count comes from the last dimension of the coefficient shape.
        if (flnType.equals(FlnType.ConvDynQReluQ)) {
            coeffTensorDescFlp = flnLogicInfo.getInput(RegConvNames.INSTANCE.getCoeffName());
            int nofOch = (Integer) coeffTensorDescFlp.getShape().get(coeffTensorDescFlp.getShape().size() - 1);
            isAllCoeffPerOchAreZeros = new boolean[nofOch];
            Arrays.fill(isAllCoeffPerOchAreZeros, false);
        } else {
            coeffTensorFlp = flnLogicInfo.getConst(RegConvNames.INSTANCE.getCoeffName());
            coeffTensorDescFlp = coeffTensorFlp.getDesc();
            isAllCoeffPerOchAreZeros = Services.checkIfAllCoeffPerOchAreZeros(coeffTensorFlp);
        }


        //TODO: Check what happenes with SDSP
        TensorFlp updatedBiasFlp = ConvQrQBase.getUpdateBiasFlp(biasTensorFlp, coeffTensorDescFlp);
        // Bias mls are multiplied by the coefficient factors before their exponents are read, so
        // the bias scale matches the factored coefficients.
        TensorFlp factoredBiasFlp = updateBiasMlWithFactor(updatedBiasFlp, coeffTensorDescFlp);
        double[] biasExp = factoredBiasFlp.getDesc().getFloatExp();
        double[] coeffExp = coeffTensorDescFlp.getFloatExp();

        int mlAxis = biasTensorFlp.getFixedMlAxis();
        int ochNum = (Integer) biasTensorFlp.getShape().get(mlAxis);
        List<Double> biasExpPadded;
        List<Double> coeffExpPadded;
        // When the exponents are not per channel (the array length differs from the channel
        // count), the first bias and coefficient exponent are repeated for every channel; for
        // example 64 channels with one exponent give 64 copies of it.
        if (biasExp.length != ochNum) {
            biasExpPadded = Collections.nCopies(ochNum, biasExp[0]);
            coeffExpPadded = Collections.nCopies(ochNum, coeffExp[0]);
        } else {
            biasExpPadded = Arrays.stream(biasExp).boxed().collect(Collectors.toList());
            coeffExpPadded = Arrays.stream(coeffExp).boxed().collect(Collectors.toList());
        }
        //TODO - need to handle signed case
        int ifmapExp = inputTensorDescFlp.getUnsigned()? inputTensorDescFlp.getExp()[0] - 1: inputTensorDescFlp.getExp()[0];  //unsigned check
        int coeffNumOfBitsInDspc = Provider.converterProvider.getConvQReluQAdvisor().sdspProcessingNumOfBits(coeffTensorDescFlp.getNBits(), inputTensorDescFlp.getNBits());
        boolean [] zeroBias = Services.checkIfBiasIsZero(biasTensorFlp.getData());
        double[] fixedBiasExp = Services.getFixedFloatBiasExp(ifmapExp, inputTensorDescFlp.getNBits(), Doubles.toArray(coeffExpPadded), coeffNumOfBitsInDspc, Doubles.toArray(biasExpPadded), isAllCoeffPerOchAreZeros, zeroBias, 0);

        List<Double> fixedBiasMl = Services.floatExpToMl(fixedBiasExp);

        return fixedBiasMl;
    }

    /**
     * Builds the nonlinearity layer fed by the previous layer's output. Its output ml is the relu
     * output ml, and its width is 16 bits when an add still follows (nonlinearity before residual)
     * and 8 bits otherwise.
     */
    private LayerInfo getNonLinLayerInfo(FlnInfoLogic flnLogicInfo, LayerInfo prevLayerInfo, boolean resBeforeNonLinFlag) {
        Map<String, TensorDescFlp> inputLayer1Map = new LinkedHashMap<>();
        Map<String, TensorDescFlp> outputLayer1Map = new LinkedHashMap<>();
        Map<String, Param> layer1ParamMap = new LinkedHashMap<>();

        String nonLinType = flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinearName()).getString();
        String layer1InputName = "input";

        TensorDescFlp layer1InputDesc = new TensorDescFlp(prevLayerInfo.getOutput(RegConvNames.INSTANCE.getOutputName()));
        TensorDescFlp flnOutDesc = new TensorDescFlp(flnLogicInfo.getOutput(RegConvNames.INSTANCE.getOutputName()));


        double outMlNonLin = flnLogicInfo.getParam(RegConvNames.INSTANCE.getReluOutputMl()).getDouble();
        flnOutDesc.setMl(Arrays.asList(outMlNonLin));


        if (hasResidual(flnLogicInfo) && !resBeforeNonLinFlag){
            flnOutDesc.setNBits(16);
        } else {
            flnOutDesc.setNBits(8);
        }


        if (isRelu(flnLogicInfo)) {
            // With a zero threshold this branch adds nothing and the maps stay empty; exec does
            // not build this layer in that case.
            if (getThreshold(flnLogicInfo) != 0) {
                //input will be dumped as int16
                layer1InputDesc.setNBits(16);
                inputLayer1Map.put(layer1InputName, layer1InputDesc);
                outputLayer1Map.put(RegConvNames.INSTANCE.getOutputName(), flnOutDesc);

                layer1ParamMap.put(RegConvNames.INSTANCE.getReluThHighName(), new Param(getThreshold(flnLogicInfo)));
            }
        } else {
            inputLayer1Map.put(layer1InputName, layer1InputDesc);
            //output layer 1
            outputLayer1Map.put(RegConvNames.INSTANCE.getOutputName(), flnOutDesc);
            // Each type copies only the extra params its layer needs: an add value for Swish and
            // HardSwish, add value plus alpha for Prelu and HardSigmoid, and the approximation
            // setting for Gelu; any other type gets no params.
            if(nonLinType.equals("Swish") || nonLinType.equals("HardSwish") ) {
                layer1ParamMap.put(RegConvNames.INSTANCE.getNonLinAddValueName(), flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()));
            }
            else if(nonLinType.equals("Prelu")) {
                layer1ParamMap.put(RegConvNames.INSTANCE.getNonLinAddValueName(), flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()));
                layer1ParamMap.put(RegConvNames.INSTANCE.getPReluAlphaName(), flnLogicInfo.getParam(RegConvNames.INSTANCE.getPReluAlphaName()));
            }
            else if(nonLinType.equals("HardSigmoid")) {
                layer1ParamMap.put(RegConvNames.INSTANCE.getNonLinAddValueName(), flnLogicInfo.getParam(RegConvNames.INSTANCE.getNonLinAddValueName()));
                layer1ParamMap.put(RegConvNames.INSTANCE.getHardSigmoidAlphaName(), flnLogicInfo.getParam(RegConvNames.INSTANCE.getHardSigmoidAlphaName()));
            }
            else if(nonLinType.equals("Gelu")) {
                layer1ParamMap.put(RegConvNames.INSTANCE.getGeluApproxName(), flnLogicInfo.getParam(RegConvNames.INSTANCE.getGeluApproxName()));
            }


        }


        //return layer info
        return new LayerInfo(nonLinType, inputLayer1Map, outputLayer1Map, layer1ParamMap);
    }

    /**
     * Builds the add layer with two inputs: the previous layer's output under the name input and
     * the fln residual under ConvQrQBase.resName. The output uses the add output ml and is 16 bits
     * when a nonlinearity still follows and 8 bits otherwise; exec replaces the output of
     * whichever layer ends up last.
     */
    private LayerInfo getResidualLayerInfo(FlnInfoLogic flnLogicInfo, LayerInfo prevLayerInfo) {
        Map<String, TensorDescFlp> inputLayer1Map = new LinkedHashMap<>();
        Map<String, TensorDescFlp> outputLayer1Map = new LinkedHashMap<>();
        Map<String, Param> layer1ParamMap = new LinkedHashMap<>();

        String layer1ResidualName = ConvQrQBase.resName;
        String layer1InputName = "input";

        TensorDescFlp layer1InputDesc = new TensorDescFlp(prevLayerInfo.getOutput(RegConvNames.INSTANCE.getOutputName()));
        TensorDescFlp layer1ResidualDesc = new TensorDescFlp(flnLogicInfo.getInput(RegConvNames.INSTANCE.getResidualName()));
        TensorDescFlp flnOutDesc = new TensorDescFlp(flnLogicInfo.getOutput(RegConvNames.INSTANCE.getOutputName()));

        double outMlAdd = flnLogicInfo.getParam(RegConvNames.INSTANCE.getAddOutputMl()).getDouble();
        boolean resBeforeReluFlag =  flnLogicInfo.getParam("resBeforeReluFlag").getBoolean();

        flnOutDesc.setMl(Arrays.asList(outMlAdd));

        inputLayer1Map.put(layer1InputName, layer1InputDesc);
        inputLayer1Map.put(layer1ResidualName, layer1ResidualDesc);

        int outputNumOfBits = (resBeforeReluFlag)? 16 : 8;
        flnOutDesc.setNBits(outputNumOfBits);

        //output layer 1
        outputLayer1Map.put(RegConvNames.INSTANCE.getOutputName(), flnOutDesc);
        //return layer info
        return new LayerInfo("add", inputLayer1Map, outputLayer1Map, layer1ParamMap);
    }



    /**
     * Returns post-padding for H and W that is never smaller than the given one. In C_H_W layout H
     * sits on axis 1 of activations and axis 2 of weights, otherwise on axis 0 of both; W uses the
     * next axis. Example: a minimum input of 34, input 32, pre-pad 1 and post-pad 0 give a
     * shortfall of 1, so the post-pad becomes 1.
     */
    protected Tuple2<Integer, Integer> getFixedPostPaddingHW(TensorDescFlp outDesc, TensorDescFlp inputDesc,
                                                             TensorDescFlp coeffDesc, Map<String, Param> paramMap) {

        int hAxisInput = (outDesc.getTensorLayout().equals(TensorLayout.C_H_W)) ? 1 : 0;
        int hAxisWeights = (outDesc.getTensorLayout().equals(TensorLayout.C_H_W)) ? 2 : 0;
        int hOutSize = (int) outDesc.getShape().get(hAxisInput);
        int khSize = (int) coeffDesc.getShape().get(hAxisWeights);
        int strideH = paramMap.get(RegConvNames.INSTANCE.getStrideH()).getInt();
        int dilationH = paramMap.get(RegConvNames.INSTANCE.getDilationHName()).getInt();
        int prePadH = paramMap.get(RegConvNames.INSTANCE.getZpHTop()).getInt();
        int postPadH = paramMap.get(RegConvNames.INSTANCE.getZpHLow()).getInt();
        int minH = ConvParams.getMinInputSize(hOutSize, khSize, strideH, dilationH);

        int hIn = (int)inputDesc.getShape().get(hAxisInput);
        // A zero or negative shortfall leaves the original post-pad unchanged; padding is only
        // added, never removed.
        int extraPostPadH = minH - (hIn + prePadH + postPadH);
        int newPostPadH = postPadH;
        if (extraPostPadH > 0) {
            newPostPadH = postPadH + extraPostPadH;
        }

        // Get MinWAxis
        int wAxisInput = (outDesc.getTensorLayout().equals(TensorLayout.C_H_W)) ? 2 : 1;
        int wAxisWeights = (outDesc.getTensorLayout().equals(TensorLayout.C_H_W)) ? 3 : 1;
        int wOutSize = (int) outDesc.getShape().get(wAxisInput);
        int kwSize = (int) coeffDesc.getShape().get(wAxisWeights);
        int strideW = paramMap.get(RegConvNames.INSTANCE.getStrideW()).getInt();
        int dilationW = paramMap.get(RegConvNames.INSTANCE.getDilationWName()).getInt();
        int prePadW = paramMap.get(RegConvNames.INSTANCE.getZpWLeft()).getInt();
        int postPadW = paramMap.get(RegConvNames.INSTANCE.getZpWRight()).getInt();
        int minW = ConvParams.getMinInputSize(wOutSize, kwSize, strideW, dilationW);

        int wIn = (int) inputDesc.getShape().get(wAxisInput);
        int extraPostPadW = minW - (wIn + prePadW + postPadW);
        int newPostPadW = postPadW;
        if (extraPostPadW > 0){
            newPostPadW = postPadW + extraPostPadW;
        }

        return new Tuple2(newPostPadH, newPostPadW);
    }

    /**
     * Scales each ml entry of a new TensorFlp by the coefficient factor at the same index, so the
     * factor array must have at least as many entries as the ml list.
     */
    private TensorFlp updateBiasMlWithFactor(TensorFlp flp, TensorDescFlp coeffflp) {
        TensorFlp flpAfterUpdateMl = new TensorFlp(flp);
        double[] factors = CoeffFactorBase.getCoeffFactorDataFlp(coeffflp);
        int i = 0;
        for (double mlVal : flpAfterUpdateMl.getMl()) {
            flpAfterUpdateMl.getMl().set(i, mlVal * factors[i]);
            i++;
        }
        return flpAfterUpdateMl;
    }


    /**
     * Copies the stride, zero-padding and dilation params into an insertion-ordered map;
     * getConvLayerInfo later replaces the two post-padding entries and adds the group count.
     */
    protected Map<String, Param> getParams(FlnInfoLogic flnLogicInfo) {
        Map<String, Param> convParamMap = new LinkedHashMap<>();
        convParamMap.put(RegConvNames.INSTANCE.getStrideH(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getStrideH()));
        convParamMap.put(RegConvNames.INSTANCE.getStrideW(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getStrideW()));
        convParamMap.put(RegConvNames.INSTANCE.getZpHTop(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getZpHTop()));
        convParamMap.put(RegConvNames.INSTANCE.getZpHLow(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getZpHLow()));
        convParamMap.put(RegConvNames.INSTANCE.getZpWLeft(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getZpWLeft()));
        convParamMap.put(RegConvNames.INSTANCE.getZpWRight(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getZpWRight()));
        convParamMap.put(RegConvNames.INSTANCE.getDilationHName(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getDilationHName()));
        convParamMap.put(RegConvNames.INSTANCE.getDilationWName(),
                flnLogicInfo.getParam(RegConvNames.INSTANCE.getDilationWName()));

        return convParamMap;
    }


}
