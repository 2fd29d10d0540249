/*
 * Applies the generic add-reshape conversion of DGenericAddReshapeConvertion_1 only to
 * CopySizeConstrainBox nodes, selected by their simple class name, with graph dumps before and
 * after.
 */
package converter.stages.fln.copyfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * This class add reshapes to Bops which are going to be broken to many Bops
 * Specifically to copy size constrain boxes
 */
public class DCopyFlnReshapeBigNumOfDims  extends DGenericAddReshapeConvertion_1 {

    public DCopyFlnReshapeBigNumOfDims() {
        super();
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstrainBox.class.getSimpleName());

        writeOutGraph(outGraph);

        return outGraph;
    }


    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer,Integer> listOfUnitedDims) {
        // The box after the reshape is a copy-constructed CopySizeConstrainBox. The reshape inputs
        // map and the united dims pair are not used. The cast relies on only CopySizeConstrainBox
        // nodes being selected in exec.
        CopySizeConstrainBox newNode = new CopySizeConstrainBox((CopySizeConstrainBox) sizeConstrainShapeInterface);
        return newNode;
    }

}
