/*
 * Runs the generic slice-adding conversion over concat size-constraint boxes, bounding slices by
 * the tensor's maximum total size rather than by a per-dim limit. exec logs the graph before and
 * after replaceAll, which is keyed by the ConcatSizeConstrainsBox simple name. The hooks give the
 * total-size params and the box copy placed after the slices.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DConcatFlnSlicesForTensorMaxTotalSizeConvertion extends DGenericAddSlicesConvertion_1 {

  @Override
  public NodeGraph exec(NodeGraph inGraph) {

    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsBox.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }

  @Override
  protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(
      DSizeConstrainSliceInterface curNode) {
    // The total-size params are built from the node alone, with no extra limits passed here.
    return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
  }

  @Override
  protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList,
      DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
    // Copies the original concat box for every slice group; the slice map and indices are ignored.
    // A non-concat node makes the cast throw.
    ConcatSizeConstrainsBox newNode =
        new ConcatSizeConstrainsBox((ConcatSizeConstrainsBox) origNode);
    return newNode;
  }
}
