/*
 * Reshape stage for `ConcatSizeConstrainsSb` nodes, run through the generic reshape conversion
 * base. When the base unites dimensions, `getShapeBoxAfterReshape` builds a new concat node from
 * the old one. It moves the concat index and the SIMD output index to their positions in the
 * reduced shape.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class ConcatFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion{
  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsSb.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }

  @Override
  protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
    ConcatSizeConstrainsSb newNode = new ConcatSizeConstrainsSb((ConcatSizeConstrainsSb)sizeConstrainShapeInterface);
    // The map is built from input 0's dimensions and the united pairs, and is indexed by the old
    // dimension to give the new one.
    List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(newNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDim);
    int newconcatDimIdx = mapFromOldDimToNewDim.get(newNode.getParamData("dimIdx").getInt());
    int newsimdIndex = mapFromOldDimToNewDim.get(newNode.getParamData("simdOutIdx").getInt());
    newNode.setDimIndex(newconcatDimIdx);
    newNode.setSimdOutIdx(newsimdIndex);
    // The SIMD index is also written as a parameter, because `ConcatConvertion` reads `simdOutIdx`
    // through `getParamData`.
    newNode.setParamData("simdOutIdx", Integer.valueOf(newsimdIndex));
    return newNode;
  }
}
