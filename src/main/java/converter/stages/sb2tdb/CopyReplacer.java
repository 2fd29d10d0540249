/*
 * Rewrites each supported specialized copy node of a NodeGraph into a general CopyEngTdb node. The
 * new node describes the same transfer through padding lists, source and sink address-generator
 * lists (offset, increment, length), interleaver settings and parallel-engine dimension lists.
 * exec wraps replaceAll, which copies the input graph and dispatches on each node's type string to
 * one replace method. Every replace method follows the same order: build a one-node subgraph
 * holding the CopyEngTdb under the old tag plus "Eng", map the old node's input and output port
 * names onto the new node's ports, splice it in with NodeReplacer.changeInGraph, then rename the
 * new node to the old tag. The static list helpers at the end do the index renumbering and
 * permutations used by the permute conversion.
 */
package converter.stages.sb2tdb;

import converter.stages.ConverterStage;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyAguSrcSnkTdb;
import dsp.etdmodel.boxes.CopyCoeffDecompTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.CopyGroupConvTileTdb;
import dsp.etdmodel.boxes.CopyInterleaverDwTdb;
import dsp.etdmodel.boxes.CopyMaskTdb;
import dsp.etdmodel.boxes.CopyTdb;
import dsp.etdmodel.boxes.CopyZpIntTdb;
import dsp.etdmodel.boxes.CopyZpTdb;
import dsp.etdmodel.boxes.CopyZpTrpHwTdb;
import dsp.etdmodel.boxes.CpPermutIntTdb;
import dsp.etdmodel.boxes.CpRgbPolyphaseTdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.replacer.NodeReplacer;
import services.math.general.BitManip;

/**
 * Converter stage whose work is the CopyEngTdb rewrite. All replace methods are static, change the
 * graph they are given and return that same graph, so they can be called without a stage instance.
 */
public class CopyReplacer extends ConverterStage{

    /**
     * Passes the stage name to ConverterStage; exec logs it through getStageName.
     */
    public CopyReplacer() {
        super("CopyReplacer");
    }

    /**
     * Logs the start, hands the input graph to writeInGraph, converts it with replaceAll and
     * passes the result to writeOutGraph before returning it. The graph returned is the new
     * NodeGraph built in replaceAll, not inGraph itself.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting " + getStageName());
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Works on a new NodeGraph built from inGraph and visits its nodes once. The type tests are
     * separate ifs, but a type string can equal only one literal, so at most one replace method
     * runs per node, and nodes of any other type are left as they are. Each replace method returns
     * the graph it was given, so reassigning outGraph keeps the same object.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        NodeGraph outGraph = new NodeGraph(inGraph);      
        Node newInstanceNode;
        for (Node curNode : outGraph.nodes()) {
            if (curNode.getNodeType().equals("CopyTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyDirect node to general CopyEngTdb");              
                // The node is fetched again by tag from the current graph and cast to the class
                // its type string names. A type string that does not match its class would throw
                // ClassCastException at the cast.
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());   
                CopyTdb curCpNode = (CopyTdb) newInstanceNode;
                outGraph = replaceCpDirect( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CopyZpTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyZp node to general CopyEngTdb");              
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CopyZpTdb curCpZpNode = (CopyZpTdb) newInstanceNode;
                outGraph = replaceCpZp( outGraph, curCpZpNode);
                
            }
            if (curNode.getNodeType().equals("CopyInterleaverDwTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyInterleaver node to general CopyEngTdb");              
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag()); 
                CopyInterleaverDwTdb curCpNode = (CopyInterleaverDwTdb) newInstanceNode;
                outGraph = replaceCpDwInterleaver( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CopyGroupConvTileTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyInterleaver node to general CopyEngTdb");              
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag()); 
                CopyGroupConvTileTdb curCpNode = (CopyGroupConvTileTdb) newInstanceNode;
                outGraph = replaceCopyGroupConv( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CpRgbPolyphaseTdb")){
                TestOptions.getInstance().logger.debug("Replace cpRgbPolyphaseSb node to general CopyEngTdb"); 
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag()); 
                CpRgbPolyphaseTdb curCpNode = (CpRgbPolyphaseTdb) newInstanceNode;
                outGraph = replaceCpRgbPolyphase( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CopyMaskTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyMask node to general CopyEngTdb");              
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CopyMaskTdb curCpZpNode = (CopyMaskTdb) newInstanceNode;
                outGraph = replaceCpMask( outGraph, curCpZpNode);
                
            }
            if (curNode.getNodeType().equals("CopyZpTrpHwTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyZpTrpHw node to general CopyEngTdb");              
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CopyZpTrpHwTdb curCpZpNode = (CopyZpTrpHwTdb) newInstanceNode;
                outGraph = replaceCpZpTrpHw( outGraph, curCpZpNode);
                
            }
            if (curNode.getNodeType().equals("CopyZpIntTdb")){
                TestOptions.getInstance().logger.debug("Replace CopyZpIntTdb node to general CopyEngTdb");              
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CopyZpIntTdb curCpNode = (CopyZpIntTdb) newInstanceNode;
                outGraph = replaceCpZpInt( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CpPermutIntTdb")){
                TestOptions.getInstance().logger.debug("Replace CpPermutIntTdb node to general CopyEngTdb");
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CpPermutIntTdb curCpNode = (CpPermutIntTdb) newInstanceNode;
                outGraph = replaceCpPermuteInt( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CopyAguSrcSnkTdb")) {
                TestOptions.getInstance().logger.debug("Replace CopyAguSrcSnkTdb node to general CopyEngTdb");
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CopyAguSrcSnkTdb curCpNode = (CopyAguSrcSnkTdb) newInstanceNode;
                outGraph = replaceCopyAguSrcSnk( outGraph, curCpNode);
            }
            if (curNode.getNodeType().equals("CopyCoeffDecompTdb")) {
                TestOptions.getInstance().logger.debug("Replace CopyCoeffDecompTdb node to general CopyEngTdb");
                newInstanceNode = outGraph.getNodeByTag(curNode.getTag());
                CopyCoeffDecompTdb curCpNode = (CopyCoeffDecompTdb) newInstanceNode;
                outGraph = replaceCpCoeffDecomp(outGraph, curCpNode);
            }
        }
        return outGraph;
    }


    /**
     * Zero-pad copy: the pad amounts, pad value, exponent pad flag, AGU offset, increment and
     * length, mantissa shift and unsigned-to-signed setting go to the CopyEngTdb unchanged, so
     * this conversion adds no arithmetic of its own.
     */
    public static NodeGraph replaceCpZp(NodeGraph inGraph, CopyZpTdb cpZpTdb) {
        NodeGraph subGraph   = new NodeGraph();

        // The new node carries the old tag plus "Eng" while both nodes are in the graph. It gets
        // the old tag back only after changeInGraph has swapped it in, so the two never hold the
        // same tag at the same time.
        String tempTag = cpZpTdb.getTag()+"Eng";
        CopyEngTdb Cpzp2CpEng = new CopyEngTdb(tempTag,
                cpZpTdb.getBeforePad(), 
                cpZpTdb.getAfterPad(), 
                cpZpTdb.getPadValue(), 
                cpZpTdb.getPadExpFlag(), 
                cpZpTdb.getOffset(),
                cpZpTdb.getInc(),
                cpZpTdb.getLength(),
                (EtensorDescriptor)cpZpTdb.getPortData(CopyZpTdb.inPort),
                (EtensorDescriptor)cpZpTdb.getPortData(CopyZpTdb.outPort),
                cpZpTdb.getMantShift(),
                cpZpTdb.getUnsigned2Signed());
          // Parallel-engine dims are built by Calc.getSeries starting at 0 from the input
          // mantissa's dimension count; the sink is given whatever the source getter returns.
          Cpzp2CpEng.setParallelEngSrcDims(Calc.getSeries(0, 1, ((EtensorDescriptor)cpZpTdb.getPortData(CopyTdb.inPort)).getMant().getNofDim()));
          Cpzp2CpEng.setParallelEngSnkDims(Cpzp2CpEng.getParallelEngSrcDims());
        subGraph.addNode((Node)Cpzp2CpEng);
             
        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Each port name of the old node is paired with the port of the new node that takes its
        // place; LinkedHashMap keeps input before output.
        portMap.put(CopyZpTdb.inPort, new Tuple2<>(Cpzp2CpEng, CopyEngTdb.inPort)); 
        portMap.put(CopyZpTdb.outPort, new Tuple2<>(Cpzp2CpEng, CopyEngTdb.outPort)); 

        NodeReplacer replaceNode = new NodeReplacer();
        // The two trailing false arguments are passed the same way by every replace method in this
        // class.
        replaceNode.changeInGraph(inGraph, cpZpTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpZpTdb.getTag());
        return inGraph;
    }

