/*
 * Does the same per-slice argmax construction as the ShapeBox version, but for ArgMaxBox in the
 * DBox API. The method copies the original box, takes the shape along the split dimension from the
 * SliceBox feeding its input port, and sets the copy's sliced output parameters from that size
 * together with the slice index and the slice count.
 */
package fenmeRa.converters.flns.argMax;

import converter.stages.newconverter.DMultiProcessSliceConverter;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SliceBox;

import java.util.Map;

/**
 * This is an example of a specific multi process converter for dbox.
 */
public class DArgMaxMultiProcessSliceConverter extends DMultiProcessSliceConverter {

    public DArgMaxMultiProcessSliceConverter(String sbPerProcessType) {
        super(sbPerProcessType, false);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceDBoxList, DSizeConstrainSliceInterface sizeConstrainSliceInterface,
                                      int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
        // The size-constrain wrapper holds the ArgMaxBox being split. The cast assumes only argmax
        // boxes reach this converter.
        ArgMaxBox origNode = (ArgMaxBox) sizeConstrainSliceInterface.getDBox();
        ArgMaxBox argMaxSb = new ArgMaxBox(origNode);
        // The input slice is looked up by port name and cast to SliceBox. Its out-port shape entry
        // at dim is the length of this slice.
        int newSliceSize = ((SliceBox) sliceDBoxList.get(origNode.getInPortName())).getOutPort().getShape().get(dim);
        // The slice size and its double are passed, so a slice of length 8 along dim gives the
        // arguments 8 and 16, along with this box's index and the total box count.
        argMaxSb.setSlicedSbCalcOutputParams(sliceDBoxList, dim, shapeBoxNum, totalNumOfShapeboxs,
                newSliceSize, newSliceSize * 2);
        return argMaxSb;
    }

}
