/*
 * Slicing stage for `ConcatSizeConstrainsSb` nodes, run through the generic add-slices base.
 * `getSlicesAndConcatsParams` supplies the size limits: a default maximum dimension size derived
 * from the node's padding, and a maximum increase one below `MAX_DIM_SIZE_PADDING`. Each piece the
 * base produces gets a new concat node built from the original, with no parameter changes.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class ConcatFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1{
  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsSb.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }

  @Override
  protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
    return new GenericSliceAndConcatParams(curNode, GenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()), getMaxIncSize());
  }

  /**
   * Protected so a subclass can change the allowed increase.
   */
  protected int getMaxIncSize() {
    return GenericSliceAndConcatParams.MAX_DIM_SIZE_PADDING-1;
  }

  @Override
  protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
    ConcatSizeConstrainsSb newNode = new ConcatSizeConstrainsSb((ConcatSizeConstrainsSb)origNode);
    return newNode;
  }
}
