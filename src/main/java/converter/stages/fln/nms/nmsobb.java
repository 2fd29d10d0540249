/*
 * Converts Obb NMS blocks in three ordered graph-rewrite steps and then runs an Obb-specific
 * generator over the result. FlnSb is registered as the per-process box type, and
 * preProcessConvert leaves the input graph as it is. perProcessConvert feeds the graph through
 * NmsObbConvert, NmsObbFirstUnitConvert and NmsObbManyScoresConvert using the inherited
 * sbConverterStage. generateTdbGraph runs Sb2TdbGenNmsObb with the inherited memoriesManager. The
 * static addDataHolderMemAlloc helper attaches a DataHolderSb to a node's output port.
 */
package converter.stages.fln.nms;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.DataHolderSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.nms.NmsObbConvert;
import converter.stages.sb.nms.NmsObbFirstUnitConvert;
import converter.stages.sb.nms.NmsObbManyScoresConvert;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;
import converter.stages.sb2tdb.nms.Sb2TdbGenNmsObb;

import dsp.common.SbData;

import services.graph.basic.EdgeInfo;
import services.graph.basic.NodeGraph;

/*
obb - Orientated Bounding Boxes
*/

public class nmsobb extends FlnConverter2 {
    public nmsobb() {
        // This stage name is different from the one the nms class passes, which tells the two
        // converters apart.
        super("NmsObbFlnConvert");
    }

    /**
     * This field holds the same text as nms.MEM_ALLOC_PREFIX, so holder tags from either class
     * share one prefix; because it is static and not final, it can be reassigned.
     */
    public static String MEM_ALLOC_PREFIX = "memAllocDh_";

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Returns the same graph object unchanged.
        return inGraph;
    }

    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(FlnSb.class.getSimpleName());
    }

    /**
     * Each step consumes the previous step's output, so the many-scores split only sees the boxes
     * that the first-unit split left.
     */
    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        // Runs on every relevant per process type

        // Cut into multiple scores
        NodeGraph step0 = sbConverterStage.execStep(new NmsObbConvert(), sbGraph);

        // Split(cut) the first Non-Max-Supperssin unit (NMS 1st stage) into multi score tasks
        NodeGraph step1 = sbConverterStage.execStep(new NmsObbFirstUnitConvert(), step0);

        // Split NMS 2nd unit (Bim sorter + NMS 2nd stage) into multi score tasks
        NodeGraph step2 = sbConverterStage.execStep(new NmsObbManyScoresConvert(), step1);

        return step2;
    }

    @Override
    public Sb2TdbGenAlg generateTdbGraph(NodeGraph sbGraph) {
        Sb2TdbGenNmsObb sb2TdbGen = new Sb2TdbGenNmsObb(memoriesManager);
        // The graph from execStep is dropped; the caller gets the generator that ran over sbGraph.
        tdbConverterStage.execStep(sb2TdbGen, sbGraph);
        return sb2TdbGen;
    }

    public static void addDataHolderMemAlloc(NodeGraph sg, ShapeBox node, String outPortName) {
        // Example: node tag obb1 and port boxes give memAllocDh_obb1_boxes.
        String tagPh = MEM_ALLOC_PREFIX + node.getTag() + "_" + outPortName;
        // A ClassCastException is thrown if the port data is not an SbData.
        DataHolderSb phSbox = new DataHolderSb(tagPh, (SbData) node.getPortData(outPortName));
        sg.addNode(phSbox);
        sg.addEdge(node, phSbox, new EdgeInfo(outPortName, DataHolderSb.inPort));
    }
}
