/*
 * Passes the shape box and size constraint to the base class and computes no slices of its own.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

public class NoSlicesAndConcatsParams extends SlicesAndConcatsParamsBase {

  public NoSlicesAndConcatsParams(ShapeBox origNode, SizeConstrainSliceInterface sizeConstrain) {
    super(origNode, sizeConstrain);
  }
}
