/*
 * Slices oversized dims of ReduceSb nodes through the generic slice conversion. The slicing
 * parameters are picked by the reduce function: L2Norm uses its own rules and all other functions
 * use the sum rules. For each resulting shape box, a copy of the reduce node is made. When the
 * slice runs along the SIMD dim, its logical SIMD input size is recomputed from the slice.
 */
package converter.stages.fln.reducesum;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ReduceSumFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {


  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ReduceSb.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }


  @Override
  protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
    
    String funcName = ((ReduceSb) curNode).getFuncName();
    if( funcName.equals("L2Norm"))
    {
      return new ReduceL2NormSliceAndConcatParams(curNode);
    }
    else
    {
      return new ReduceSumSliceAndConcatParams(curNode);
    }
    
  }

  @Override
  protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {

    // Copies the node, so each shape box gets its own parameters.
    ReduceSb reduceSumSb = new ReduceSb((ReduceSb) origNode);

    // Recompute the logical simd input size for the slice along the simd dim
    if (dim == reduceSumSb.getSimdIdx()) {
      int newInSimdOrigSize = reduceSumSb.getSimdOrigSize();
      int newSliceSize = sliceSbList.get(reduceSumSb.getInPortName()).<SbData>getPortData(SliceSb.outPort).getDimSizes(dim);
      int inSimdSize = sliceSbList.get(reduceSumSb.getInPortName()).<SbData>getPortData(SliceSb.outPort).getDimSizes(0);
      // A box numbered below totalNumOfShapboxs takes the slice size along dim. Any other box is
      // treated as the last one and keeps the remainder.
      if (shapeBoxNum < totalNumOfShapboxs) {
        newInSimdOrigSize = newSliceSize;
      } else {
        // Example: original size 100 and SIMD size 16 leave remainder 4. A last slice of 3 then
        // counts 2 full vectors, giving 2*16+4=36. With no remainder, all of the slice's vectors
        // count as full.
        int numOfFullVectors = newInSimdOrigSize % inSimdSize == 0? newSliceSize: newSliceSize -1;
        newInSimdOrigSize = numOfFullVectors * inSimdSize  + newInSimdOrigSize % inSimdSize;
      }
      reduceSumSb.setParamData("simdInLogicSize", newInSimdOrigSize);
    }

    return reduceSumSb;
  }





}