    /**
     * Plain copy: only the input and output descriptors are given, so every other CopyEngTdb
     * setting is left to that two-descriptor constructor.
     */
    public static NodeGraph replaceCpDirect(NodeGraph inGraph, CopyTdb cpTdb) {
        NodeGraph subGraph   = new NodeGraph();

        String tempTag = cpTdb.getTag()+"Eng";
        CopyEngTdb CpDirect2CpEng = new CopyEngTdb(tempTag,(EtensorDescriptor)cpTdb.getPortData(CopyTdb.inPort),(EtensorDescriptor)cpTdb.getPortData(CopyTdb.outPort));
          CpDirect2CpEng.setParallelEngSrcDims(Calc.getSeries(0, 1, ((EtensorDescriptor)cpTdb.getPortData(CopyTdb.inPort)).getMant().getNofDim()));
          CpDirect2CpEng.setParallelEngSnkDims(CpDirect2CpEng.getParallelEngSrcDims());
        subGraph.addNode((Node)CpDirect2CpEng);
             
        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyTdb.inPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.inPort)); 
        portMap.put(CopyTdb.outPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.outPort)); 

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpTdb.getTag());
        return inGraph;
    }

    /**
     * Turns a depthwise interleaver copy of one tile into a three-dim source walk. In this
     * addressing height is contiguous (increment 1) and one padded column is ifmapHPadded elements
     * long. Source dim 0 reads three neighbouring columns, dim 1 steps the window by strideW
     * columns, and dim 2 walks the tile rows; the sink writes four entries per window position.
     */
    public static NodeGraph replaceCpDwInterleaver(NodeGraph inGraph, CopyInterleaverDwTdb cpTdb) {
        NodeGraph subGraph   = new NodeGraph();

        String tempTag = cpTdb.getTag()+"Eng";

        // Padding goes only on height (dim 0) and width (dim 1). The third dim is never padded,
        // and no dim sets the exponent pad flag.
        List<Boolean> padExpd = new ArrayList<>(Arrays.asList(new Boolean[]{false,false,false}));
        //according to conversion
        ArrayList<Integer> padBefore = new ArrayList<>(Arrays.asList(new Integer[]{cpTdb.getZpHTop(), cpTdb.getZpWLeft(), 0}));
        ArrayList<Integer> padAfter = new ArrayList<>(Arrays.asList(new Integer[]{cpTdb.getZpHLow(), cpTdb.getZpWRight(), 0} ));
        //according to conversion
        Integer interleaverType = 3;
        Integer interleaverMaskIn = 2004318071;
        Integer InterleaverMaskOut = -1;
        List<Integer> InmantDims = ((EtensorDescriptor)cpTdb.getPortData(CopyInterleaverDwTdb.inPort)).getMant().getShape().getDimSizes();
        //according to conversion
        Integer ifmapHPadded = InmantDims.get(0) + cpTdb.getZpHTop() + cpTdb.getZpHLow();

        List<Integer> InmantDimsTile = cpTdb.getLength();
        Integer ifmapHightTile = InmantDimsTile.get(0);
        Integer ifmapWidthTile = InmantDimsTile.get(1);

        List<Integer> InmantOffset = cpTdb.getOffset();
        // The tile offset and length lists are read as height first, width second.
        Integer offsetHight = InmantOffset.get(0);
        Integer offsetWidth = InmantOffset.get(1);

        //according to conversion
        List<Integer> aguOffsetSrc = Arrays.asList( new Integer[]{offsetWidth*ifmapHPadded,
                0, 
                offsetHight} );

        //according to conversion
        List<Integer> aguIncSrc = Arrays.asList(new Integer[]{ifmapHPadded, 
                ifmapHPadded*cpTdb.getStrideW(), 
                1});
        //according to conversion
        List<Integer> aguLengthSrc = Arrays.asList( new Integer[]{3,
                (ifmapWidthTile-3)/cpTdb.getStrideW() +1, 
                ifmapHightTile} );

        List<Integer> aguOffsetSnk = Arrays.asList(new Integer[]{0,0,0});
        //according to conversion

        List<Integer> aguLengthSnk = Arrays.asList(new Integer[]{4,
                (ifmapWidthTile-3)/cpTdb.getStrideW() +1, 
                ifmapHightTile} );

        //according to conversion
        Integer instanceSize = ifmapHightTile* ((ifmapWidthTile-3)/cpTdb.getStrideW() +1);
        // instanceSize is window positions times tile rows (4 × 8 = 32 in the example), so the
        // sink increments are [32, 8, 1]. Each of the four sink entries therefore fills its own
        // block of 32, row by row.
        List<Integer> aguIncSnk = Arrays.asList(new Integer[]{instanceSize,  
                ifmapHightTile, 
                1});

        // The output mantissa shape is handed to CopyEngTdb as the output shape.
        List<Integer> outputShpae = ((EtensorDescriptor)cpTdb.getPortData(CopyInterleaverDwTdb.outPort)).getMant().getShape().getDimSizes();

        CopyEngTdb CpDirect2CpEng = new CopyEngTdb(tempTag, padBefore, padAfter, padExpd,
                aguOffsetSrc, aguIncSrc, aguLengthSrc, 
                aguOffsetSnk, aguIncSnk, aguLengthSnk, 
                interleaverType, interleaverMaskIn, InterleaverMaskOut,outputShpae,
                (EtensorDescriptor)cpTdb.getPortData(CopyInterleaverDwTdb.inPort),
                (EtensorDescriptor)cpTdb.getPortData(CopyInterleaverDwTdb.outPort),false );

        // Parallel dims come from Calc.getSeries starting at 1, for one fewer than the input
        // dimension count, rather than from 0 as in replaceCpDirect; source and sink get the same
        // list.
        List<Integer> ParallelEngDims = new ArrayList<>(Calc.getSeries(1, 1, ((EtensorDescriptor)cpTdb.getPortData(CopyTdb.inPort)).getMant().getNofDim()-1));

        CpDirect2CpEng.setParallelEngSrcDims(ParallelEngDims);
        CpDirect2CpEng.setParallelEngSnkDims(ParallelEngDims);
        subGraph.addNode((Node)CpDirect2CpEng);

        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyInterleaverDwTdb.inPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.inPort));
        portMap.put(CopyInterleaverDwTdb.outPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.outPort)); 

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpTdb.getTag());
        return inGraph;
    }

    /**
     * Converts one group-convolution tile copy into a four-dim source walk and a three-dim sink.
     * In both stride cases the first two source dims are 2 × 2, giving four combinations that
     * match the sink's first length 1 + interleaverType = 4. The last two source dims walk the
     * tile rows and columns.
     */
    public static NodeGraph replaceCopyGroupConv(NodeGraph inGraph, CopyGroupConvTileTdb cpTdb) {
        NodeGraph subGraph = new NodeGraph();
        String tempTag = cpTdb.getTag() + "Eng";
        List<Boolean> padExpd = new ArrayList<>(Arrays.asList(new Boolean[]{false, false, false}));
        // Pad amounts come from the node itself; padBefore.get(0) and padAfter.get(0) are the
        // height padding used for the column length.
        ArrayList<Integer> padBefore = new ArrayList<Integer>(cpTdb.getBeforePad());
        ArrayList<Integer> padAfter = new ArrayList<Integer>(cpTdb.getAfterPad());

        Integer interleaverType = 3;
        Integer interleaverMaskIn = -1;
        Integer InterleaverMaskOut = -1;

        List<Integer> InmantDims = ((EtensorDescriptor) cpTdb.getPortData(CopyGroupConvTileTdb.inPort)).getMant().getShape().getDimSizes();
        // Length of one padded column: input height plus the node's height padding, e.g. 10 + 1 +
        // 1 = 12.
        Integer ifmapHPadded = InmantDims.get(0) + padBefore.get(0) + padAfter.get(0);

        List<Integer> InmantDimsTile = cpTdb.getLength();
        Integer ifmapHightTile = InmantDimsTile.get(0);
        Integer ifmapWidthTile = InmantDimsTile.get(1);

        List<Integer> InmantOffset = cpTdb.getOffset();
        Integer offsetHight = InmantOffset.get(0);
        Integer offsetWidth = InmantOffset.get(1);

        // As in replaceCpDwInterleaver, the height offset counts elements and the width offset
        // whole padded columns, but here height comes first.
        List<Integer> aguOffsetSrc = Arrays.asList(new Integer[]{offsetHight, offsetWidth * ifmapHPadded, 0, 0});

        List<Integer> aguLengthSrc;
        List<Integer> aguIncSrc;
        // For stride 1 the 2 × 2 block grid is spaced by the kernel size. With kernel 3 and
        // ifmapHPadded 12 the increments are [3, 36, 1, 12], so block starts fall 3 rows and 3
        // columns apart while the last two dims step one row and one column.
        if (cpTdb.getStrideVal() == 1) {
            int kh = cpTdb.getKernelVal();
            int kw = kh;

            int bigKernel2Phase1Dim = 2;
            aguLengthSrc = Arrays.asList(new Integer[]{bigKernel2Phase1Dim, bigKernel2Phase1Dim, ifmapHightTile, ifmapWidthTile});
            aguIncSrc = Arrays.asList(new Integer[]{kh, kw * ifmapHPadded, 1, 1 * ifmapHPadded});
        } else {
            // For stride 2, the only other value the assertion expects, the first two dims pick
            // four phases one row or one column apart and the tile is walked every second row and
            // column. With ifmapHPadded 12 the increments are [1, 12, 2, 24].
            int sh = cpTdb.getStrideVal();
            int sw = sh;
            TestOptions.getInstance().assertion(sw==2, "In case of Crop with Stride>1 , it must be stride ==2!");
            aguLengthSrc = Arrays.asList(new Integer[]{sh, sw, ifmapHightTile, ifmapWidthTile});
            aguIncSrc = Arrays.asList(new Integer[]{1, ifmapHPadded, sh * 1, sw * ifmapHPadded});
        }


        // The sink writes one block of tile rows × tile columns per phase, with rows contiguous. A
        // tile of 8 × 9 gives lengths [4, 8, 9] and increments [72, 1, 8].
        List<Integer> aguOffsetSnk = Arrays.asList(new Integer[]{0, 0, 0});
        List<Integer> aguLengthSnk = Arrays.asList(new Integer[]{1 + interleaverType, ifmapHightTile, ifmapWidthTile});
        List<Integer> aguIncSnk = Arrays.asList(new Integer[]{ifmapWidthTile * ifmapHightTile, 1, ifmapHightTile});
        List<Integer> outputShape = ((EtensorDescriptor) cpTdb.getPortData(CopyGroupConvTileTdb.outPort)).getMant().getShape().getDimSizes();

        // The input descriptor gets a trailing dim of size 1 so it has as many dims as the
        // four-entry source lists. Its mantissa meminc repeats the last increment for that dim,
        // and its exponent meminc is set to the exponent shape's dim distances.
        EtensorDescriptor inputDataWith4Dim = new EtensorDescriptor((EtensorDescriptor) cpTdb.getPortData(CopyGroupConvTileTdb.inPort));

        TensorDescriptor inputMantWith4Dim = new TensorDescriptor(inputDataWith4Dim.getMant());
        List<Integer> inputMantWith4DimShape = new ArrayList<>((inputDataWith4Dim.getMant().getShape().getDimSizes()));
        inputMantWith4DimShape.add(1);
        inputMantWith4Dim.setShape(new Shape(inputMantWith4DimShape));
        inputDataWith4Dim.setMant(inputMantWith4Dim);

        List<Integer> memInc4Dims = new ArrayList<>((((EtensorDescriptor) cpTdb.getPortData(CopyGroupConvTileTdb.inPort)).getMant().getMeminc()));
        memInc4Dims.add(memInc4Dims.get(memInc4Dims.size() - 1));
        inputDataWith4Dim.getMant().setMeminc(memInc4Dims);

        TensorDescriptor inputExpWith4Dim = new TensorDescriptor(inputDataWith4Dim.getExp());
        List<Integer> inputExpWith4DimShape = new ArrayList<>((inputDataWith4Dim.getExp().getShape().getDimSizes()));
        inputExpWith4DimShape.add(1);
        inputExpWith4Dim.setShape(new Shape(inputExpWith4DimShape));
        inputDataWith4Dim.setExp(inputExpWith4Dim);
        inputDataWith4Dim.getExp().setMeminc(inputDataWith4Dim.getExp().getShape().getDimDistances());


        // The pad and exponent-flag lists get a matching 0 or false entry for the added dim.
        padBefore.add(0);
        padAfter.add(0);
        padExpd.add(false);

        CopyEngTdb copyEngTdb = new CopyEngTdb(tempTag, padBefore, padAfter, padExpd,
                aguOffsetSrc, aguIncSrc, aguLengthSrc,
                aguOffsetSnk, aguIncSnk, aguLengthSnk,
                interleaverType, interleaverMaskIn, InterleaverMaskOut, outputShape,
                inputDataWith4Dim,
                (EtensorDescriptor) cpTdb.getPortData(CopyGroupConvTileTdb.outPort), false);

        // Parallel dims are the tile row and column dims: 2 and 3 in the source, 1 and 2 in the
        // sink.
        copyEngTdb.setParallelEngSrcDims(Arrays.asList(new Integer[]{2, 3}));
        copyEngTdb.setParallelEngSnkDims(Arrays.asList(new Integer[]{1,2}));
        subGraph.addNode((Node) copyEngTdb);

        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyInterleaverDwTdb.inPort, new Tuple2<>(copyEngTdb, CopyEngTdb.inPort));
        portMap.put(CopyInterleaverDwTdb.outPort, new Tuple2<>(copyEngTdb, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag, cpTdb.getTag());
        return inGraph;
    }
    /**
     * Rearranges an image whose mantissa shape is W, H, C (width first) into polyphase views. The
     * source gathers stridePPH rows and all channels per column before moving on. The sink writes
     * (W × 32)/stridePPW entries for each of H/stridePPH row groups.
     */
    public static NodeGraph replaceCpRgbPolyphase(NodeGraph inGraph, CpRgbPolyphaseTdb cpTdb) {
        NodeGraph subGraph   = new NodeGraph();
        String tempTag = cpTdb.getTag()+"Eng";
        // ifmap : WxHxC
        List<Integer> InmantDims = ((EtensorDescriptor)cpTdb.getPortData(CpRgbPolyphaseTdb.ifmapPort)).getMant().getShape().getDimSizes();
        Integer ifmapH = InmantDims.get(1);
        Integer ifmapW = InmantDims.get(0);
        Integer ifmapC = InmantDims.get(2);

        int stridePPH = cpTdb.getStridePPH();
        int stridePPW = cpTdb.getStridePPW();
        
        //interleaverType == stride 2 (CP views)
        Integer interleaverType = 0;
        // Interleaver type 1 is chosen only when stridePPW is 2; any other width stride keeps type
        // 0.
        if (stridePPW == 2){
            interleaverType = 1;
        }
        Integer InterleaverMaskOut = -1;
       
        Integer interleaverMaskIn;
        // For type 1 the input mask comes from a fixed table keyed by channel count; counts not
        // listed, 3 among them, take the default.
        if(interleaverType==1){
                    switch (ifmapC) {
                case 1:
                    interleaverMaskIn = 0x0003_0003;
                    break;
                case 2:
                    interleaverMaskIn = 0x000f_000f;
                    break;
                case 4:
                    interleaverMaskIn = 0x00ff_00ff;
                    break;
                case 5:
                    interleaverMaskIn = 0x03ff_03ff;
                    break;
                case 6:
                    interleaverMaskIn = 0x0fff_0fff;
                    break;
                case 7:
                    interleaverMaskIn = 0x3fff_3fff;
                    break;
                case 8:
                    interleaverMaskIn = 0xffff_ffff;
                    break;
                default:
                    interleaverMaskIn = 0x003f_003f;
            }
        }
        else{
            // Otherwise the mask is built by BitManip.getLsbMask from the number of elements
            // gathered per SIMD word, stridePPH × C × stridePPW, e.g. 2 × 3 × 1 = 6.
            int nofElementsInsideSimd = stridePPH*ifmapC*stridePPW;
            interleaverMaskIn = BitManip.getLsbMask(nofElementsInsideSimd);
        }
  

        // ifmap : WxHxC
        List<Integer> inputMemInc = ((EtensorDescriptor)cpTdb.getPortData(CpRgbPolyphaseTdb.ifmapPort)).getMant().getMeminc();

        List<Integer> aguOffsetSrc = Arrays.asList( new Integer[]{ 0, 
                                                                     0, 
                                                                     0,                                                                  
                                                                     0});
        List<Integer> aguIncSrc;
        List<Integer> aguMemIncSrc;
        // Source walk, innermost first: stridePPH neighbouring rows (increment W), then each
        // channel plane (W × H), then each column (1), then the next group of stridePPH rows. With
        // W 8, H 6, C 3 and stridePPH 2 the increments are [8, 48, 1, 16] and the lengths [2, 3,
        // 8, 3].
        List<Integer> aguLengthSrc;
        //first we want to rearrange views
         aguIncSrc = Arrays.asList( new Integer[]{ ifmapW, 
                                                   ifmapW*ifmapH, 
                                                   1,
                                                   (stridePPH*ifmapW)});
                                                              
        // The memory increments take the input meminc of H, C and W in the same order as the
        // increments above, but the last entry reuses stridePPH × W rather than a meminc value.
        aguMemIncSrc = Arrays.asList( new Integer[]{ inputMemInc.get(1),
                                                     inputMemInc.get(2),
                                                     inputMemInc.get(0),
                                                     (stridePPH*ifmapW)});
       //aguLengthSrc = [stridePPH, C, W, H/stridePPH]
        aguLengthSrc = Arrays.asList( new Integer[]{stridePPH,ifmapC, ifmapW, Calc.trustedDiv(ifmapH, stridePPH)});
        
        List<Integer> aguOffsetSnk = Arrays.asList(new Integer[]{0,0});
       //aguLengthSnk = [(ifmapW_mantissa*SIMD_WIDTH)/stridePPW, division of height by stride (stridePPH)]
        List<Integer> aguLengthSnk = Arrays.asList(new Integer[]{   Calc.trustedDiv((ifmapW*32) , stridePPW) , Calc.trustedDiv(ifmapH , stridePPH)});
        List<Integer> aguIncSnk = Arrays.asList(new Integer[]{  Calc.trustedDiv(ifmapH , stridePPH),  1});

        List<Integer> outputShpae = ((EtensorDescriptor)cpTdb.getPortData(CpRgbPolyphaseTdb.ofmapPort)).getMant().getShape().getDimSizes();
        
        CopyEngTdb CpDirect2CpEng = new CopyEngTdb(tempTag,
                aguOffsetSrc, aguIncSrc, aguMemIncSrc, aguLengthSrc, 
                aguOffsetSnk, aguIncSnk, aguLengthSnk, 
                interleaverType,interleaverMaskIn, InterleaverMaskOut,outputShpae,
                (EtensorDescriptor)cpTdb.getPortData(CpRgbPolyphaseTdb.ifmapPort),
                (EtensorDescriptor)cpTdb.getPortData(CpRgbPolyphaseTdb.ofmapPort)
                                                    );

         // Only the last dim of each walk is parallel: index 3 in the source and 1 in the sink.
         CpDirect2CpEng.setParallelEngSrcDims(new ArrayList<Integer>((Arrays.asList(aguLengthSrc.size()-1))));
          CpDirect2CpEng.setParallelEngSnkDims(new ArrayList<Integer>(Arrays.asList(aguLengthSnk.size()-1)));
        subGraph.addNode((Node)CpDirect2CpEng);
             
        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CpRgbPolyphaseTdb.ifmapPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.inPort)); 
        portMap.put(CpRgbPolyphaseTdb.ofmapPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.outPort)); 
      

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpTdb.getTag());
        return inGraph;
    }
    
    /**
     * Pads one dim of a three-dim input and swaps its first two dims on the way through. The sink
     * splits the new first dim into SIMD lanes, giving four sink dims against three source dims.
     */
    public static NodeGraph replaceCpZpTrpHw(NodeGraph inGraph, CopyZpTrpHwTdb cpZpTrpTdb) {
        NodeGraph subGraph = new NodeGraph();

        String tempTag = cpZpTrpTdb.getTag() + "Eng";

        EtensorDescriptor inputDesc = (EtensorDescriptor) cpZpTrpTdb.getPortData(CopyZpTrpHwTdb.inPort);
        EtensorDescriptor outputDesc = (EtensorDescriptor) cpZpTrpTdb.getPortData(CopyZpTrpHwTdb.outPort);

        // meta data
        int simd = inputDesc.getMant().getSimd();
        Shape inMantShape = inputDesc.getMant().getShape();
        int nofDim = ((EtensorDescriptor) cpZpTrpTdb.getPortData(CopyZpTrpHwTdb.inPort)).getMant().getNofDim();
        TestOptions.getInstance().assertion(nofDim==3,"number of Dims must be equal to 3");

        // Only padDimIdx receives padding; every other dim gets 0 before and after.
        int padDimIdx = cpZpTrpTdb.getPadDimIdx();
        int beforePadVal = cpZpTrpTdb.getBeforePad();
        int afterPadVal = cpZpTrpTdb.getAfterPad();
        List<Integer> beforePad = Calc.getConstList(nofDim, 0);
        List<Integer> afterPad = Calc.getConstList(nofDim, 0);
        beforePad.set(padDimIdx, beforePadVal);
        afterPad.set(padDimIdx, afterPadVal);

        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDim, false));

        // AGU source parameters
        List<Integer> offsetSrc = Calc.getConstList(nofDim, 0);
        // Source lengths are the padded shape. Example: shape [6, 64, 3] padded by 1 before and
        // after on dim 0 gives [8, 64, 3].
        List<Integer> lengthSrc = Calc.vecAdd( Calc.vecAdd(beforePad, afterPad), inMantShape.getDimSizes());
        List<Integer> incSrc = new ArrayList<>(inputDesc.getMant().getMeminc());

        // Swapping dims 0 and 1 in both lists makes the walk run along the second input dim first.
        // The third increment is then recomputed from the new dim-1 increment times both swapped
        // lengths. With meminc [1, 8, 512] the increments become [8, 1, 512], the lengths [64, 8,
        // 3], and the third increment 1 × 64 × 8 = 512.
        Collections.swap(incSrc,0,1);
        Collections.swap(lengthSrc,0,1);
        incSrc.set(2, incSrc.get(1)*lengthSrc.get(0)*lengthSrc.get(1));

        // AGU sink parameters
        int wlength = simd;
        // The first source length is split into simd lanes of Hlength steps each; with simd 32 and
        // length 64, Hlength is 2.
        int Hlength = lengthSrc.get(0) / simd; // TODO: verify if divides with no remainder
        int Wlength = lengthSrc.get(1);
        int Clength = lengthSrc.get(2);

        // With lengths [32, 2, 8, 3] the sink increments come to [2, 1, 64, 512]. Consecutive
        // lanes land Hlength apart, and each group of lanes and each channel plane follows the
        // previous one without gaps.
        int wInc = 1;
        int Hinc = wInc * Hlength;
        int Winc = wlength * Hlength;
        int Cinc = Winc * Wlength;

        List<Integer> offsetSnk = Arrays.asList(0,0,0,0);
        List<Integer> lengthSnk = Arrays.asList(wlength,Hlength,Wlength,Clength);
        List<Integer> incSnk = Arrays.asList(Hinc,wInc,Winc,Cinc);
        // The sink offset is rebuilt as one zero per sink dim, nofDim + 1.
        offsetSnk = new ArrayList<>(Collections.nCopies(nofDim+1, 0));

        // mask and shuffle type
        Integer interleaverType= 0;
        Integer maskIn = -1;
        Integer maskOut = -1;

        List<Integer> outDims = ((EtensorDescriptor) cpZpTrpTdb.getPortData(CopyZpTrpHwTdb.outPort)).getMant().getShape().getDimSizes();

        CopyEngTdb copyEngTdb = new CopyEngTdb(tempTag,
                beforePad, afterPad, padExpFlag,
                offsetSrc, incSrc, lengthSrc,
                offsetSnk, incSnk, lengthSnk,
                interleaverType, maskIn, maskOut,
                outDims, inputDesc, outputDesc,false);


        Integer lengthSrcSize = lengthSrc.size();
        Integer lengthSnkSize = lengthSnk.size();
        // The last two dims of each walk run in parallel: 1 and 2 in the source, 2 and 3 in the
        // sink.
        copyEngTdb.setParallelEngSrcDims(new ArrayList<>(Arrays.asList(lengthSrcSize-2,lengthSrcSize-1)));
        copyEngTdb.setParallelEngSnkDims(new ArrayList<>(Arrays.asList(lengthSnkSize-2,lengthSnkSize-1)));
        subGraph.addNode((Node) copyEngTdb);

        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyZpTdb.inPort, new Tuple2<>(copyEngTdb, CopyEngTdb.inPort));
        portMap.put(CopyZpTdb.outPort, new Tuple2<>(copyEngTdb, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpZpTrpTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag, cpZpTrpTdb.getTag());
        return inGraph;
    }

    /**
     * With decompression set, the node's LUT, sink AGU lists and output shape are passed on;
     * otherwise only the mask, descriptors and process index are. In both cases no dim is marked
     * parallel, and both setters receive the same empty list.
     */
    public static NodeGraph replaceCpMask(NodeGraph inGraph, CopyMaskTdb cpMaskTdb) {
        NodeGraph subGraph   = new NodeGraph();

        String tempTag = cpMaskTdb.getTag()+"Eng";

        EtensorDescriptor inputDesc  = ((EtensorDescriptor) cpMaskTdb.getPortData(CopyMaskTdb.inPort));
        EtensorDescriptor outputDesc = ((EtensorDescriptor) cpMaskTdb.getPortData(CopyMaskTdb.outPort));
        Integer mask = cpMaskTdb.getMaskVal();
        int processIdx= cpMaskTdb.getProcessIdx();
        CopyEngTdb copyEngTdb;
        if ( cpMaskTdb.getDecompression()){
            List<Integer> decompression_lut = cpMaskTdb.getDecompressionLut();
            List<Integer> offsetSnk = cpMaskTdb.getOffsetSnk();
            List<Integer> incSnk  = cpMaskTdb.getIncSnk();
            List<Integer> lenSnk = cpMaskTdb.getLengthSnk();
            List<Integer> outputShape = cpMaskTdb.getOutputShape();
            copyEngTdb = new CopyEngTdb(tempTag, decompression_lut, offsetSnk, incSnk, lenSnk, outputShape, mask, inputDesc, outputDesc,processIdx);
        }
        else{
            copyEngTdb = new CopyEngTdb(tempTag, mask, inputDesc, outputDesc, processIdx);
        }

        List<Integer> EmptyList = new ArrayList<>();
        copyEngTdb.setParallelEngSrcDims(EmptyList);
        copyEngTdb.setParallelEngSnkDims(EmptyList);
        subGraph.addNode((Node) copyEngTdb);

        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyMaskTdb.inPort, new Tuple2<>(copyEngTdb, CopyEngTdb.inPort));
        portMap.put(CopyMaskTdb.outPort, new Tuple2<>(copyEngTdb, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpMaskTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpMaskTdb.getTag());
        return inGraph;
    }

    /**
     * Expands packed coefficients. The factor is output mantissa bits divided by input mantissa
     * bits with integer division, e.g. 8 / 4 = 2. All pad and source lists have four entries,
     * in-channels sit at index 2, and only that dim is padded, after the data.
     */
    public static NodeGraph replaceCpCoeffDecomp(NodeGraph inGraph, CopyCoeffDecompTdb cpCoeffDecompTdb){
        NodeGraph subGraph = new NodeGraph();

        String tempTag = cpCoeffDecompTdb.getTag() + "Eng";
        EtensorDescriptor inputDesc = (EtensorDescriptor) cpCoeffDecompTdb.getPortData(CopyCoeffDecompTdb.inPort);
        EtensorDescriptor outputDesc = (EtensorDescriptor) cpCoeffDecompTdb.getPortData(CopyCoeffDecompTdb.outPort);
        int decompressionFactor = outputDesc.getMant().getBits() / inputDesc.getMant().getBits();

        int numOfDims = 4;
        int ichDimIdx = 2;
        List<Integer> padBefore;
        List<Integer> padAfter;
        List<Integer> offsetSrc;
        List<Integer> incSrc;
        List<Integer> lengthSrc;
        List<Boolean> padExpFlag;
        padBefore = Calc.getConstList(numOfDims, 0);
        padExpFlag = Calc.getConstList(numOfDims, false);
        offsetSrc = Calc.getConstList(numOfDims, 0);
        incSrc = Calc.getConstList(numOfDims, 1);

        CopyEngTdb copyEngTdb;
        if (decompressionFactor>1) {
            // Pad the in-channel dim so that after decompression it matches the output
            int inpuChPadding = outputDesc.getMant().getDimSize(ichDimIdx) / decompressionFactor - inputDesc.getMant().getDimSize(ichDimIdx);
            List<Integer> dimsAfterPadding = new ArrayList<>(inputDesc.getMant().shape.getDimSizes());
            dimsAfterPadding.set(ichDimIdx, dimsAfterPadding.get(ichDimIdx) + inpuChPadding);
            lengthSrc = new ArrayList<>(dimsAfterPadding);
            padAfter = Calc.getConstList(numOfDims, 0);
            padAfter.set(ichDimIdx, inpuChPadding);

            // Prepend the SIMD dim to the padded shape
            Shape shapeAfterPadding = new Shape(dimsAfterPadding);
            // The padded shape with the SIMD size as an extra leading dim is where the sink shape
            // derivation starts; the steps below turn it into sink lengths without a SIMD dim.
            shapeAfterPadding.getDimSizes().add(0, inputDesc.getMant().getSimd());

            // Split the SIMD dim and drop its leading part
            Shape shapeAfterDecomp = Shape.splitDim(shapeAfterPadding, 0, 32);
            shapeAfterDecomp.getDimSizes().remove(0);
            Shape shapeAfterDecompNoSimd = new Shape(shapeAfterDecomp.getDimSizes());

            // Unite dim 2 with the previous dim
            shapeAfterDecompNoSimd = Shape.uniteDimWithPrev(shapeAfterDecompNoSimd, 2);

            // Write starts from 0
            List<Integer> offsetSnk = Calc.getConstList(shapeAfterDecompNoSimd.getNumOfDim(), 0);

            // Sink increments: distances of the permuted shape, permuted back
            Shape afterPermute = Shape.permute(shapeAfterDecompNoSimd, Arrays.asList(1, 0, 2, 3));
            Shape incShape = Shape.permute(new Shape(afterPermute.getDimDistances()), Arrays.asList(1, 0, 2, 3));

            List<Integer> incSnk = incShape.getDimSizes();
            List<Integer> lenSnk = shapeAfterDecompNoSimd.getDimSizes();

            List<Integer> decompression_lut = cpCoeffDecompTdb.getDecompressionLut();
            copyEngTdb = new CopyEngTdb(tempTag, inputDesc, outputDesc,decompression_lut, offsetSnk, incSnk, lenSnk, padBefore, padAfter, padExpFlag, offsetSrc, incSrc, lengthSrc);
        }
        else{
            // With factor 1, or 0 when the output has fewer bits, no LUT is passed. The source
            // walks the output shape and in-channels are padded up to the output count, e.g. 30 to
            // 32 gives padAfter 2 at index 2.
            lengthSrc = new ArrayList<>(outputDesc.getMant().shape.getDimSizes());
            int inpuChPadding = outputDesc.getMant().getDimSize(ichDimIdx) - inputDesc.getMant().getDimSize(ichDimIdx);
            padAfter = Calc.getConstList(numOfDims, 0);
            padAfter.set(ichDimIdx, inpuChPadding);

            copyEngTdb = new CopyEngTdb(tempTag, inputDesc, outputDesc,
                                        padBefore, padAfter, padExpFlag,
                                        offsetSrc, incSrc, lengthSrc);
        }

        // This method sets no parallel-engine dims.
        subGraph.addNode((Node) copyEngTdb);


        // change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyCoeffDecompTdb.inPort, new Tuple2<>(copyEngTdb, CopyEngTdb.inPort));
        portMap.put(CopyCoeffDecompTdb.outPort, new Tuple2<>(copyEngTdb, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpCoeffDecompTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpCoeffDecompTdb.getTag());
        return inGraph;
    }

    /**
     * Pads one dim and moves the interleaved dim to the front of both walks: intSrcDimIdx for the
     * source, intSnkDimIdx for the sink.
     */
    public static NodeGraph replaceCpZpInt(NodeGraph inGraph, CopyZpIntTdb cpZpInt) {
        NodeGraph subGraph   = new NodeGraph();

        String tempTag = cpZpInt.getTag()+"Eng";

        EtensorDescriptor inputDesc = (EtensorDescriptor) cpZpInt.getPortData(CopyZpIntTdb.inPort);
        EtensorDescriptor outputDesc = (EtensorDescriptor) cpZpInt.getPortData(CopyZpIntTdb.outPort);

        // meta data
        Shape inMantShape = inputDesc.getMant().getShape();
        int nofDim = inputDesc.getMant().getNofDim();

        int padDimIdx = cpZpInt.getPadDimIdx();
        int beforePadVal = cpZpInt.getBeforePad();
        int afterPadVal = cpZpInt.getAfterPad();
        int intSrcDimIdx = cpZpInt.getIntSrcDimIdx();
        int intSnkDimIdx = cpZpInt.getIntSnkDimIdx();
        int intType = cpZpInt.getInterleaverType();
        int maskOut = cpZpInt.getMaskOut();
        List<Integer> beforePad = Calc.getConstList(nofDim, 0);
        List<Integer> afterPad = Calc.getConstList(nofDim, 0);
        beforePad.set(padDimIdx, beforePadVal);
        afterPad.set(padDimIdx, afterPadVal);

        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDim, false));

        // AGU source parameters
        List<Integer> offsetSrc = Calc.getConstList(nofDim, 0);
        List<Integer> lengthSrc = Calc.vecAdd(Calc.vecAdd(beforePad, afterPad), inMantShape.getDimSizes());
        Shape shapeAfterPad = new Shape(lengthSrc);
        // Increments are the dim distances of the padded shape built before the reorder. Moving
        // dim 1 to the front turns padded lengths [10, 8, 4] into [8, 10, 4]. Distances d0, d1, d2
        // become [1, d0, d2], because the front increment is fixed at 1 rather than moved.
        List<Integer> incSrc = shapeAfterPad.getDimDistances();
        lengthSrc.add(0, lengthSrc.get(intSrcDimIdx));
        lengthSrc.remove(intSrcDimIdx+1);
        incSrc.add(0, 1);
        incSrc.remove(intSrcDimIdx+1);

        // AGU sink parameters
        List<Integer> lengthSnk = new ArrayList<>(outputDesc.getMant().getShape().getDimSizes());
        List<Integer> incSnk = new ArrayList<>(outputDesc.getMant().getMeminc());
        List<Integer> offsetSnk = Calc.getConstList(nofDim, 0);
        // For the sink the front increment is the moved dim's own meminc, not 1: meminc [m0, m1,
        // m2] with intSnkDimIdx 2 becomes [m2, m0, m1].
        lengthSnk.add(0, lengthSnk.get(intSnkDimIdx));
        lengthSnk.remove(intSnkDimIdx+1);
        incSnk.add(0, incSnk.get(intSnkDimIdx));
        incSnk.remove(intSnkDimIdx+1);

        // mask and shuffle type
        Integer interleaverType= (int)Calc.log2(32.0 / intType);
        Integer maskIn = -1;

        List<Integer> outDims = ((EtensorDescriptor) cpZpInt.getPortData(CopyZpIntTdb.outPort)).getMant().getShape().getDimSizes();

        CopyEngTdb copyEngTdb = new CopyEngTdb(tempTag,
                beforePad, afterPad, padExpFlag,
                offsetSrc, incSrc, lengthSrc,
                offsetSnk, incSnk, lengthSnk,
                interleaverType, maskIn, maskOut,
                outDims, inputDesc, outputDesc,false);

        // This method sets no parallel-engine dims.
        subGraph.addNode((Node) copyEngTdb);

        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyZpIntTdb.inPort, new Tuple2<>(copyEngTdb, CopyEngTdb.inPort));
        portMap.put(CopyZpIntTdb.outPort, new Tuple2<>(copyEngTdb, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpZpInt, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag, cpZpInt.getTag());
        return inGraph;
    }

    /**
     * Builds the CopyEngTdb for a permute whose SIMD dim moves (inSimdIdx differs from
     * outSimdIdx). The out-SIMD dim is padded to a multiple of the SIMD size and moved to the
     * front of the source walk. The sink gets one extra leading dim for the active lanes, and its
     * lengths and increments follow the permuted output layout mapped back to walk order.
     */
    private static CopyEngTdb replaceCpPermuteIntPermSimdXtoY(CpPermutIntTdb cpPremutIntTdb) {
        TensorDescriptor mantIn = ((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getMant();
        TensorDescriptor expIn = ((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getExp();
        TensorDescriptor mantOut = ((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName())).getMant();
        int nofDimIn = mantIn.getNofDim();

        List<Integer> beforePad = Calc.getConstList(nofDimIn, 0);
        List<Integer> afterPad = Calc.getConstList(nofDimIn, 0);

        // TODO Handle VEC in copy
        boolean isVecExp = mantIn.getShape().equals(expIn.getShape()) && cpPremutIntTdb.getIsExpVector();
        // Exponent pad flags are set on every dim only when the exponent has the mantissa's shape
        // and the node marks its exponent as a vector.
        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, isVecExp));

        List<Integer> outputShape = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName())).getMant().getShape().getDimSizes());

        List<Integer> mantInLen = new ArrayList<>(mantIn.getShape().getDimSizes());

        int simdSize = mantOut.getSimd();

        // TODO, unite continuous dimesions
        List<Integer> permuteIndexs = new ArrayList<>(cpPremutIntTdb.getPermuteIndexs());
        int inSimdIdx = (int) cpPremutIntTdb.getInSimdIdx();
        int outSimdIdx = (int) cpPremutIntTdb.getOutSimdIdx();
        // interleaverType is 5 minus log2 of the output SIMD size, computed with natural logs and
        // cast to int.
        Integer interleaverType = (int) (5- Math.log(simdSize)/Math.log(2));
        Integer interleaverMaskIn = -1;
        Integer InterleaverMaskOut = cpPremutIntTdb.getInterlMaskOut();
        // MaskOut is the number of set bits left after maskBasedInterType keeps only the bits for
        // this type. For example, mask -1 with type 2 keeps 8 bits, so 8 lanes.
        Integer MaskOut = Integer.bitCount(maskBasedInterType(InterleaverMaskOut, interleaverType));

        // pad the outSimdIdx dim up to a multiple of the SIMD size
        int padInVal = mantInLen.get(outSimdIdx);
        // Example: length 20 with SIMD 8 rounds up to 24, so after-padding of 4 goes on that dim.
        mantInLen.set(outSimdIdx, roundUp(mantInLen.get(outSimdIdx), simdSize));
        padInVal = mantInLen.get(outSimdIdx) - padInVal;
        afterPad.set(outSimdIdx, padInVal);
        Shape mantInShapePadded = new Shape(mantInLen);
        // Source sizes and distances come from the padded shape with the out-SIMD dim moved to
        // index 0, e.g. [4, 24, 5] with outSimdIdx 1 becomes [24, 4, 5].
        List<Integer> mantInLenReorder = reorderList(mantInShapePadded.getDimSizes(), 0, outSimdIdx);
        List<Integer> mantInIncReorder =  reorderList(mantInShapePadded.getDimDistances(), 0, outSimdIdx);

        // the outSimdIdx dim moves to the front, so its permute entry becomes 0
        List<Integer> pemuteIndexsInFixed = replaceIndUniqueList(permuteIndexs, permuteIndexs.indexOf(outSimdIdx), 0);

        List<Integer> aguOffsetSrc = Calc.getConstList(nofDimIn, 0);
        List<Integer> aguLengthSrc = new ArrayList<>(mantInLenReorder);
        List<Integer> aguIncSrc = new ArrayList<>(mantInIncReorder);

        // split the outSimdIdx dim by the SIMD size and move it to the front
        List<Integer> mantOutLen = new ArrayList<>(mantInLen);
        // The out-SIMD dim counts SIMD words (24 / 8 = 3) and moves to the front, then MaskOut
        // lanes are prepended: padded [4, 24, 5] gives [MaskOut, 3, 4, 5].
        mantOutLen.set(outSimdIdx, mantInLen.get(outSimdIdx) / simdSize);
        List<Integer> mantOutLenOutFixed = reorderList(mantOutLen, 0, outSimdIdx);
        mantOutLenOutFixed.add(0,MaskOut);

        int fixedSimdInd = inSimdIdx;
        // Moving the out-SIMD dim to the front pushes every lower dim up by one, so the in-SIMD
        // index follows when it lies below outSimdIdx.
        if(inSimdIdx<outSimdIdx){
            fixedSimdInd+=1;
        }
        // shift the permute entries up by one and insert 0 at the in-SIMD position
        List<Integer> permuteIndexesFixed = increaseIndList(pemuteIndexsInFixed, pemuteIndexsInFixed.indexOf(fixedSimdInd), 0);
        // Lengths are permuted into output order to take that layout's dim distances, then both
        // are mapped back with the inverse permutation so each sink increment lines up with its
        // walk dim. [8, 3, 4, 5] with [3, 0, 2, 1] gives output order [5, 8, 4, 3].
        List<Integer> mantOutPerm = permuteList(mantOutLenOutFixed, permuteIndexesFixed);
        Shape mantOutPermShape = new Shape(mantOutPerm);
        List<Integer> mantOutLenReorder = invPermuteList(mantOutPermShape.getDimSizes(), permuteIndexesFixed);
        List<Integer> mantOutIncReorder = invPermuteList(mantOutPermShape.getDimDistances(), permuteIndexesFixed);

        List<Integer> aguOffsetSnk = Calc.getConstList(nofDimIn+1, 0);
        List<Integer> aguLengthSnk = new ArrayList<>(mantOutLenReorder);
        List<Integer> aguIncSnk = new ArrayList<>(mantOutIncReorder);

        CopyEngTdb CpDirect2CpEng = new CopyEngTdb(cpPremutIntTdb.getTag()+"Eng",
                beforePad, afterPad, padExpFlag,
                aguOffsetSrc, aguIncSrc, aguLengthSrc,
                aguOffsetSnk, aguIncSnk, aguLengthSnk,
                interleaverType,interleaverMaskIn, InterleaverMaskOut,outputShape,
                (EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0)),
                (EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName()),
                cpPremutIntTdb.getParamData("isExpVector").getBoolean()
        );

        List<Integer> pEngListSrc = new ArrayList<>();
        List<Integer> pEngListSnk = new ArrayList<>();

        // Parallel dims are set for only two cases. A three-dim source with a four-dim sink whose
        // last two lengths agree gives source 1, 2 and sink 2, 3. A two-dim source with a
        // three-dim sink whose last length agrees gives source 1 and sink 2. Any other case leaves
        // both lists empty.
        if  (aguLengthSrc.size() == 3 && aguLengthSnk.size() == 4 &&
                Objects.equals(aguLengthSrc.get(1), aguLengthSnk.get(2)) &&
                Objects.equals(aguLengthSrc.get(2), aguLengthSnk.get(3))){
            pEngListSrc.add(1);
            pEngListSrc.add(2);
            pEngListSnk.add(2);
            pEngListSnk.add(3);
        }

        if (aguLengthSrc.size() == 2 && aguLengthSnk.size() == 3 &&
                Objects.equals(aguLengthSrc.get(1), aguLengthSnk.get(2))){
            pEngListSrc.add(1);
            pEngListSnk.add(2);
        }
        CpDirect2CpEng.setParallelEngSrcDims(pEngListSrc);
        CpDirect2CpEng.setParallelEngSnkDims(pEngListSnk);

        return CpDirect2CpEng;
    }

    /**
     * The node already carries explicit source and sink AGU lists, so they are passed through, and
     * the sink length list appears twice among the arguments. The descriptors are the first
     * entries of the node's input and output port maps.
     */
    public static NodeGraph replaceCopyAguSrcSnk(NodeGraph inGraph, CopyAguSrcSnkTdb cpAguTdb){
        NodeGraph subGraph = new NodeGraph();
        String tempTag = cpAguTdb.getTag() + "Eng";
        List<Boolean> padExpFlag = Calc.getConstList(cpAguTdb.getLengthSrc().size(), false);
        EtensorDescriptor input = (EtensorDescriptor)cpAguTdb.getInPortsMap().values().toArray()[0];
        EtensorDescriptor output = (EtensorDescriptor)cpAguTdb.getOutPortsMap().values().toArray()[0];
        CopyEngTdb CpDirect2CpEng = new CopyEngTdb(tempTag, padExpFlag,
                cpAguTdb.getOffsetSrc(), cpAguTdb.getIncSrc(), cpAguTdb.getLengthSrc(),
                cpAguTdb.getOffsetSnk(), cpAguTdb.getIncSnk(), cpAguTdb.getLengthSnk(), cpAguTdb.getLengthSnk(),
                input, output);
        // Parallel dims are built as in replaceCpDirect, from the input mantissa's dimension
        // count.
        CpDirect2CpEng.setParallelEngSrcDims(Calc.getSeries(0, 1, ((EtensorDescriptor) cpAguTdb.getPortData(CopyAguSrcSnkTdb.inPort)).getMant().getNofDim()));
        CpDirect2CpEng.setParallelEngSnkDims(CpDirect2CpEng.getParallelEngSrcDims());
        subGraph.addNode((Node) CpDirect2CpEng);

        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(CopyTdb.inPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.inPort));
        portMap.put(CopyTdb.outPort, new Tuple2<>(CpDirect2CpEng, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpAguTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag, cpAguTdb.getTag());
        return inGraph;
    }


    /**
     * Copies in, adding one to every entry not below val, then inserts val at position index, so
     * the result is one entry longer. Example: [2, 1, 0], index 1, val 0 gives [3, 0, 2, 1]. index
     * may be at most in.size(), or ArrayList.add throws.
     */
    public static List<Integer>  increaseIndList(List<Integer> in ,int index, int val){

        List<Integer> out = new  ArrayList<Integer>();
        for(int k = 0 ; k < in.size(); k++) {
            if(in.get(k)<val){
                out.add(k,in.get(k));
            }else{
                out.add(k, in.get(k)+1);
            }
        }
        out.add(index,val);
        return out;
    }

    /**
     * Renumbers for moving the dim at position index to number val. Entries smaller than that
     * dim's old number gain one, the rest stay, and position index is then set to val. Example:
     * [2, 0, 1], index 2, val 0 gives [2, 1, 0]. The length is unchanged.
     */
    public static List<Integer>  replaceIndUniqueList(List<Integer> in ,int index, int val){

        List<Integer> out = new  ArrayList<Integer>();
		int valOld= in.get(index);
        for(int k = 0 ; k < in.size(); k++) {
            if(in.get(k)<valOld){
                out.add(k,in.get(k)+1);
            }else{
                out.add(k, in.get(k));
            }
        }
        out.set(index,val);
        return out;
    }


    /**
     * Inverse of permuteList: output position idx takes the entry of in found where permute holds
     * idx. Example: [5, 8, 4, 3] with [3, 0, 2, 1] gives [8, 3, 4, 5]. An index missing from
     * permute makes indexOf return -1, and in.get then throws.
     */
    public static List<Integer> invPermuteList(List<Integer> in, List<Integer> permute){
        List<Integer> out = new  ArrayList<Integer>();

        for (int indx = 0; indx < in.size(); indx++){
            out.add(indx,in.get(permute.indexOf(indx)));
        }
        return out;
    }


    /**
     * Output position i takes in[permute[i]]. permute needs at least in.size() entries, each a
     * valid index into in; e.g. [8, 3, 4, 5] with [3, 0, 2, 1] gives [5, 8, 4, 3].
     */
    public static List<Integer> permuteList(List<Integer> in, List<Integer> permute){
        List<Integer> out = new  ArrayList<Integer>();

        for (int indx = 0; indx < in.size(); indx++){
            out.add(indx,in.get(permute.get(indx)));
        }
        return out;
    }

    /**
     * Rounds in up to the next multiple of x through a double ceiling: 20 and 8 give 24, while 24
     * and 8 stay 24.
     */
    public static Integer roundUp(Integer in, Integer x){
        return ( (int)(Math.ceil(((double)in) / x)) ) *x;
    }

    /**
     * Returns a new list with the entry at oldInd moved to newInd and the entries between them
     * shifted; in itself is not changed. [4, 24, 5], 0, 1 gives [24, 4, 5].
     */
    public static List<Integer> reorderList(List<Integer> in, int newInd, int oldInd){
		List<Integer> out = new  ArrayList<Integer>(in);
		int val = out.get(oldInd);
		out.remove(oldInd);
		out.add(newInd, val);
		return out;
	}

	/**
	 * Converts a permute copy. When the SIMD dim is the same on both sides (interleaverBypass) the
	 * node is built here from contiguous output strides; otherwise replaceCpPermuteIntPermSimdXtoY
	 * builds it. Either way the result is spliced in like the other replace methods.
	 */
	public static NodeGraph replaceCpPermuteInt(NodeGraph inGraph, CpPermutIntTdb cpPremutIntTdb){
        NodeGraph subGraph = new NodeGraph();

        String tempTag = cpPremutIntTdb.getTag() + "Eng";

        int nofDimIn = ((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getMant().getNofDim();
        int nofDimOut = ((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName())).getMant().getNofDim();

        List<Integer> InmantLength = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getMant().getShape().getDimSizes());

        List<Integer> InmantMemInc = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getMant().getShape().getDimDistances());


        List<Integer> outputShape = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName())).getMant().getShape().getDimSizes());

        List<Integer> inShapeMant = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getMant().getShape().getDimSizes());
        List<Integer> inShapeExp = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getExp().getShape().getDimSizes());

        int simdSize = ((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName())).getMant().getSimd();

        // TO-DO, unite continues dimesnions
        List<Integer> permuteIndexs = new ArrayList<>(cpPremutIntTdb.getPermuteIndexs());
        int inSimdIdx = (int) cpPremutIntTdb.getInSimdIdx();
        int outSimdIdx = (int) cpPremutIntTdb.getOutSimdIdx();
        Boolean interleaverBypass = inSimdIdx == outSimdIdx;

        // TODO Handle VEC in copy
        boolean isVecExp = inShapeMant.equals(inShapeExp);
        List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, isVecExp));

        List<Integer> afterPad = Calc.getConstList(nofDimIn , 0);
        int outSimdIdxMod = InmantLength.get(outSimdIdx) % simdSize;
        // After-padding rounds the out-SIMD dim up to a multiple of the SIMD size only when the
        // SIMD dim moves: 20 with SIMD 8 gets 4, while a bypass or an exact multiple gets 0.
        int outSimdIdxPad = (interleaverBypass || (outSimdIdxMod == 0)) ? 0 : simdSize - InmantLength.get(outSimdIdx) % simdSize;
        afterPad.set(outSimdIdx, outSimdIdxPad);

        // Rebuilds the input increments as gapless strides over the lengths with the out-SIMD dim
        // padded, keeping the first increment. It then moves that dim's length and increment to
        // the front and renumbers the permute list as replaceIndUniqueList does. Lengths [4, 20,
        // 5] with SIMD 8, outSimdIdx 1 and first increment 1 give increments [1, 4, 96], then
        // lengths [24, 4, 5] and increments [4, 1, 96] after the move.
        if (!interleaverBypass) {
            // update IncMank and LengthMant by outSimdIdx dim
            int d_idx = (outSimdIdx == 0) ? InmantLength.get(outSimdIdx) + outSimdIdxPad : InmantLength.get(0);
            for (  int idx = 1 ; idx < InmantMemInc.size() ; idx++){
                InmantMemInc.set(idx , d_idx * InmantMemInc.get( idx - 1));
                d_idx = (outSimdIdx == idx) ? InmantLength.get(outSimdIdx) + outSimdIdxPad : InmantLength.get(idx);
            }
            int d0Length = InmantLength.get(outSimdIdx) + outSimdIdxPad;
            InmantLength.remove(outSimdIdx);
            InmantLength.add(0,d0Length );

            int d0MemInc = InmantMemInc.get(outSimdIdx);
            InmantMemInc.remove(outSimdIdx);
            InmantMemInc.add(0,d0MemInc );

            // update permuteIndexsDw by outSimdIdx dim
            int outSimdPlaceBeforeFix = permuteIndexs.indexOf(outSimdIdx);
            for (int i = 0 ; i < permuteIndexs.size() ; i++){
                if (permuteIndexs.get(i) < outSimdIdx){
                    permuteIndexs.set(i , permuteIndexs.get(i) + 1 );
                }
            }
            permuteIndexs.set(outSimdPlaceBeforeFix,0);
        }

        List<Integer> aguOffsetSrc = Calc.getConstList(nofDimIn, 0);
        List<Integer> aguLengthSrc = new ArrayList<>(InmantLength);
        List<Integer> aguIncSrc = new ArrayList<>(InmantMemInc);

        CopyEngTdb CpDirect2CpEng = new CopyEngTdb("CopyEngTdb not init");
        List<Integer> EmptyList = new ArrayList<>();

        CpDirect2CpEng.setParallelEngSrcDims(EmptyList);
        CpDirect2CpEng.setParallelEngSnkDims(EmptyList);
        // In a bypass the sink walks the same lengths as the source, and each input dim's sink
        // increment is its stride in the permuted output, where output dim i is input dim
        // permuteIndexs[i] and strides grow from 1. Lengths [4, 6, 5] with permute [2, 0, 1] give
        // output strides [1, 5, 20] and sink increments [5, 20, 1].
        if (interleaverBypass){
            List<Integer> aguOffsetSnk = Calc.getConstList(nofDimOut , 0);
            List<Integer> aguLengthSnk = new ArrayList<>(InmantLength);
            List<Integer> aguIncSnk = Calc.getConstList(nofDimOut , 1);
            List<Integer> MemInc = Calc.getConstList(nofDimOut , 1);

            for (int i = 1 ; i < permuteIndexs.size() ; i++){
                MemInc.set(i,MemInc.get(i-1) * aguLengthSnk.get(permuteIndexs.get(i-1)) );
            }
            for (int i = 0 ; i < permuteIndexs.size() ; i++){
                aguIncSnk.set(i,MemInc.get(permuteIndexs.indexOf(i)) );
            }
            // The source also receives the input mantissa meminc as memory increments, alongside
            // the shape-distance increments in aguIncSrc.
            List<Integer> agumemincSrc = new ArrayList<>(((EtensorDescriptor) cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0))).getMant().meminc);
            CpDirect2CpEng = new CopyEngTdb(tempTag,
                    padExpFlag,
                    aguOffsetSrc, aguIncSrc, agumemincSrc, aguLengthSrc,
                    aguOffsetSnk, aguIncSnk, aguLengthSnk,
                    outputShape,
                    (EtensorDescriptor)cpPremutIntTdb.getPortData(cpPremutIntTdb.getInPortName(0)),
                    (EtensorDescriptor)cpPremutIntTdb.getPortData(cpPremutIntTdb.getOutPortName()),
                    cpPremutIntTdb.getParamData("isExpVector").getBoolean()
            );
            
            List<Integer> pEngList = new ArrayList<>();
            // Both length lists are copies of InmantLength, which the bypass path leaves
            // unchanged, so every dim index is listed as parallel on both sides.
            if (aguLengthSnk.equals(aguLengthSrc)){
                for (int i = 0 ; i < aguLengthSnk.size() ; i ++){
                    pEngList.add(i);
                }
            }

            CpDirect2CpEng.setParallelEngSrcDims(pEngList);
            CpDirect2CpEng.setParallelEngSnkDims(pEngList);
        }else{
            CpDirect2CpEng =  replaceCpPermuteIntPermSimdXtoY(cpPremutIntTdb);
        }

        // pass the permute description on when the exponent is a vector
        if (cpPremutIntTdb.getParamData("isExpVector").getBoolean()) {
            // getPermuteIndexs is read again here, so the node's own list goes on, not the copy
            // renumbered above.
            CpDirect2CpEng.setParamData("permuteList", cpPremutIntTdb.getPermuteIndexs());
            CpDirect2CpEng.setParamData("simdInIdx", Integer.valueOf(cpPremutIntTdb.getInSimdIdx()));
            CpDirect2CpEng.setParamData("simdOutIdx", Integer.valueOf(cpPremutIntTdb.getOutSimdIdx()));
            CpDirect2CpEng.setParamData("simdInLogicSize", cpPremutIntTdb.getParamData("simdInLogicSize"));
        }

        subGraph.addNode((Node)CpDirect2CpEng);


        //change inport and outport
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Port names are the original node's first input port and its output port.
        portMap.put(cpPremutIntTdb.getInPortName(0), new Tuple2<>(CpDirect2CpEng, CopyEngTdb.inPort));
        portMap.put(cpPremutIntTdb.getOutPortName(), new Tuple2<>(CpDirect2CpEng, CopyEngTdb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, cpPremutIntTdb, subGraph, portMap, false, false);
        inGraph.changeNodeTag(tempTag,cpPremutIntTdb.getTag());
        return inGraph;
    }

    /**
     * Keeps the mask bits one interleaver type covers: type 1 the low 16, type 2 the low 8, type 3
     * the low 4. Any other type, 0 included, keeps all 32 bits, because the last mask has every
     * bit set. Example: 0x1234 with type 3 gives 0x4.
     */
    public static int maskBasedInterType(Integer mask, Integer interleaverType){
		switch(interleaverType){
			case 1:
				return mask& 0xFFFF; //INTERLEAVER_TYPE_16BIT;
			case 2:
				return mask& 0xFF; //INTERLEAVER_TYPE_8BIT;
			case 3:
				return mask& 0xF; //INTERLEAVER_TYPE_4BIT;
		}
		return mask& 0xFFFFFFFF; //INTERLEAVER_TYPE_32BIT;
	}
}
