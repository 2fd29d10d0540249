/*
 * Updates ArgMaxBox nodes when the inherited DGenericAddReshapeConvertion_1 flow unites one pair
 * of dims. exec runs replaceAll over nodes of type ArgMaxBox. getDBoxAfterReshape returns a new
 * ArgMaxBox whose SIMD and argmax indices are remapped to the united shape and stored under
 * simdInIdx and argMaxDimName.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DArgMaxFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap,
                                                                  DSizeConstrainShapeInterface sizeConstrainShapeInterface,
                                                                  Tuple2<Integer, Integer> UniteDim){
        ArgMaxBox argMax = new ArgMaxBox((ArgMaxBox) sizeConstrainShapeInterface);
        // The single united pair is wrapped in a one-element list, so the shared mapping tool can
        // be used. The map is indexed by an old dim index.
        List<Integer> mapFromOldDimToNewDim = DSizeConstrainsTools.getMapFromOldDimToNewDim(
                argMax.getInPortData(0).getShape(), List.of(UniteDim));
        // The old SIMD index comes from the input descriptor's first SIMD dim rather than from a
        // stored parameter, while the argmax index comes from the node.
        int newsimdIdx = mapFromOldDimToNewDim.get(argMax.getInPortData(0).getSimdFirstDim());
        int newArgMaxIdx = mapFromOldDimToNewDim.get(argMax.getArgMaxDim());
        argMax.setParamData("simdInIdx",newsimdIdx);
        argMax.setParamData(ArgMaxBox.argMaxDimName,newArgMaxIdx);
        return argMax;
    }
}
