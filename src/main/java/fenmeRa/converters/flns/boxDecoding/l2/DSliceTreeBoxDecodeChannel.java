/*
 * Sets up the slicing of a box-decode node, found as the first `FlnBox` in the graph, so that its
 * `anchors` input and the decoder `ifmap` input are cut into equal, even-sized slices.
 * `initConverterParams` reads the anchors shape and takes the vector count from the second-to-last
 * dimension. It derives a slice count from a per-slice cap and from the box-decode advisor, then
 * fills the fields the `DSliceTree` base uses to build the slices.
 */
package fenmeRa.converters.flns.boxDecoding.l2;

import evsaTec.advisors.common.Provider;

import converter.stages.boxes.general.DSliceTree;

import dsp.common.Calc;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.DBoxDecodeL2p;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DSliceTreeBoxDecodeChannel extends DSliceTree {
    private final static int MAX_NOF_BOXES = 8192;
    /**
     * Upper limit of anchor vectors in one slice; it sets the minimum number of slices.
     */
    private static final int MAX_NOF_ANCORS_VECTORS = 512;

    @Override
    protected void initConverterParams(NodeGraph nodeGraph) {
        // Uses the first `FlnBox` tag found; `get(0)` throws if the graph holds none.
        String nodeTag = FindNode.FindNodeTagsByType(nodeGraph, FlnBox.class.getSimpleName()).get(0);
        origNode = (DBox) nodeGraph.getNodeByTag(nodeTag);
        inPortName = "anchors";
        additionalSlicePorts.add(DBoxDecodeL2p.ifmapName);
        List<Integer> inDimSizes = ((DTensorDesc) ((DBox)nodeGraph.getNodeByTag(origNode.getTag())).getPortData(inPortName)).getShape();
        // Every dimension except the last is a slice candidate, and the series starts at dimension
        // 0.
        int nofSlicesDims = inDimSizes.size() - 1;
        sliceDims = Calc.getSeries(0, 1, nofSlicesDims);
        int nofVecs = inDimSizes.get(inDimSizes.size() - 2);
        // Rounds up so that no slice exceeds the cap, e.g. 1300 vectors / 512 = 2.54, giving 3
        // slices; a count of 0 still yields 1 slice.
        int nofSlices = Math.max(1,(int)Math.ceil(nofVecs / (double) MAX_NOF_ANCORS_VECTORS));
        int numOfSliceofrFullProcessUtil = Provider.converterProvider.getBoxDecodeAdvisor().getNumOfSliceForFullProcessUtil(nofVecs);
        // The advisor may ask for more slices to keep the processing units busy; the larger of the
        // two counts wins.
        nofSlices = Math.max(nofSlices, numOfSliceofrFullProcessUtil);
        // The floor of 2 is applied before the odd check, so a quotient of 3 stays 3 here and then
        // drops to 2, while 1300 / 3 = 433 becomes 432.
        int maxSliceSize = Math.max(Calc.trustedDiv(nofVecs, nofSlices), 2);
        if (maxSliceSize % 2 != 0) {
            maxSliceSize -= 1;
        }
        // The same slice size is used for every sliced dimension.
        sliceSizes = Calc.getConstList(nofSlicesDims, maxSliceSize);
        expCatFlag = false;
        paramsToSliceNames = new ArrayList<>();
        outShapeEqualInShape = true;
    }
}
