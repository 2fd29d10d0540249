/*
 * Splits every MirrorPadBothBox in a graph into a chain of single-axis mirror pads. replaceAll
 * collects the tags of those boxes first and passes each box to replaceOne. replaceOne builds a
 * subgraph: a placeholder for the input, then a MirrorPadBox on axis 0 if either height pad is
 * nonzero, then one on axis 1 if either width pad is nonzero. BoxesReplacer then splices that
 * subgraph in where the box was. The graph passed in is changed in place and returned.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.MirrorPadBothBox;
import dsp.etdmodel.newboxes.boxes.MirrorPadBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DMirrorPadding extends ConverterStage {

  private static final int H_DIM_IDX = 0;
  private static final int W_DIM_IDX = 1;

  public DMirrorPadding() {
    super("MirrorPadding");
  }

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph);
    writeOutGraph(outGraph);
    return outGraph;
  }

  public static NodeGraph replaceAll(NodeGraph inGraph) {
    TestOptions.getInstance().logger.info("Mirror padding of ifmap");
    NodeGraph outGraph = inGraph;
    // The tag list is fixed before the loop, so the MirrorPadBox nodes added by each replacement
    // are never revisited.
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, MirrorPadBothBox.class.getSimpleName());
    for (int idx = 0; idx < foundTags.size(); idx++) {
      MirrorPadBothBox curNode = (MirrorPadBothBox) outGraph.getNodeByTag(foundTags.get(idx));
      outGraph = replaceOne(outGraph, curNode);
    }
    return outGraph;
  }

  public static NodeGraph replaceOne(NodeGraph inGraph, MirrorPadBothBox origNode) {
    DTensorDesc ifmap = origNode.getInPortData(0);
    int prePadH = origNode.getPrePadH();
    int prePadW = origNode.getPrePadW();
    int postPadH = origNode.getPostPadH();
    int postPadW = origNode.getPostPadW();
    boolean upsamplingH = (prePadH != 0) || (postPadH != 0);
    boolean upsamplingW = (prePadW != 0) || (postPadW != 0);
    NodeGraph sg = new NodeGraph();
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

    PlaceHolderBox inPh = new PlaceHolderBox("ifmapPH", ifmap);
    // The width pad copies in place only when a height pad runs before it: with postPadH 1 and
    // prePadW 2 both flags are true, so this is true, while with both height pads 0 it is false.
    boolean wDimCopyInplace = upsamplingH && upsamplingW;
    sg.addNode(inPh);
    // These cursors track the node and port that end the chain so far; with all four pads 0 they
    // stay on the placeholder, so the input maps straight to the output.
    Node lastHNode = inPh;
    String afterHMirrorPort = inPh.getOutPortName();
    Node lastWNode = inPh;
    String afterWMirrorPort = inPh.getOutPortName();
    if (upsamplingH) {
      MirrorPadBox mirrorPadH = new MirrorPadBox("mirrorPadH", H_DIM_IDX, prePadH, postPadH,
              false, ifmap);
      sg.addNode(mirrorPadH);
      sg.addEdge(inPh, mirrorPadH, new EdgeInfo(inPh.getOutPortName(), mirrorPadH.getInPortName()));
      lastHNode = mirrorPadH;
      afterHMirrorPort = mirrorPadH.getOutPortName();
      lastWNode = mirrorPadH;
      afterWMirrorPort = mirrorPadH.getOutPortName();
    }
    if (upsamplingW) {
      // The width pad's input descriptor is read from whatever ends the height stage, so it sees
      // the height-padded shape when there is one.
      MirrorPadBox mirrorPadW = new MirrorPadBox("mirrorPadW", W_DIM_IDX, prePadW, postPadW,
              wDimCopyInplace, (DTensorDesc) ((DBox) lastHNode).getPortData(afterHMirrorPort));
      sg.addNode(mirrorPadW);
      sg.addEdge(lastHNode, mirrorPadW, new EdgeInfo(afterHMirrorPort, mirrorPadW.getInPortName()));
      lastWNode = mirrorPadW;
      afterWMirrorPort = mirrorPadW.getOutPortName();
    }

    // The original box's input is rerouted to the placeholder and its output to the end of the
    // chain.
    portMap.put(origNode.getInPortName(), new Tuple2<>(inPh, inPh.getInPortName()));
    portMap.put(origNode.getOutPortName(), new Tuple2<>(lastWNode, afterWMirrorPort));
    BoxesReplacer replaceNode = new BoxesReplacer();
    replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
    return inGraph;
  }
}
