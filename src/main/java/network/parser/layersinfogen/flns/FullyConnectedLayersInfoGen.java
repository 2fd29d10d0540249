/*
 * Turns a fully connected node's logic description into one or two layer descriptions and a single
 * comparison tolerance. exec always builds a MatMulBias layer from the input, coefficient and bias
 * descriptors. When an activation type is set, it adds a second layer named after that type, and
 * the MatMulBias result feeds that layer. The tolerance comes from NonLinLayersInfoGen's
 * comparison when there is an activation and the output is 16 bits, and from the local getMaxMse
 * table otherwise. exec overwrites the flnType field on each call.
 */
package network.parser.layersinfogen.flns;

import const_names.flns.FullyConnectedNames;
import const_names.flns.NonLinNames;

import dsp.common.Param;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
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
import java.util.Optional;

import network.parser.layersinfogen.FlnLogic2LayersInfo;

public class FullyConnectedLayersInfoGen implements FlnLogic2LayersInfo {
    /**
     * Starts as FullyConnected, but exec replaces it with the node's own type before it is used.
     */
    protected FlnType flnType = FlnType.FullyConnected;
    private static final double MAX_MSE_RELU = 1.0;

    /**
     * Maps the activation type to an allowed error in LSBs, taking the larger value when the
     * output is 16 bits wide. A missing activation param and "Relu" both give 1.0. Unlisted types
     * such as "Swish" fall to the default: 10.0 for a 16-bit output and 2.0 otherwise. Only exec
     * calls this, and only when there is no activation or the output is not 16 bits.
     */
    private double getMaxMse(FlnInfoLogic flnLogicInfo) {
        boolean output16Bits = flnLogicInfo.getOutput(FullyConnectedNames.INSTANCE.getOutputName()).getNBits() == 16;
        if (!flnLogicInfo.getParamMap().containsKey(FullyConnectedNames.INSTANCE.getNonLinearName())) {
            return MAX_MSE_RELU;
        }
        double maxMse;
        switch (flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getNonLinearName()).toString()) {
            case "Relu": maxMse = MAX_MSE_RELU; break;
            case "Rsqrt": maxMse = output16Bits ? 12.5 : 5.5; break;
            case "Sqrt": maxMse = output16Bits ? 12.5 : 5.5; break;
            case "HardSwish": maxMse = output16Bits ? 9.0 : 3.0; break;
            case "Tanh":
            case "Gelu": maxMse = output16Bits ? 6.0 : 3.0; break;
            case "Sin":
            case "Cos": maxMse = output16Bits ? 10.0 : 3.0; break;
            default: maxMse = output16Bits ? 10.0 : 2.0; break;
        }
        return maxMse;
    }

    @Override
    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        flnType = flnLogicInfo.getFlnType();
        List<LayerInfo> layerInfoList = new ArrayList<>();

        // Layer0 info:
        Map<String, TensorDescFlp> inputLayer0Map = new LinkedHashMap<>();
        inputLayer0Map.put(FullyConnectedNames.INSTANCE.getInputName(),
                flnLogicInfo.getInput(FullyConnectedNames.INSTANCE.getInputName()));
        inputLayer0Map.put(FullyConnectedNames.INSTANCE.getCoeffName(),
                flnLogicInfo.getConst(FullyConnectedNames.INSTANCE.getCoeffName()).getDesc());
        inputLayer0Map.put(FullyConnectedNames.INSTANCE.getBiasName(),
                flnLogicInfo.getConst(FullyConnectedNames.INSTANCE.getBiasName()).getDesc());
        Map<String, TensorDescFlp> outputLayer0Map = new LinkedHashMap<>();
        TensorDescFlp flnOutDesc = new TensorDescFlp(flnLogicInfo.getOutput(FullyConnectedNames.INSTANCE.getOutputName()));
        // An empty type means no activation. nonLinActivation records only that the param exists,
        // so a present but empty type gives a single layer yet still reaches the 16-bit comparison
        // path below.
        String nonLinType = "";
        boolean nonLinActivation = false;
        if(flnLogicInfo.getParamMap().containsKey(FullyConnectedNames.INSTANCE.getNonLinearName())) {
            nonLinType = flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getNonLinearName()).getString();
            nonLinActivation = true;
        }
        // Stays empty, because the MatMulBias layer takes no parameters.
        Map<String, Param> fcParams = new LinkedHashMap<>();
        boolean twoLayersMode = true;

        // Layer1 info:
        Map<String, TensorDescFlp> inputLayer1Map = new LinkedHashMap<>();
        Map<String, TensorDescFlp> outputLayer1Map = new LinkedHashMap<>();
        Map<String, Param> layer1ParamMap = new LinkedHashMap<>();
        // The key under which the activation layer receives the MatMulBias result.
        String layer1InputName = "input";

        // A separate descriptor object for the intermediate MatMulBias result, so the setMl and
        // setUnsigned calls below act on it and not on flnOutDesc's object.
        TensorDescFlp fcOutDesc = new TensorDescFlp(flnOutDesc);
        if (!nonLinType.equals("")) {
            // With an activation, the intermediate tensor takes its signedness and ML from the
            // non-linear input params, so those params must be present; Arrays.asList yields a
            // one-element ML list.
            boolean layer1inputUnsigned = flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getNonLinearInputUnsignedName()).getBoolean();
            fcOutDesc.setMl(Arrays.asList(flnLogicInfo.getParam(
                    FullyConnectedNames.INSTANCE.getNonLinearInputMLName()).getDouble()));
            fcOutDesc.setUnsigned(layer1inputUnsigned);
            outputLayer0Map.put(FullyConnectedNames.INSTANCE.getOutputName(), fcOutDesc);
            TensorDescFlp layer1InputDesc = new TensorDescFlp(fcOutDesc);
            inputLayer1Map.put(layer1InputName, layer1InputDesc);
            // The activation layer writes the node's actual output descriptor.
            outputLayer1Map.put(FullyConnectedNames.INSTANCE.getOutputName(), flnOutDesc);
            // Every activation layer gets the high ReLU threshold, and the branches below add only
            // the extra params that its type uses.
            layer1ParamMap.put(FullyConnectedNames.INSTANCE.getReluThHighName(),
                    flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getReluThHighName()));
            if (nonLinType.equals("Swish") || nonLinType.equals("HardSwish")) {
                layer1ParamMap.put(FullyConnectedNames.INSTANCE.getNonLinAddValueName(),
                        flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getNonLinAddValueName()));
            }
            else if (nonLinType.equals("HardSigmoid")) {
                layer1ParamMap.put(FullyConnectedNames.INSTANCE.getNonLinAddValueName(),
                        flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getNonLinAddValueName()));
                layer1ParamMap.put(FullyConnectedNames.INSTANCE.getHardSigmoidAlphaName(),
                        flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getHardSigmoidAlphaName()));
            } else if (nonLinType.equals("Gelu")) {
                layer1ParamMap.put(FullyConnectedNames.INSTANCE.getGeluApproxName(),
                        flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getGeluApproxName()));
            }
        }
        else {
            // Without an activation, the MatMulBias layer writes the node output directly.
            twoLayersMode = false;
            outputLayer0Map.put(FullyConnectedNames.INSTANCE.getOutputName(), flnOutDesc);
        }

        // create layer0
        LayerInfo layer0 = new LayerInfo("MatMulBias", inputLayer0Map, outputLayer0Map, fcParams);
        layerInfoList.add(layer0);

        // maybe create second layer:
        if (twoLayersMode) {
            LayerInfo layer1 = new LayerInfo(nonLinType, inputLayer1Map, outputLayer1Map, layer1ParamMap);
            layerInfoList.add(layer1);
        }

        CompareDetails compareDetails;
        // create comparison details:
        boolean output16Bits = flnLogicInfo.getOutput(FullyConnectedNames.INSTANCE.getOutputName()).getNBits() == 16;
        // Reuses the non-linear generator's comparison so that 16-bit Tanh and Gelu get its
        // special error ranges. Both descriptors start from the node output descriptor, and the
        // input's ML is replaced by the non-linear input ML. The type goes under the "nonLin" key
        // that NonLinLayersInfoGen reads.
        if (nonLinActivation && output16Bits) { // nonlin activation func, and 16bit output
            FlnInfoLogic flnInfoLogicNonLin = new FlnInfoLogic(flnType);
            TensorDescFlp inputDescNonLin = new TensorDescFlp(flnOutDesc);
            TensorDescFlp outputDescNonLin = new TensorDescFlp(flnOutDesc);
            List<Double> inputMl = Arrays.asList(flnLogicInfo.getParam(FullyConnectedNames.INSTANCE.getNonLinearInputMLName()).getDouble());
            inputDescNonLin.setMl(inputMl);
            flnInfoLogicNonLin.setInput(NonLinNames.INSTANCE.getInputName(), inputDescNonLin);
            flnInfoLogicNonLin.setOutput(NonLinNames.INSTANCE.getOutputName(), outputDescNonLin);
            flnInfoLogicNonLin.setParam("nonLin", nonLinType);
            NonLinLayersInfoGen nonLinLayersInfoGen = new NonLinLayersInfoGen();
            Optional<CompareDetails> compareDetailsNonLin = nonLinLayersInfoGen.lsbMaxCompare(flnInfoLogicNonLin);
            // NonLinLayersInfoGen.lsbMaxCompare returns a present Optional on every path, so get()
            // does not throw here.
            compareDetails = compareDetailsNonLin.get();
        } else
        {
            // For example, Tanh with an 8-bit output gives LSB_MAX at 3.0, and no activation gives
            // 1.0.
            compareDetails = new CompareDetails(CompareDetails.CompareType.LSB_MAX, getMaxMse(flnLogicInfo));
        }

        LayersInfo layersInfo = new LayersInfo(flnLogicInfo.getFlnId(), flnType,
                layerInfoList, Collections.singletonList(compareDetails));

        return layersInfo;
    }
}
