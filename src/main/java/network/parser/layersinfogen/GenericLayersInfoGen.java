/*
 * Builds the LayersInfo report for one FLN: one LayerInfo whose inputs are the FLN inputs plus the
 * descriptors of its constants, whose outputs exclude "scratch", and which carries the FLN params.
 * It also attaches a list of compare rules from three protected hooks. Subclasses override those
 * hooks. By default only an LSB_MAX rule is produced, with maxErrorInBits as its threshold (1
 * unless a constructor sets it). The flnType and blackBoxSupported fields pass straight into the
 * result.
 */
package network.parser.layersinfogen;

import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.layersinfo.CompareDetails;
import dsp.etdmodel.layersinfo.LayerInfo;
import dsp.etdmodel.layersinfo.LayersInfo;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class GenericLayersInfoGen {
    protected FlnType flnType;
    protected String layerType;
    /**
     * Used as the LSB_MAX threshold by the default lsbMaxCompare.
     */
    protected double maxErrorInBits;
    public static final int MAX_ERROR_NO_ERROR = 0 ;
    protected static final int MAX_ERROR_NBITS_DEFAULT = 1;
    protected boolean blackBoxSupported = true;

    public GenericLayersInfoGen(FlnType flnType, String layerType) {
        this.flnType = flnType;
        this.layerType = layerType;
        this.maxErrorInBits = MAX_ERROR_NBITS_DEFAULT ;
    }

    public GenericLayersInfoGen(FlnType flnType, String layerType, double maxErrorInBits) {
        this.flnType = flnType;
        this.layerType = layerType;
        this.maxErrorInBits = maxErrorInBits;
    }

    public GenericLayersInfoGen(FlnType flnType, String layerType, double maxErrorInBits, boolean blackBoxSupported){
        this(flnType, layerType, maxErrorInBits);
        this.blackBoxSupported = blackBoxSupported ;

    }

    /**
     * Default compare hook, present for every FLN unless a subclass overrides it.
     */
    protected Optional<CompareDetails> lsbMaxCompare(FlnInfoLogic flnLogicInfo){
        return Optional.of(new CompareDetails(CompareDetails.CompareType.LSB_MAX,this.maxErrorInBits));
    }

    /**
     * Empty by default, so no co-simulation rule is added unless a subclass supplies one.
     */
    protected Optional<CompareDetails> coSimCompare(FlnInfoLogic flnLogicInfo){
        return Optional.empty() ;
    }

    protected Optional<CompareDetails> normRatioCompare(FlnInfoLogic flnLogicInfo){
        return Optional.empty() ;
    }

    public LayersInfo exec(FlnInfoLogic flnLogicInfo) {
        // LinkedHashMap keeps insertion order: inputs first, then constants. A constant with the
        // same name as an input replaces that input's descriptor but keeps the input's position.
        Map<String,TensorDescFlp> inputMap  = new LinkedHashMap<>();
        Map<String,TensorDescFlp> outputMap = new LinkedHashMap<>();
        Map<String,TensorDescFlp> origInputMap  = flnLogicInfo.getInputMap() ;
        Map<String,TensorFlp>     origConstMap  = flnLogicInfo.getConstMap() ;
        Map<String,TensorDescFlp> origOutputMap = flnLogicInfo.getOutputMap();
        inputMap.putAll(origInputMap);

        for(Map.Entry<String, TensorFlp> entry: origConstMap.entrySet())
            inputMap.put(entry.getKey(), entry.getValue().getDesc());

        for(Map.Entry<String, TensorDescFlp> entry : origOutputMap.entrySet() ){
            String tensorName = entry.getKey();
            // the scratch tensor is not reported as an output
            if(!tensorName.equals("scratch"))
                outputMap .put(tensorName,entry.getValue());
        }
        LayerInfo layerInfo = new LayerInfo(layerType,inputMap,outputMap,flnLogicInfo.getParamMap());
        List<CompareDetails> compareDetailsList = new ArrayList<>();
        // Each hook is called twice, once to test and once to take the value, so overrides must
        // return the same result on every call. The list order is LSB_MAX, then co-simulation,
        // then norm ratio.
        if(lsbMaxCompare(flnLogicInfo).isPresent())
            compareDetailsList.add(lsbMaxCompare(flnLogicInfo).get());
        if(coSimCompare(flnLogicInfo).isPresent())
            compareDetailsList.add(coSimCompare(flnLogicInfo).get());
        if(normRatioCompare(flnLogicInfo).isPresent())
            compareDetailsList.add(normRatioCompare(flnLogicInfo).get());
        LayersInfo layersInfo = new LayersInfo(flnLogicInfo.getFlnId(),flnType,
                Arrays.asList(layerInfo), compareDetailsList, blackBoxSupported);
        return layersInfo;
    }
}
