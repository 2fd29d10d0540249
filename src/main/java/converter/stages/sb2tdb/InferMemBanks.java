package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AppendTdb;
import dsp.etdmodel.boxes.CopyTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.SliceTdb;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

/**
 * This class try to infer memory bank information among part of the parents of a node.
 * In case of the child has no have enough information, it will take the memory information of it's parent. In case of
 * conflicting memory banks between parent and child, a copy node is inserted between them.
 */
public class InferMemBanks {

    //todo: negative indices has to be L2 !
    //todo: what if mem bank is None
    //todo: depcrecated. But think on the meminc of edge.

    /**
     * This method try to infer memory bank information among part of the parents of a node.
     * In case of the child has no have enough information, it will take the memory information of it's parent.
     * @param inGraph the input nodeGraph needed to be infer.
     * @return the inGraph with inferred memory bank information.
     */
    public static NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting InferMemBanks");

        // clone graph to enable disconnect nodes
        NodeGraph outGraph =  new NodeGraphReplica(inGraph);

        // The edge list is a snapshot taken before any copy nodes are inserted. Edges added during
        // the loop are therefore never visited, and removing an edge from the graph does not
        // disturb the iteration.
        List<Node> nodes = outGraph.getNodesDfsLogicSorted();
        List<EdgeInfo> edges = new ArrayList<>();
        // Maps a root box to the (slice, copy) pairs hanging off it. Insertion order is kept, so
        // the merge step below runs in a repeatable order.
        Map<TdBox, List<Tuple2<TdBox, TdBox>>> rootSliceCopiesTree = new LinkedHashMap<>();
        Map<String, Integer> portCounter = new LinkedHashMap<>();
        for (Node node: nodes) {
            edges.addAll( outGraph.getOutEdgesSet(node) );
        }

        //propagate the memBank info
        for (EdgeInfo edge : edges) {

            TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
            String srcPortName = edge.getSrcPort();

            EtensorDescriptor srcDescriptor = (EtensorDescriptor) srcTdBox.getPortData(srcPortName);
            TensorDescriptor srcMant = srcDescriptor.getMant();
            TensorDescriptor srcExp = srcDescriptor.getExp();

            TdBox dstTdBox = (TdBox) outGraph.getDstNode(edge);
            String dstPortName = edge.getDstPort();

            EtensorDescriptor dstDescriptor = (EtensorDescriptor) dstTdBox.getPortData(dstPortName);
            TensorDescriptor dstMant = dstDescriptor.getMant();
            TensorDescriptor dstExp = dstDescriptor.getExp();

            // These banks are captured before propagation. The conflict test further down compares
            // the original banks, so a destination that has just inherited the source bank still
            // gets a copy if its own bank differed.
            MemBankNames srcMantBank = srcMant.getMemBankName();
            MemBankNames srcExpBank = srcExp.getMemBankName();
            MemBankNames dstMantBank = dstMant.getMemBankName();
            MemBankNames dstExpBank = dstExp.getMemBankName();

            // if the dstMem is not restricted at memConstraints propagate the memory bank
            if (!dstTdBox.isMemConstraint()) {
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setMemBankName(srcMant.getMemBankName());
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setMemBankName(srcExp.getMemBankName());

                // The inherited banks are also written to every output port that has an out-edge.
                // Later edges leaving this box then read them as their source banks.
                for (EdgeInfo outEdge : outGraph.getOutEdgesSet(dstTdBox)) {
                    ((EtensorDescriptor)dstTdBox.getPortData( outEdge.getSrcPort() )).getMant().setMemBankName(srcMant.getMemBankName());
                    ((EtensorDescriptor)dstTdBox.getPortData( outEdge.getSrcPort() )).getExp().setMemBankName(srcExp.getMemBankName());
                }

                if (TestOptions.getInstance().isDebugMode())
                    TestOptions.getInstance().logger.debug("memBank Infer: " +
                                    "type= " + dstTdBox.getNodeType() + "," +
                                    "tag=" + dstTdBox.getTag() + "," +
                                    "mant memBank=" + srcMant.getMemBankName() + "," +
                                    "exp memBank=" + srcExp.getMemBankName()
                            , "InferMemBanks.exec");

                if (dstTdBox.getNodeType().equals( (new AppendTdb("", 0)).getNodeType()))
                {
                    //todo: if the append width are different vertical link it to L1 since TensorDMA can't handle such link
                }
                // Outputs are recomputed after the bank change.
                dstTdBox.calcOutputDescriptor();
            }
            else if (dstTdBox.getNodeType().equals(new EndTdb("").getNodeType())) {
                // An End box keeps its own bank. Instead, the source takes that bank, but only
                // when the source bank is null or NONE.
                if (srcMantBank == null || srcMantBank.equals(MemBankNames.NONE) )
                    ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getMant().setMemBankName(dstMant.getMemBankName());
                if (srcExpBank == null || srcExpBank.equals(MemBankNames.NONE))
                    ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getExp().setMemBankName(dstExp.getMemBankName());
            }

            // A copy is needed when the mantissa or the exponent banks differ, unless the source
            // side is VIRTUAL or either side is NONE. For example, L1 into L2 gets a copy, while
            // VIRTUAL into L2 does not.
            if ((srcMantBank != dstMantBank && srcMantBank != MemBankNames.VIRTUAL && srcMantBank != MemBankNames.NONE && dstMantBank != MemBankNames.NONE)
                    || ((srcExpBank != dstExpBank && srcExpBank != MemBankNames.VIRTUAL && srcExpBank != MemBankNames.NONE && dstExpBank != MemBankNames.NONE)))
            {
                // todo: create copy node with supported memBanks
                // todo: currently try to create copy node which will fit both memBanks copies.
                String copyType = dstTdBox.getTag();

                if (!portCounter.containsKey(copyType)) {
                    portCounter.put(copyType, 0);
                }
                else {
                    portCounter.put(copyType,  portCounter.get(copyType) + 1);
                }

                String copyTag = "copy_" + dstTdBox.getTag() + "_" + String.valueOf( portCounter.get(copyType) );

                // The copy's input is the source output descriptor and its output is the
                // destination input descriptor. The copy therefore bridges the two banks.
                CopyTdb copy = new CopyTdb(copyTag, (EtensorDescriptor)srcTdBox.getPortData(srcPortName),
                        (EtensorDescriptor)dstTdBox.getPortData(dstPortName) );

                EdgeInfo copyInEdge = new EdgeInfo(srcPortName, CopyTdb.inPort); //srcTdBox is connected to copy
                EdgeInfo copyOutEdge = new EdgeInfo(CopyTdb.outPort, dstPortName); //copy is connected to dstTdBox

                // a bank that is equal and valid on both sides passes through the copy node unchanged
                if ((srcMantBank == dstMantBank) && (srcMantBank != MemBankNames.VIRTUAL && srcMantBank != MemBankNames.NONE) )
                    ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).setMant( ((EtensorDescriptor)copy.getPortData(CopyTdb.inPort)).getMant() );
                if ((srcExpBank == dstExpBank) && (srcExpBank != MemBankNames.VIRTUAL && srcExpBank != MemBankNames.NONE))
                    ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).setExp( ((EtensorDescriptor)copy.getPortData(CopyTdb.inPort)).getExp() );

