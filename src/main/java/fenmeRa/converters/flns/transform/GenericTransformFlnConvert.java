package fenmeRa.converters.flns.transform;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.RemovePlaceHolder;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * compilation flow:
 * 1. dummy convertion
 * 2. reshape the permute inputs to fewer dims
 * 3. add slices for the simdin of the main input
 * 4. add slices for big inc cases
 * 5. add slices for big num of dims
 * 6. remove ones in dims
 * 7. add slices to not fitting tensors
 * 8. remove place holders
 * process utilization: turn each process to diff node
 */
public class GenericTransformFlnConvert extends FlnConverter2{

    /**
     * Set in preProcessConvert and read in processUtiliazationConvert, so preprocessing must run
     * first.
     */
    private boolean expIsVectorFlag;

    public GenericTransformFlnConvert(){
        super("TransformFlnConvert");
    }

    @Override
    public String getFlnName(){
        return curStageName;
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        //find exp is vector flag first
        String foundTags = FindNode.FindNodeTagsByType(inGraph,FlnSb.class.getSimpleName()).get(0);
        // The flag comes from the first FlnSb node only; get(0) throws if the graph has none.
        expIsVectorFlag = inGraph.getNodeByTag(foundTags).getParamData("isExpVector").getBoolean();

        // Each step consumes the graph produced by the previous one. The big-inc slices run before
        // the big-num-of-dims slices, so the latter see the already sliced shapes.
        NodeGraph dummyConvertion = sbConverterStage.execStep(new TransformDummyConvertion(),inGraph);
        NodeGraph reshapeToRemoveOnesAndUniteDims = sbConverterStage.execStep(new GenericTransformFlnReshapeBigNumOfDims(),dummyConvertion);
        //slices for the main input in redudent input dim
        NodeGraph sliceSimdIn = sbConverterStage.execStep(new GenericTransformSpecificSlicesForSimdInConvertion(expIsVectorFlag),reshapeToRemoveOnesAndUniteDims);
        //add slices priorities:
        //1. Slices for big inc cases
        NodeGraph sliceMemIncIn = sbConverterStage.execStep(new GenericTransformSliceDimsForBigIncConverter(expIsVectorFlag),sliceSimdIn);
        //2. Slices for big num of dims
        NodeGraph AddSlices = sbConverterStage.execStep(new GenericTransformSliceDimsForBigNumOfDimsConverter(expIsVectorFlag),sliceMemIncIn);
        //remove unity dims
        NodeGraph onesRemovialAfterSlices = sbConverterStage.execStep(new GenericTransfromUniteDimsAndSplitsToRemoveOnesConvertion(),AddSlices);
        //add slices if the package is not fully fit tensor
        NodeGraph slicesToDownSizeTotalTensorSize = sbConverterStage.execStep(new GenericTransformFlnSlicesForTensorMaxTotalSizeConvertion(expIsVectorFlag),onesRemovialAfterSlices);
        // Placeholders are removed only after every slicing and reshaping step.
        NodeGraph removePlaceHoldesrs = sbConverterStage.execStep(new RemovePlaceHolder(),slicesToDownSizeTotalTensorSize);
        return removePlaceHoldesrs;
    }

    @Override
    public void setSbPerProcessType() {
        //split into permute nodes
        setSbPerProcessType(CpPermutIntSb.class.getSimpleName());
    }

    /**
     * split each permute into several nodes according to util size
     */
    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
        // Splits the node type chosen in setSbPerProcessType, reusing the flag read during
        // preprocessing.
        NodeGraph graphAfterProcessUtil = sbConverterStage.execStep(new TransformMultiProcessSliceConverter(sbPerProcessType, expIsVectorFlag), inGraph);
        return graphAfterProcessUtil;
    }


}
