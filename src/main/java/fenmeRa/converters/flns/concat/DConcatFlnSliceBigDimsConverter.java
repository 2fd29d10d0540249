/*
 * Specializes the generic slice-adding conversion for concat size-constraint boxes. exec records
 * the input graph, runs replaceAll keyed by the ConcatSizeConstrainsBox simple name, then records
 * and returns the result. The overridden hooks supply the slicing limits and the box placed after
 * the slices; the superclass decides when they are called.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class DConcatFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {

  @Override
  public NodeGraph exec(NodeGraph inGraph) {

    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsBox.class.getSimpleName());
    writeOutGraph(outGraph);
    return outGraph;
  }

  @Override
  protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {

    // The max dim size comes from the node's padding through the default helper. The increment
    // limit comes from getMaxIncSize, so a subclass can change it by overriding that method alone.
    return new DGenericSliceAndConcatParams(curNode,
        DGenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()),
        getMaxIncSize());
  }

  protected int getMaxIncSize() {
    // One below the padding max-dim-size constant.
    return DGenericSliceAndConcatParams.MAX_DIM_SIZE_PADDING - 1;
  }

  @Override
  protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList,
      DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int boxNum, int totalNumOfBoxes) {
    // Each call builds a fresh copy of the original concat box with the copy constructor. The cast
    // throws ClassCastException if the node is not a ConcatSizeConstrainsBox. The slice map, dim
    // and box indices are not used.
    ConcatSizeConstrainsBox newNode =
        new ConcatSizeConstrainsBox((ConcatSizeConstrainsBox) sizeConstrainSliceInterface);
    return newNode;
  }
}
