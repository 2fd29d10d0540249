/*
 * Builds the argmax block for one slice during multi-process slicing of ArgMaxSb blocks. The
 * method copies the original ArgMaxSb and reads the size along the split dimension from the slice
 * feeding its input port. It then sets the copy's output parameters from that size and the slice's
 * position among all slices.
 */
package fenmeRa.converters.flns.argMax;

import fenmeRa.converters.generic.MultiProcessSliceConverter;

import converter.stages.sb.blocks.ArgMaxSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.Map;

public class ArgMaxMultiProcessSliceConverter extends MultiProcessSliceConverter {

	public ArgMaxMultiProcessSliceConverter(String sbPerProcessType) {
		super(sbPerProcessType, false);
	}

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface,
                                                          int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
        ArgMaxSb origNode = (ArgMaxSb)sizeConstrainSliceInterface.getShapeBox();
        ArgMaxSb argMaxSb = new ArgMaxSb(origNode);
        // The slice is looked up by the original node's input port name, and its out-port size
        // along dim is read. For example, a slice output of 16 along dim gives newSliceSize 16.
        int newSliceSize = ((SbData)sliceSbList.get(origNode.getInPortName()).
                getPortData(SliceSb.outPort)).getDimSizes(dim);
        // Both the slice size and twice the slice size are passed, so a slice of 16 yields the
        // arguments 16 and 32.
        argMaxSb.setSlicedSbCalcOutputParams(sliceSbList,dim, shapeBoxNum, totalNumOfShapeboxs,
                newSliceSize,newSliceSize * 2);
        return argMaxSb;
    }
}
