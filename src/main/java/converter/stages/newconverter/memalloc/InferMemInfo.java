package converter.stages.newconverter.memalloc;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * This stage propagates memory info (address, memInc) and quantization info along the edges of the graph.
 *
 * It alternates a top-down pass and a bottom-up pass a fixed number of times:
 *
 * Top-down pass (topo order):
 *      diffuse edges
 *      for every node: calcOutDesc()
 *
 * Bottom-up pass (reversed topo order):
 *      diffuse edges
 *      for every node: calcInDesc(), calcOutDesc()
 *
 * Afterwards the descriptor inference is run on the whole graph.
 */
public class InferMemInfo extends ConverterStage {
    private NodeGraph outGraph;
    List<Node> sortedNodes;

    public InferMemInfo(){
        super("InferMemInfo");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting InferMemInfo");
        writeInGraph(inGraph);
        outGraph = inGraph;

        // NOTICE: The passes depend on the topo graph order, thus we need to
        // perform the topo sort before running them. Then:
        //
        // 1. do forward one time topo InferDesc()
        // 2. do reverse one time bottom topo InferDesc()
        // 3. repeat the sequence in step1/2 a fixed number of times
        sortedNodes = outGraph.getNodesTopoSorted();

        // Each diffuse step moves data across one edge only, and each node calc moves it across
        // one node. More rounds let data travel further. The loop always runs this many rounds and
        // never stops early.
        int execOrder = 12;
        for (int execIdx = 0; execIdx < execOrder; execIdx++) {
            execTopDownTime();
            execBottomUpOneTime();
        }
        // Runs once after all rounds, on the descriptors the rounds left behind.
        outGraph = InferenceBoxes.descInference(outGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * 从上到下执行TopTownTimeSlot计算
     */
    public NodeGraph execTopDownTime() {
        List<Node> nodes = sortedNodes;

        // before doing descInference, first diffuse the port data along the edges
        diffuseEdges(nodes);

        // compute the output descriptors of every node in topo order
        for (Node<?> node: nodes){
            // Every node in the graph must be a DBox, or this cast throws ClassCastException.
            DBox tdBox = (DBox)node;
            TestOptions.getInstance().logger.debug("current infering node "+ tdBox.getTag());
            tdBox.calcOutDesc();
        }
        return outGraph;
    }

    /**
     * 从下到顶执行TimeTimeSlot计算
     */
    public NodeGraph execBottomUpOneTime() {
        // 由于是底层向最上层推进，在topo排序可以直接在排序结果上做反转就可以，然后调diffueEdge，然后由于这里是反向的，所以要反向调calcOutDesc和calcInDesc
        List<Node> nodes = new ArrayList<>(sortedNodes);
        Collections.reverse(nodes);

        // before doing descInference, first diffuse the port data along the edges
        diffuseEdges(nodes);

        // compute the input and then the output descriptors of every node in reversed topo order
        for (Node<?> node: nodes){
            DBox tdBox = (DBox)node;
            TestOptions.getInstance().logger.debug("current infering node "+ tdBox.getTag());
            tdBox.calcInDesc();
            tdBox.calcOutDesc();
        }
        return outGraph;
    }
    /**
     * 向连接的子块传播数据
     */
    private void diffuseEdges(List<Node> nodes) {
        // Edges are gathered in node order, so they are applied in the direction of the current
        // pass.
        List<EdgeInfo> edges = new ArrayList<>();
        // 把nodes所有出边都收集起来
        for (Node<?> node: nodes){
            edges.addAll(outGraph.getOutEdges(node));
        }

        for(EdgeInfo edge : edges) {
            // 对于每个出边，及连接他的节点，src节点和dst节点，先拿到对应box，和port名称，并在往下拿到其他有用的数据
            DBox srcTdBox = (DBox)outGraph.getSrcNode(edge);
            String srcPortName = edge.getSrcPort();
            // Port data on both ends must be a DTensorDesc with non-null mem and quant info.
            DTensorDesc srcDescriptor = (DTensorDesc) srcTdBox.getPortData(srcPortName);
            DBox dstTdBox = (DBox)outGraph.getDstNode(edge);
            String dstPortName = edge.getDstPort();
            DTensorDesc dstDescriptor = (DTensorDesc) dstTdBox.getPortData(dstPortName);

            // memConstraints
            if (TestOptions.getInstance().isDebugMode()) {
                TestOptions.getInstance().logger.debug("infer memConstraints for: src: tag="
                        + srcTdBox.getTag() + ",port="+srcPortName+" dst: tag="+dstTdBox.getTag() + ",port="+dstPortName);
            }

            boolean somethingDifferentInCurEdge= false;
            // 优先获取有地址的一端，将它的信息往另一端广播
            if ((dstDescriptor.getMemInfo().getAddress() < 0) && (srcDescriptor.getMemInfo().getAddress() >= 0)) {
                ((DTensorDesc) dstTdBox.getPortData(dstPortName)).getMemInfo()
                        .setAddress(srcDescriptor.getMemInfo().getAddress());
                ((DTensorDesc) dstTdBox.getPortData(dstPortName)).getMemInfo()
                        .setMemInc(srcDescriptor.getMemInfo().getMemInc());
                ((DTensorDesc) dstTdBox.getPortData(dstPortName)).getMemInfo()
                        .setAllocated(true);
                somethingDifferentInCurEdge= true;
            }

            // Cannot fire after the block above has fired on the same edge, because src already
            // had an address.
            if ((srcDescriptor.getMemInfo().getAddress() < 0) && (dstDescriptor.getMemInfo().getAddress() >= 0)) {
                ((DTensorDesc)srcTdBox.getPortData(srcPortName)).getMemInfo()
                        .setAddress(dstDescriptor.getMemInfo().getAddress());
                ((DTensorDesc)srcTdBox.getPortData(srcPortName)).getMemInfo()
                        .setMemInc(dstDescriptor.getMemInfo().getMemInc());
                ((DTensorDesc)srcTdBox.getPortData(srcPortName)).getMemInfo()
                        .setAllocated(true);
                somethingDifferentInCurEdge= true;
            }

            // An empty min/max list means no quant info. The filled end's Qinfo object is handed
            // over, and a non-empty list on either end is never replaced.
            if(srcDescriptor.getQinfo().getMinMaxList().isEmpty() && (!dstDescriptor.getQinfo().getMinMaxList().isEmpty())) {
                ((DTensorDesc)srcTdBox.getPortData(srcPortName)).setQinfo(dstDescriptor.getQinfo());
                somethingDifferentInCurEdge= true;
            }

            if(dstDescriptor.getQinfo().getMinMaxList().isEmpty() && (!srcDescriptor.getQinfo().getMinMaxList().isEmpty())) {
                ((DTensorDesc)dstTdBox.getPortData(dstPortName)).setQinfo(srcDescriptor.getQinfo());
                somethingDifferentInCurEdge= true;
            }
        }
    }

}