                //add copy node between the srcTdBox and the dstTdBox
                outGraph.addNode((Node)copy);
                outGraph.addEdge((Node)srcTdBox, (Node)copy, copyInEdge);
                outGraph.addEdge((Node)copy, (Node)dstTdBox, copyOutEdge);
                // The direct edge is dropped only after both edges through the copy exist, so src
                // and dst stay connected throughout.
                outGraph.removeEdge(edge);

                // This check runs after the direct edge is removed. A count of one therefore means
                // the slice feeds only this new copy and can be dropped when branches are merged.
                // A slice with no in-edge makes the lookup below throw.
                if (srcTdBox.getNodeType().equals( (new SliceTdb("")).getNodeType() ) && outGraph.getOutEdges(srcTdBox).size() == 1 ) {
                    TdBox root = (TdBox)outGraph.getSrcNode( (EdgeInfo)outGraph.getInEdgesSet(srcTdBox).stream().findFirst().get());
                    List<Tuple2<TdBox,TdBox>> branches = new ArrayList<>();
                    if (rootSliceCopiesTree.containsKey(root)) {
                        branches = rootSliceCopiesTree.get(root);
                    }
                    branches.add(new Tuple2<TdBox, TdBox>(srcTdBox, copy));
                    rootSliceCopiesTree.put(root, branches);
                }
            }

        }

        // in case rootSliceCopiesTree tree has more than one branch
        // and the size is bellow a threshold merge them into one common
        //todo: move it to separate class
        for(Map.Entry<TdBox, List<Tuple2<TdBox, TdBox>>> entry: rootSliceCopiesTree.entrySet()) {
            TdBox root = entry.getKey();
            // The root port is read from the first branch's slice, and every branch is reconnected
            // from that same port.
            String rootOutPort = ((EdgeInfo)outGraph.getInEdges( (Node)entry.getValue().get(0).first ).get(0)).getSrcPort();
            Integer rootShapeSize = ((EtensorDescriptor)root.getPortData(rootOutPort)).getMant().getShape().getTotalSize();
            // Merging happens only for small roots with several branches. A root of 8x16 = 128
            // elements with two slice copies qualifies, while 8x17 = 136 does not.
            Integer maxTotalSizeForCopyUnite = 128;
            Integer minNofBranches = 2;
            int nofBranches = entry.getValue().size();

            // These defaults are replaced by the first branch's copy output banks before any
            // comparison is made.
            MemBankNames dstMantMemBankName = MemBankNames.L2;
            MemBankNames dstExpMemBankName = MemBankNames.L2;

            // check that all copies target the same memory banks
            int branchCnt = 0;
            boolean canBeReplaced = false;
            if (rootShapeSize <= maxTotalSizeForCopyUnite && nofBranches >= minNofBranches)
                for (Tuple2<TdBox,TdBox> branch : entry.getValue()) {

                    TdBox copy = (TdBox) branch.second;

                    if (!outGraph.getInEdges(branch.first).get(0).getSrcPort().equals(rootOutPort)) {
                        canBeReplaced = false;
                        break;
                    }

                    if (branchCnt == 0) {
                        dstMantMemBankName = ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getMant().getMemBankName();
                        dstExpMemBankName = ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getExp().getMemBankName();
                        branchCnt++;
                    }

                    // A single branch with a different mantissa or exponent target bank stops the
                    // scan and leaves canBeReplaced false.
                    if (dstMantMemBankName.equals( ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getMant().getMemBankName() )) {
                        canBeReplaced = true;
                        branchCnt++;
                    } else {
                        canBeReplaced = false;
                        break;
                    }

                    if (dstExpMemBankName.equals( ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getExp().getMemBankName() )) {
                        canBeReplaced = true;
                        branchCnt++;
                    } else {
                        canBeReplaced = false;
                        break;
                    }
                }

            if (canBeReplaced && branchCnt > 1) {
                //todo: in copy node check also L2 to be allocated and add '2copies within l2' function to tdb2cdb
                CopyTdb bigCopy = new CopyTdb("copy_"+root.getTag(),
                        (EtensorDescriptor)root.getPortData(rootOutPort), (EtensorDescriptor)root.getPortData(rootOutPort));
                outGraph.addNode((Node)bigCopy);

                TensorDescriptor bigCopyMantOutDesc = ((EtensorDescriptor)bigCopy.getPortData(CopyTdb.outPort)).getMant();
                TensorDescriptor bigCopyExpOutDesc = ((EtensorDescriptor)bigCopy.getPortData(CopyTdb.outPort)).getExp();

                bigCopyMantOutDesc.setMemBankName(dstMantMemBankName);
                bigCopyExpOutDesc.setMemBankName(dstExpMemBankName);
                // Bases are cleared so that later base propagation, which fills only null bases,
                // assigns one to the merged copy.
                bigCopyMantOutDesc.setBase(null);
                bigCopyExpOutDesc.setBase(null);

                outGraph.addEdge((Node)root, (Node)bigCopy, new EdgeInfo(rootOutPort, CopyTdb.inPort));

                //reconnect root->slice->copy->node to root->bigCopy->newSlice->node
                for (Tuple2<TdBox,TdBox> branch : entry.getValue()) {
                    TdBox slice = (TdBox) branch.first;
                    TdBox copy = (TdBox) branch.second;
                    // The copy's out-edge is read before the copy is removed together with its
                    // out-edges.
                    EdgeInfo copyOutEdge = (EdgeInfo) outGraph.getOutEdges(copy).get(0);

                    // The cloned slice is re-fed from the merged copy, so its output carries the
                    // target bank. That output then replaces the destination's input port.
                    SliceTdb newSlice = new SliceTdb((SliceTdb)slice);
                    newSlice.setInPort(SliceTdb.inPort, (EtensorDescriptor)bigCopy.getPortData(CopyTdb.outPort) );
                    newSlice.calcOutputDescriptor();
                    TdBox dstTdbox = (TdBox)outGraph.getDstNode(copyOutEdge);
                    dstTdbox.setInPortData(copyOutEdge.getDstPort(), (EtensorDescriptor) newSlice.getPortData(SliceTdb.outPort));

                    outGraph.addNode((Node)newSlice);
                    outGraph.addEdge((Node)bigCopy, (Node)newSlice, new EdgeInfo(CopyTdb.outPort, SliceTdb.inPort));
                    outGraph.addEdge((Node)newSlice, (Node)dstTdbox, new EdgeInfo(SliceTdb.outPort, copyOutEdge.getDstPort()));

                    // Removal order is: root->slice edge, then copy with copy->dst, then slice
                    // with slice->copy. Nothing of the old branch stays attached.
                    outGraph.removeEdge((EdgeInfo)outGraph.getInEdges(slice).get(0)); // remove[root->slice]
                    outGraph.removeNodeAndOutEdges((Node)copy);
                    outGraph.removeNodeAndOutEdges((Node)slice);
                    // Outputs are recalculated because the destination's input port was just
                    // replaced.
                    dstTdbox.calcOutputDescriptor();
                }
            }
        }

        return outGraph;
    }
}
