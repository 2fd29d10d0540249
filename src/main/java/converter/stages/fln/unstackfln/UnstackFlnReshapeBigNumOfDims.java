/*
 * Adds reshapes around copy-size constraint blocks through the generic reshape conversion,
 * limiting its replaceAll to nodes of that type. For the block that follows a reshape, it makes a
 * copy of the original constraint block with slicing turned off; the reshape map and the list of
 * united dims are not used.
 */
package converter.stages.fln.unstackfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class UnstackFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion
{
  @Override
  public NodeGraph exec(NodeGraph inGraph)
  {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }

  @Override
  protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims)
  {
    CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) sizeConstrainShapeInterface);
    // copy need to fix the slice index to no silce.
    newNode.fixToNoSlice();

    return newNode;
  }
}
