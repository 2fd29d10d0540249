/*
 * Slices CpPermutIntSb nodes whose tensors exceed a total-size limit, using
 * TransformSliceAndConcatBigTotalSizeParams for the slice and concat layout. Before that params
 * object is built from a node, setSliceable edits the same node's list of sliceable dims.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import services.graph.basic.NodeGraph;

/**
 * this stage is to handle big tensors that doe snot fit into buffer
 */
public class GenericTransformFlnSlicesForTensorMaxTotalSizeConvertion extends TransformFlnSlicesBaseConvertion{

    public GenericTransformFlnSlicesForTensorMaxTotalSizeConvertion(boolean expIsVectorFlag) {
        super("GenericTransformFlnSlicesForTensorMaxTotalSizeConvertion",expIsVectorFlag);
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CpPermutIntSb.class.getSimpleName());

        writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        setSliceable(curNode);
        return new TransformSliceAndConcatBigTotalSizeParams(curNode);
    }

    protected void setSliceable(SizeConstrainSliceInterface node) {
        int simdIn = ((CpPermutIntSb)node).getInSimdIdx();
        int simdOut = ((CpPermutIntSb)node).getOutSimdIdx();

        //never slice simd out if simd_in <> simd_out
        if(simdIn != simdOut){
            //remove the simd out from sliceable list
            if(node.getListOfSliceableDims().indexOf(simdOut + 1) > -1) {
                // indexOf yields an int, so remove takes the by-position overload; dims in this
                // list are shape indices with the batch dim at 0, hence simdOut + 1.
                node.getListOfSliceableDims().remove(node.getListOfSliceableDims().indexOf(simdOut + 1));
            }
        }

        // The simd-in dim is always made sliceable, appended once if absent, even when simd in
        // equals simd out.
        if(node.getListOfSliceableDims().indexOf(simdIn + 1) == -1){
                node.getListOfSliceableDims().add(simdIn + 1);
        }
    }

}
