/*
 * Propagates memory-bank assignments along the edges of a tdbox graph and inserts a copy box
 * wherever a source port's bank differs from the bank its consumer holds. One exec pass first
 * collects every out edge of the nodes in DFS logic order. For each edge it either pushes the
 * source banks into an unconstrained destination or back-fills an unbanked source from a
 * constrained end box, then tests whether a copy is needed. Copies fed by single-use slice boxes
 * are grouped by the box feeding the slice, and a second pass merges qualifying groups into one
 * copy of that root output followed by new slices. The input graph is modified in place and
 * returned.
 */
package converter.stages.sb2tdb.general;

import converter.stages.ConverterStage;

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

/*
 * Distribute memory banks across nodes
 */
public class MemBankDIffusion  extends ConverterStage {

    public MemBankDIffusion() {
        super("MemBankDiffusion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        TestOptions.getInstance().logger.info("Starting MemBankDIffusion");

        // No copy of the graph is made: every change below edits inGraph itself, and that same
        // object is returned.
        NodeGraph outGraph = inGraph;

        // The edge list follows this node order, so a bank pushed onto a node's outputs is seen by
        // that node's own out edges only if its predecessors appear earlier in the list.
        List<Node> nodes = outGraph.getNodesDfsLogicSorted();

        List<EdgeInfo> edges = new ArrayList<>();


        // save copy_in_tree nodes: map< root tdbox , List< pair<sliceBox, copy> >>  List of all slice and copy nodes from specific root box.
        Map<TdBox, List< Tuple2<TdBox, TdBox>> > rootSliceCopiesTree = new LinkedHashMap<>();

        // All edges are gathered before any is processed, so copy edges added and edges removed in
        // the loop below do not change what the loop visits.
        for (Node node : nodes){
            edges.addAll(outGraph.getOutEdges(node));
        }

        // Counts copies per destination type and tag, so that several copies into the same
        // destination get distinct numeric suffixes.
        Map<String, Integer> portCounter = new LinkedHashMap<String, Integer>();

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

            // The four banks are read once before any update, so the copy test further down
            // compares the values held before this edge changed either port.
            MemBankNames srcMantBank = srcMant.getMemBankName();
            MemBankNames srcExpBank = srcExp.getMemBankName();
            MemBankNames dstMantBank = dstMant.getMemBankName();
            MemBankNames dstExpBank = dstExp.getMemBankName();

            // An unconstrained destination adopts the source banks on the fed input port,
            // overwriting what it had, even when the source bank is NONE.
            if (!dstTdBox.isMemConstraint()) {

                // dst takes the bank of src (and so do its outputs that have no bank yet)
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setMemBankName(srcMant.getMemBankName());
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setMemBankName(srcExp.getMemBankName());


                // Outputs that already have a bank keep it; only NONE ones inherit the source
                // banks, so the banks spread further when those out edges are processed.
                for (EdgeInfo outEdge : outGraph.getOutEdges(dstTdBox)) {
                    if (((EtensorDescriptor)dstTdBox.getPortData(outEdge.getSrcPort())).getMant().getMemBankName() == MemBankNames.NONE) {
                        ((EtensorDescriptor)dstTdBox.getPortData(outEdge.getSrcPort())).getMant().setMemBankName(srcMant.getMemBankName());
                    }
                    if (((EtensorDescriptor)dstTdBox.getPortData(outEdge.getSrcPort())).getExp().getMemBankName() == MemBankNames.NONE) {
                        ((EtensorDescriptor)dstTdBox.getPortData(outEdge.getSrcPort())).getExp().setMemBankName(srcExp.getMemBankName());
                    }
                }

                if (TestOptions.getInstance().isDebugMode()) {
                    TestOptions.getInstance().logger.debug(
                            "memBank Infer: " +
                                    "type= " + dstTdBox.getNodeType() +
                                    ",tag=" + dstTdBox.getTag() +
                                    ",mant memBank=" + srcMant.getMemBankName() +
                                    ",exp memBank=" + srcExp.getMemBankName()
                    );
                }

                // no special handling for append nodes
                if (dstTdBox.getNodeType().equals(new AppendTdb("", 0).getNodeType())){
                }

                // set output data
                dstTdBox.calcOutputDescriptor();

            } else {
                // A constrained destination never has its banks changed; only when it is an end
                // box does a bank flow backwards, into a source part whose bank is null or NONE.
                if (dstTdBox.getNodeType().equals(new EndTdb("").getNodeType())){
                    // end of path: src takes the bank of the end node if it has none
                    if (srcMantBank == null || srcMantBank.equals(MemBankNames.NONE)){
                        ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getMant().setMemBankName(dstMant.getMemBankName());
                    }
                    if (srcExpBank == null || srcExpBank.equals(MemBankNames.NONE)){
                        ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getExp().setMemBankName(dstExp.getMemBankName());
                    }
                }
            }

            // banks differ: insert a copy between src and dst
            if (
                    ((srcMantBank != dstMantBank) &&
                    ((srcMantBank != MemBankNames.VIRTUAL) &&
                            (srcMantBank != MemBankNames.NONE) &&
                            (dstMantBank != MemBankNames.NONE))) ||
                            ((srcExpBank != dstExpBank) &&
                            ((srcExpBank != MemBankNames.VIRTUAL) &&
                            (srcExpBank != MemBankNames.NONE) &&
                            (dstExpBank != MemBankNames.NONE)))) {



                // Reached when the mantissa or exponent banks differ, with the source bank neither
                // VIRTUAL nor NONE and the destination bank not NONE; for example L2 into NONE
                // inserts nothing, and a VIRTUAL source part never forces a copy.
                String copyType = dstTdBox.getNodeType() + "_" + dstTdBox.getTag();
                if (!portCounter.containsKey(copyType)){
                    portCounter.put(copyType, 0);
                } else{
                    portCounter.put(copyType, portCounter.get(copyType)+1);
                }
                // The first copy for a key gets suffix 0 and later ones 1, 2 and so on, so a
                // second copy into a box tagged conv is named copy_conv_1.
                String copyTag = "copy_" + dstTdBox.getTag() + "_" + portCounter.get(copyType);

                // The copy reads the source port's descriptor and writes the destination port's
                // descriptor, so its output already carries the destination banks.
                CopyTdb copy = new CopyTdb(copyTag,
                        (EtensorDescriptor) srcTdBox.getPortData(srcPortName),
                        (EtensorDescriptor) dstTdBox.getPortData(dstPortName));

                EdgeInfo copyInEdge = new EdgeInfo(srcPortName, CopyTdb.inPort);
                EdgeInfo copyOutEdge = new EdgeInfo(CopyTdb.outPort, dstPortName);

                // When only one part needs moving, the other part's output descriptor is replaced
                // by the input's, so that part passes through the copy with its source layout.
                if ( (srcMantBank == dstMantBank) && (srcMantBank != MemBankNames.VIRTUAL) && (srcMantBank != MemBankNames.NONE) ){
                    ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).setMant(((EtensorDescriptor)copy.getPortData(CopyTdb.inPort)).getMant());
                }
                if ( (srcExpBank == dstExpBank) && (srcExpBank != MemBankNames.VIRTUAL) && (srcExpBank != MemBankNames.NONE) ){
                    ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).setExp(((EtensorDescriptor)copy.getPortData(CopyTdb.inPort)).getExp());
                }

                outGraph.addNode(copy);
                outGraph.addEdge(srcTdBox, copy, copyInEdge );
                outGraph.addEdge(copy, dstTdBox, copyOutEdge );

                // The direct edge is removed only after both copy edges exist, leaving src to copy
                // to dst in its place.
                outGraph.removeEdge(edge);

                // A slice whose only remaining out edge goes into the new copy is recorded under
                // the box feeding its first input edge, so sibling slices of one root collect in
                // one list in visit order.
                if ( (srcTdBox.getNodeType().equals(new SliceTdb("").getNodeType())) && ( outGraph.getOutEdges(srcTdBox).size() == 1) ){
                    TdBox root = (TdBox) outGraph.getSrcNode(outGraph.getInEdges(srcTdBox).get(0));
                    List< Tuple2<TdBox, TdBox>> branches = new ArrayList<>();
                    if (rootSliceCopiesTree.containsKey(root)){
                        branches = rootSliceCopiesTree.get(root);
                    }

                    branches.add(new Tuple2<>(srcTdBox, copy));
                    rootSliceCopiesTree.put(root, branches);

                }
            }

        }

        // unite copy_in nodes in rootSliceCopiesTree if necessary
        for (Map.Entry<TdBox, List< Tuple2<TdBox, TdBox>> > entry: rootSliceCopiesTree.entrySet()){
            // Second pass: each root's list is checked for being small enough and uniform enough
            // to share one copy.
            TdBox root = entry.getKey();

            // root output port taken from the input edge of the first slice
            String rootOutPort = outGraph.getInEdges(entry.getValue().get(0).first).get(0).getSrcPort();

            // get shape of output port
            Integer rootShapeSize = ((EtensorDescriptor)root.getPortData(rootOutPort)).getMant().getShape().getTotalSize();
            // A group qualifies only if the root output's mantissa has at most 128 elements and at
            // least two slices were recorded; a 64-element root with three slices is examined, a
            // 256-element one is left alone.
            Integer maxTotalSizeForCopyUnite = 128;
            Integer minNofBranches = 2;

            int nofBranches = entry.getValue().size();
            // L2 is only a starting value; the first branch's copy banks replace it before any
            // comparison is made.
            MemBankNames dstMantMemBankName = MemBankNames.L2;
            MemBankNames dstExpMemBankName = MemBankNames.L2;

            int branchCnt = 0;
            boolean canBeReplaced = false;

            if (rootShapeSize <= maxTotalSizeForCopyUnite && nofBranches >= minNofBranches){ // criteria to judge
                for (Tuple2<TdBox, TdBox> branch : entry.getValue()){
                    TdBox copy = branch.second;

                    // Every slice must read the same root port as the first one; otherwise the
                    // whole group is kept as it is.
                    if (!outGraph.getInEdges(branch.first).get(0).getSrcPort().equals(rootOutPort)) {
                        canBeReplaced = false;
                        break;
                    }

                    // The first branch sets the reference banks and then matches itself, so after
                    // it branchCnt is 3 and canBeReplaced is true; any later branch whose copy
                    // output differs in mantissa or exponent bank resets canBeReplaced and ends
                    // the loop.
                    if (branchCnt == 0 ){
                        dstMantMemBankName = ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getMant().getMemBankName();
                        dstExpMemBankName = ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getExp().getMemBankName();
                        branchCnt++;
                    }

                    if (dstMantMemBankName.equals( ((EtensorDescriptor)copy.getPortData(CopyTdb.outPort)).getMant().getMemBankName() ) ) {
                        branchCnt++;
                        if (dstExpMemBankName.equals(((EtensorDescriptor) copy.getPortData(CopyTdb.outPort)).getExp().getMemBankName())) {
                            canBeReplaced = true;
                            branchCnt++;
                        } else {
                            canBeReplaced = false;
                            break;
                        }
                    } else {
                        canBeReplaced = false;
                        break;
                    }

                }
            }

            // The merge replaces root to slice to copy to dst for every branch by root to one big
            // copy to a new slice to dst, moving the whole root tensor once instead of each slice
            // separately.
            if (canBeReplaced && branchCnt>1){
                //create unite copy_in node
                CopyTdb bigCopy =  new CopyTdb("copy_" + root.getTag(),
                                               (EtensorDescriptor) root.getPortData(rootOutPort),
                                               (EtensorDescriptor) root.getPortData(rootOutPort));
                outGraph.addNode(bigCopy);

                TensorDescriptor bigCopyMantOutDesc = ((EtensorDescriptor)bigCopy.getPortData(CopyTdb.outPort)).getMant();
                TensorDescriptor bigCopyExpOutDesc  = ((EtensorDescriptor)bigCopy.getPortData(CopyTdb.outPort)).getExp();

                // The big copy's output keeps the root port's shape but takes the branches' shared
                // banks, and its base is set to null.
                bigCopyMantOutDesc.setMemBankName(dstMantMemBankName);
                bigCopyExpOutDesc.setMemBankName(dstExpMemBankName);
                bigCopyMantOutDesc.setBase(null);
                bigCopyExpOutDesc.setBase(null);


                //add edges of this copy
                outGraph.addEdge(root, bigCopy, new EdgeInfo(rootOutPort,CopyTdb.inPort));

                //add slice boxes after this copy and copies after them
                for (Tuple2<TdBox, TdBox> branch : entry.getValue()) {
                    TdBox slice = branch.first;
                    TdBox copy = branch.second;

                    // The old copy has one out edge, to the branch's destination, and it must be
                    // read before the copy is removed below.
                    EdgeInfo copyOutEdge = outGraph.getOutEdges(copy).get(0);

                    //copy old nodes and edges - init new tdbox with old tdbox
                    SliceTdb newSlice = new SliceTdb((SliceTdb)slice);

                    // set input desc same as output of the big copy
                    newSlice.setInPort(SliceTdb.inPort, ((EtensorDescriptor)bigCopy.getPortData(CopyTdb.outPort)));
                    // The clone keeps the old slice's settings but now reads the big copy's
                    // output, so its output descriptor is recomputed before being handed to the
                    // destination.
                    newSlice.calcOutputDescriptor();

                    TdBox dstTdBox = (TdBox) outGraph.getDstNode(copyOutEdge);

                    // set destination input port data to the output of the new slice box
                    dstTdBox.setInPortData(copyOutEdge.getDstPort(), (EtensorDescriptor)newSlice.getPortData(SliceTdb.outPort));

                    // Add new slice box and connect from root through new big copy to destination node
                    outGraph.addNode(newSlice);

                    //add edges
                    outGraph.addEdge(bigCopy, newSlice,
                            new EdgeInfo(CopyTdb.outPort,SliceTdb.inPort));
                    outGraph.addEdge(newSlice, dstTdBox,
                            new EdgeInfo(SliceTdb.outPort, copyOutEdge.getDstPort()));

                    //remove old slice box and copy
                    outGraph.removeEdge(outGraph.getInEdges(slice).get(0));
                    // The root-to-slice edge was dropped explicitly because these removals take
                    // only out edges; removing the copy also drops its edge into the destination,
                    // which by now has the new slice edge on that port.
                    outGraph.removeNodeAndOutEdges(copy);
                    outGraph.removeNodeAndOutEdges(slice);

                    // The destination's input descriptor was replaced, so its outputs are
                    // recomputed.
                    dstTdBox.calcOutputDescriptor();

                }

            }
        }

        writeOutGraph(outGraph);
        return outGraph;
    }

}
