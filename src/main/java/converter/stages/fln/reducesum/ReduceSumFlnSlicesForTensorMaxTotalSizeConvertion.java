/*
 * Splits reduce nodes whose tensors exceed a maximum total size, reusing the generic
 * slice-insertion flow, and corrects each slice's logical SIMD size. exec brackets replaceAll over
 * ReduceSb nodes with the in/out graph dumps. The parameter hook gives L2Norm reductions a
 * per-dimension limit of 2000 and leaves every other function on the default. The shape-box hook
 * copies the original node for each slice and rewrites simdInLogicSize only when the sliced
 * dimension is the SIMD index.
 */
package converter.stages.fln.reducesum;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ReduceSumFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph, ReduceSb.class.getSimpleName());
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	@Override
	protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
		if (((ReduceSb) curNode).getFuncName().equals("L2Norm")) {
			return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, 2000/*dimSizeLimit*/);
		} else {
			return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
		}
	}
	
	@Override
	protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
		ReduceSb reduceSumSb = new ReduceSb((ReduceSb) origNode);
		
		// Only slices cut along the SIMD index change how many SIMD lanes hold real data; any
		// other dimension keeps the original simdInLogicSize.
		if (dim == reduceSumSb.getSimdIdx()) {
			int newInSimdOrigSize = reduceSumSb.getSimdOrigSize();
			int newSliceSize = ((SbData) sliceSbList.get(reduceSumSb.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(dim);
			int inSimdSize = ((SbData) sliceSbList.get(reduceSumSb.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(0);
			if (shapeBoxNum < totalNumOfShapboxs) {//orig tensor has more elements in simd than the calced ones
				newInSimdOrigSize = newSliceSize;
			} else {
				// The last box keeps the original remainder lanes. With 16 lanes, original size
				// 1000 and a slice of 3 vectors, 1000 % 16 = 8, so 2 full vectors give 2*16 + 8 =
				// 40. With original size 992 the remainder is 0, and all 3 vectors count as full,
				// giving 48.
				int numOfFullVectors = newInSimdOrigSize % inSimdSize == 0 ? newSliceSize : newSliceSize-1;
				newInSimdOrigSize = numOfFullVectors*inSimdSize + newInSimdOrigSize % inSimdSize; 
			}
			reduceSumSb.setParamData("simdInLogicSize", Integer.valueOf(newInSimdOrigSize));
		}
		
		return reduceSumSb;
	}
	
}
