/*
 * Sets up slicing of the first `FlnSb` box-decode node, cutting its `anchors` input and the
 * `ifmap` input into equal, even-sized slices along the vector dimension. `initConverterParams`
 * reads the anchors mantissa shape and takes the vector count from the second-to-last dimension.
 * It derives a slice count from a per-slice cap and from the box-decode advisor, then fills the
 * fields that the `SliceTree` base uses to build the slices.
 */
package fenmeRa.converters.flns.boxDecoding.l2;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.SliceTree;

import dsp.common.Calc;
import dsp.common.SbData;

import java.util.ArrayList;
import java.util.List;

import network.parser.logicToPhysical.flnL2P.common.BoxDecodeL2p;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class SliceTreeBoxDecodeChannel extends SliceTree {
    private final static int MAX_NOF_BOXES = 8192;
    /**
     * Upper limit of anchor vectors in one slice; it sets the minimum number of slices.
     */
    private static final int MAX_NOF_ANCORS_VECTORS = 512;

    @Override
    protected void initConverterParams(NodeGraph nodeGraph) {
        // Uses the first `FlnSb` tag found; `get(0)` throws if the graph holds none.
        String nodeTag = FindNode.FindNodeTagsByType(nodeGraph, FlnSb.class.getSimpleName()).get(0);
        origNode = (ShapeBox) nodeGraph.getNodeByTag(nodeTag);
        inPortName = "anchors";
        additionalSlicePorts.add(BoxDecodeL2p.ifmapName);
        List<Integer> inDimSizes = ((SbData) ((ShapeBox) nodeGraph.getNodeByTag(origNode.getTag())).getPortData(inPortName)).getMant().getDimSizes();
        // Both the last dimension and dimension 0 are left out: the series below starts at 1 and
        // covers size - 2 dimensions.
        int nofSlicesDims = inDimSizes.size() - 2;
        sliceDims = Calc.getSeries(1, 1, nofSlicesDims);
        int nofVecs = inDimSizes.get(inDimSizes.size() - 2);
        // Rounds up so that no slice exceeds the cap, e.g. 1300 vectors gives ceil(2.54) = 3
        // slices, and never fewer than 1.
        int nofSlices = Math.max(1,(int)Math.ceil(nofVecs / (double) MAX_NOF_ANCORS_VECTORS));
        int numOfSliceofrFullProcessUtil = Provider.converterProvider.getBoxDecodeAdvisor().getNumOfSliceForFullProcessUtil(nofVecs);
        // The advisor may ask for more slices to keep the processing units busy; the larger count
        // wins.
        nofSlices = Math.max(nofSlices, numOfSliceofrFullProcessUtil);
        // Worked example: 1300 / 3 = 433, which is odd and becomes 432; a quotient of 1 becomes 0
        // and is then raised to 2.
        int maxSliceSize = Calc.trustedDiv(nofVecs, nofSlices);
        // Slice sizes must be even, so an odd size is rounded down by one, with a floor of 2.
        if (maxSliceSize % 2 != 0) {
            maxSliceSize -= 1;
        }
        maxSliceSize = Math.max(2, maxSliceSize);
        // Every sliced dimension gets the same slice size.
        sliceSizes = Calc.getConstList(nofSlicesDims, maxSliceSize);
        expCatFlag = false;
        paramsToSliceNames = new ArrayList<>();
        outShapeEqualInShape = true;
    }
}
