package converter.stages.sb.blocks;

import java.util.List;

/**
 * represents the input/output dimensions of a shape-box with respect to slices limitation
 * 
 */
public interface SizeConstrainInterface {

    /**
     * @return the output shape of the block before slicing
     */
    List<Integer> getOutputShapeBeforeSlices();

    /**
     * @return the input shape of the block before slicing
     */
    List<Integer> getInputShapeBeforeSlices();

    /**
     * @return return the shape-box
     */
    ShapeBox getShapeBox();

    /**
     * @return whether padding is used
     */
    boolean getPadding();
}
