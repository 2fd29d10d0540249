/*
 * Replaces each FlnSb node of a graph with a sub-graph that splits its input along one dimension
 * into separate outputs. replaceAll finds the nodes by type and feeds the graph returned by each
 * replaceOne call into the next, so the nodes are swapped one after another. For every output
 * index, replaceOne chains a slice, a dimension-uniting block and a copy-size constraint behind a
 * single input place holder. It records the sub-graph's ports in a port map, splices the sub-graph
 * in with the graph library's replacer and re-runs shape inference on the whole result.
 */
package converter.stages.fln.unstackfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.UnstackL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * UnstackConvertion is a class which doing the all convertion of Unstack Fln to a SubGraph.
 * procedure is:
 * 1. Extract from the Unstack Graph the input(PH) and output ports.
 * 2. use slice and graph generation to create the new Graph.
 * 3. add sourceCopySizeConstrains to Fit the input size to the output size.
 */
public class UnstackConvertion extends ConverterStage
{
  private static final int NoMask = -1;

  public UnstackConvertion()
  {
    super("UnstackConvertion");
  }

  //exec graph printouts
  @Override
  public NodeGraph exec(NodeGraph inGraph)
  {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph);
    writeOutGraph(outGraph);

    return outGraph;
  }

  public NodeGraph replaceAll(NodeGraph inGraph)
  {
    TestOptions.getInstance().logger.info("Starting Convertion of UnstackL2P Fln");
    // Works on a NodeGraph built from inGraph; the tags are collected once here and each one is
    // looked up again in the graph the previous replacement returned.
    NodeGraph outGraph = new NodeGraph(inGraph);
    // get the fln nodes from the nodeGraph
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
    // Every node typed FlnSb is handled as an unstack; no further check of the block kind is made
    // here.
    for (String tag : foundTags) {
      FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
      outGraph = replaceOne(outGraph, curNode);
    }
    return outGraph;
  }

  public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode)
  {
    int nofOutputs = (int) origNode.getParamData("nofOutputs").getInt();
    // For example a dimIdx param of 0 becomes index 1 here, and that shifted value is what the
    // slice and unite blocks receive.
    int dimIdx = (int)origNode.getParamData("dimIdx").getInt() + 1; // 0 based param to 1 based index

    SbData input = (SbData) origNode.getPortData(UnstackL2P.inputName);
    //create a new Graph
    NodeGraph sg = new NodeGraph();

    //Create PH:
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
    PlaceHolderSb inputPH = new PlaceHolderSb("input_Ph", input);
    sg.addNode(inputPH);
    // Port-map keys are the original node's port names, and values are the sub-graph node and port
    // they now land on; the LinkedHashMap keeps insertion order, input first and then outputs
    // 0..nofOutputs-1.
    portMap.put(UnstackL2P.inputName, new Tuple2<Node, String>(inputPH, PlaceHolderSb.inPort));

    for (int i = 0; i < nofOutputs; i++) {

      SliceSb sliceSb = new SliceSb("slice" + i, (SbData) inputPH.getPortData(PlaceHolderSb.outPort), dimIdx, i, 1, 1);
      sg.addNode(sliceSb);
      sg.addEdge(inputPH, sliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

      // The united dim is dimIdx unless dimIdx is not below the slice output's dimension count
      // minus one, in which case it is dimIdx - 1: with 3 dims, dimIdx 1 stays 1 and dimIdx 2
      // becomes 1.
      UniteDimSb uniteDim = new UniteDimSb("unite" + i, dimIdx < (((SbData) sliceSb.getPortData(SliceSb.outPort)).getNofDim() - 1) ? dimIdx : dimIdx - 1, (SbData) sliceSb.getPortData(SliceSb.outPort));
      sg.addNode(uniteDim);
      sg.addEdge(sliceSb, uniteDim, new EdgeInfo(SliceSb.outPort, UniteDimSb.inPort));

      // Both parameter lists are read at index i, so each needs at least nofOutputs entries; any
      // nonzero flag counts as true.
      boolean unsigned2Signed = ((Integer) (origNode.getParamData("unsigned2SignedListName").getIntList().get(i))) != 0;
      int mantShift = (int) ((Integer) origNode.getParamData("mantShiftList").getIntList().get(i));
      // add sourceCOpySize constrains:
      CopySizeConstriansSb copySizeConstrainsb = new CopySizeConstriansSb("CopySizeConstraint" + i, (SbData) uniteDim.getPortData(UniteDimSb.outPort),
              mantShift, unsigned2Signed, false);
      copySizeConstrainsb.setMemConstraintsIdx(1);

      // Input and output shapes before slices are both set to the united block's mantissa sizes,
      // so the constraint starts with matching shapes.
      copySizeConstrainsb.setInputShapeBeforeSlices(((SbData) uniteDim.getPortData(UniteDimSb.outPort)).getMant().getDimSizes());
      copySizeConstrainsb.setOutputShapeBeforeSlices(((SbData) uniteDim.getPortData(UniteDimSb.outPort)).getMant().getDimSizes());


      sg.addNode(copySizeConstrainsb);
      sg.addEdge(uniteDim, copySizeConstrainsb, new EdgeInfo(UniteDimSb.outPort, copySizeConstrainsb.getInPortName()));


      // The out port takes the original node's i-th output data, so the sub-graph ends on the
      // shape the rest of the graph already expects from that port.
      copySizeConstrainsb.setOutPort(copySizeConstrainsb.getOutPortName(), (SbData) origNode.getPortData(UnstackL2P.outputName + i));
      portMap.put(UnstackL2P.outputName + i, new Tuple2<Node, String>(copySizeConstrainsb, copySizeConstrainsb.getOutPortName()));

    }

    //place sb in the orignialGraph instead of fln sb.
    NodeReplacer replaceNode = new NodeReplacer();
    // Splices sg in place of origNode through the graph library's replacer, and shape inference
    // then runs over the whole returned graph, not only the new nodes.
    NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

    //shape inference on the graph:
    NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

    return inferedGraph;
  }

}
