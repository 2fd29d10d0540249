/*
 * Holds a helper shared by the slicing stages that rebuilds a pad-and-copy node after its input
 * has been sliced, keeping the node's slice-length parameter consistent with the smaller input.
 */
package fenmeRa.converters.flns.transformPad;

import converter.stages.fln.slice.SliceFlnSliceBigDimsConverter;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransformPadFlnBigTensorUtils {
    public static CopySizeConstriansSb createSbAfterSlice(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface) {
        // The wrapped shape box must be a CopySizeConstriansSb or the cast throws.
        CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainSliceInterface.getShapeBox();
        CopySizeConstriansSb newNode = new CopySizeConstriansSb(origNode);

        List<Integer> newLength = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
        // The output shape of the slice feeding the node's input port is compared with the
        // original input dims. The call's result is read back from newLength, so the call is
        // expected to edit that list in place.
        SliceFlnSliceBigDimsConverter.updateLengthAfterSlice(newLength, origNode.getInPortData(0).getMant().getDimSizes(), ((SbData) sliceSbList.get(origNode.getInPortName()).getPortData(SliceSb.outPort)).getMant().getDimSizes());
        newNode.setParamData("sliceLength", newLength);
        return newNode;
    }
}
