/*
 * Converts NMS blocks in three graph-rewrite steps and then runs a generator over the result.
 * setSbPerProcessType registers FlnSb as the box type to handle. preProcessConvert leaves the
 * graph as it is. perProcessConvert chains NmsConvert, NmsFirstUnitConvert and
 * NmsManyScoresConvert through the inherited sbConverterStage. generateTdbGraph then runs
 * Sb2TdbGenNms with the inherited memoriesManager. The static addDataHolderMemAlloc helper
 * attaches a DataHolderSb to a node's output port.
 */
package converter.stages.fln.nms;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.DataHolderSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.nms.NmsConvert;
import converter.stages.sb.nms.NmsFirstUnitConvert;
import converter.stages.sb.nms.NmsManyScoresConvert;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;
import converter.stages.sb2tdb.nms.Sb2TdbGenNms;

import dsp.common.SbData;

import services.graph.basic.EdgeInfo;
import services.graph.basic.NodeGraph;

public class nms extends FlnConverter2 {
    public nms() {
        // The name passed to the base class identifies this converter.
        super("NmsFlnConvert");
    }

    /**
     * This field is public, static and not final, so reassigning it changes the tags built by
     * every later addDataHolderMemAlloc call.
     */
    public static String MEM_ALLOC_PREFIX = "memAllocDh_";

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Returns the very same graph object, so nothing is rewritten before the per-process
        // steps.
        return inGraph;
    }

    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(FlnSb.class.getSimpleName());
    }

    /**
     * Each step takes the previous step's output, so a later step only sees the boxes that earlier
     * steps produced, and reordering them changes the result.
     */
    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        // Runs on every relevant per process type

        // Cut into multiple scores
        NodeGraph step0 = sbConverterStage.execStep(new NmsConvert(), sbGraph);

        // Split(cut) the first Non-Max-Supperssin unit (NMS 1st stage) into multi score tasks
        NodeGraph step1 = sbConverterStage.execStep(new NmsFirstUnitConvert(), step0);

        // Split NMS 2nd unit (Bim sorter + NMS 2nd stage) into multi score tasks
        NodeGraph step2 = sbConverterStage.execStep(new NmsManyScoresConvert(), step1);

        return step2;
    }

    @Override
    public Sb2TdbGenAlg generateTdbGraph(NodeGraph sbGraph) {
        Sb2TdbGenNms sb2TdbGen = new Sb2TdbGenNms(memoriesManager);
        // The graph returned by execStep is not kept; the caller receives the Sb2TdbGenNms
        // instance that ran over sbGraph.
        tdbConverterStage.execStep(sb2TdbGen, sbGraph);
        return sb2TdbGen;
    }

    public static void addDataHolderMemAlloc(NodeGraph sg, ShapeBox node, String outPortName) {
        // Example: node tag nms0 and port out give memAllocDh_nms0_out, and the same node and port
        // always give the same tag.
        String tagPh = MEM_ALLOC_PREFIX + node.getTag() + "_" + outPortName;
        // The holder takes the port's data, which must be an SbData, or the cast throws
        // ClassCastException.
        DataHolderSb phSbox = new DataHolderSb(tagPh, (SbData) node.getPortData(outPortName));
        sg.addNode(phSbox);
        sg.addEdge(node, phSbox, new EdgeInfo(outPortName, DataHolderSb.inPort));
    }

}
