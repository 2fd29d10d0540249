/*
 * Applies the generic add-reshapes conversion to ReduceSb nodes with the maximum number of dims
 * set to 1. After the base class unites dims, getShapeBoxAfterReshape builds a copy of the reduce
 * node and remaps its reduce dims list and SIMD index through the old-to-new dim map.
 */
package converter.stages.fln.reducesum;

import com.google.common.collect.Sets;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class ReduceSumFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ReduceSb.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }


  @Override
  protected int setMaxNumOfDims(SizeConstrainShapeInterface sizeConstrainShapeInterface) {
    return 1;
  }


  @Override
  protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
    ReduceSb reduceSumSb = new ReduceSb((ReduceSb) sizeConstrainShapeInterface);
    List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(reduceSumSb.getInPortData(0).mant.getDimSizes(), listOfUnitedDim);
    List<Integer> newDimslist = new ArrayList<>(reduceSumSb.getDimsList());
    for (int i = 0; i < newDimslist.size(); i++) {
      // Each reduced dim is replaced by the new dim it falls into.
      newDimslist.set(i, mapFromOldDimToNewDim.get(newDimslist.get(i)));
    }
    // Deduplicates dims that merged into the same new dim. The HashSet does not keep the original
    // order of the list.
    newDimslist = new ArrayList<>(Sets.newHashSet(newDimslist));
    reduceSumSb.setDimsList(newDimslist);
    // The SIMD index is remapped too, so simdInIdx points at the same data after the reshape.
    int newsimdIdx = mapFromOldDimToNewDim.get(reduceSumSb.getSimdIdx());
    reduceSumSb.setParamData("simdInIdx", newsimdIdx);

    return reduceSumSb;
  }
}
