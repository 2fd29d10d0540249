/*
 * Runs the generic unite-dims-and-splits conversion over concat size-constraint boxes. exec logs
 * the graph around replaceAll, which is keyed by the concat box simple name. The one hook copies
 * the concat box and moves its concat axis to match the merged dimensions, because uniting dims
 * renumbers them.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.List;

import services.graph.basic.NodeGraph;

public class DConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion
    extends DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

  @Override
  public NodeGraph exec(NodeGraph inGraph) {

    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsBox.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;

  }

  @Override
  protected DSizeConstrainShapeInterface getShapeBoxAfterUnits(
      DSizeConstrainShapeInterface sizeConstrainShapeInterface,
      List<Tuple2<Integer, Integer>> listOfUnitedDim) {

    ConcatSizeConstrainsBox newNode =
        new ConcatSizeConstrainsBox((ConcatSizeConstrainsBox) sizeConstrainShapeInterface);

    // The map is built from the copy's input port 0 shape and the list of united dim pairs. It is
    // indexed by an old dimension, as the lookup below shows.
    List<Integer> mapFromOldDimToNewDim = DSizeConstrainsTools.getMapFromOldDimToNewDim(
        newNode.getInPortData(0).getShape(), listOfUnitedDim);
    // The old concat dim is the list index. For example, if the map were [0,1,1,2], an old concat
    // dim of 3 would become 2.
    int newConcatDimIdx =
        mapFromOldDimToNewDim.get(newNode.getParamData(ConcatSizeConstrainsBox.concatDimIdxName)
            .getInt());

    // Only the concat dim changes here; everything else is kept from the copy constructor.
    newNode.setConcatDimIdx(newConcatDimIdx);
    return newNode;
  }
}
