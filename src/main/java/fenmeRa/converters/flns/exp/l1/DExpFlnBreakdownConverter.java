/*
 * Replaces every ExpBox with a subgraph that computes exp as the product of two lookup-table
 * results. Placeholders stand for the data input and the MSB and LSB LUT inputs. Each LUT is
 * copied into the L1_SDSPA bank by a CopyZpBox, both NonLinActFuncBoxes read the same input
 * against their own LUT copy, and a BinaryOpBox Mul combines them into the original output.
 * NodeReplacer splices the subgraph in through a port map, and descriptor inference reruns after
 * each replacement.
 */
package fenmeRa.converters.flns.exp.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.ExpBox;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/** 
 * 
 *  this converter manages the conversion of EXP operation into basic simd lut operations.
 *  
 *  there is single input for this converter and 2 lut images (MSB and LSB).
 *  the luts are copied into L1 and used by 2 simd lut boxes to get the msb and lsb results.
 *  the multiplication of the MSB and LSB lut results is the result of the EXP function.
 */

public class DExpFlnBreakdownConverter extends ConverterStage {

    public DExpFlnBreakdownConverter() {
        super("ExpFlnBreakdownConverter");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Collects the ExpBox tags once, then replaces the boxes one at a time, with each call
     * receiving the graph returned by the previous one. Each node is fetched by tag from that
     * latest graph rather than from the input graph.
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Exp: breakdown conversion");

        // finds all the Exp boxes
        NodeGraph outGraph = inGraph;
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ExpBox.class.getSimpleName());

        for (String foundTag : foundTags) {
            ExpBox curNode = (ExpBox) outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, ExpBox originNode) {
        NodeGraph sg = new NodeGraph();
        // Maps each port name of the original ExpBox to the subgraph node and port that takes its
        // place, so NodeReplacer can reconnect the outside edges. The input, both LUT ports and
        // the output each get an entry.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // PH input
        PlaceHolderBox inputPh = new PlaceHolderBox("inputPh", originNode.getInPort(0));
        sg.addNode(inputPh);

        portMap.put(originNode.getInPortName(), new Tuple2<>(inputPh, inputPh.getInPortName()));

        // PH msb-lut
        PlaceHolderBox msbLutPh = new PlaceHolderBox("msbLutPH", originNode.getInPortsMap().get(originNode.getLutMsbPortName()));
        sg.addNode(msbLutPh);

        portMap.put(originNode.getLutMsbPortName(), new Tuple2<>(msbLutPh, msbLutPh.getInPortName()));

        // PH lsb-lut
        PlaceHolderBox lsbLutPh = new PlaceHolderBox("lsbLutPH", originNode.getInPortsMap().get(originNode.getLutLsbPortName()));
        sg.addNode(lsbLutPh);

        portMap.put(originNode.getLutLsbPortName(), new Tuple2<>(lsbLutPh, lsbLutPh.getInPortName()));

        CopyZpBox copyZpMsbBox = new CopyZpBox("copyMsbLut", msbLutPh.getOutPort());
        // Placing the copy output in L1_SDSPA puts the LUT in L1. The copy box's output descriptor
        // is then passed to the lookup box below as its LUT descriptor.
        copyZpMsbBox.getOutPort().setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));
        sg.addNode(copyZpMsbBox);
        sg.addEdge(msbLutPh, copyZpMsbBox, new EdgeInfo(msbLutPh.getOutPortName(), copyZpMsbBox.getInPortName()));

        CopyZpBox copyZpLsbBox = new CopyZpBox("copyLsbLut", lsbLutPh.getOutPort());
        copyZpLsbBox.getOutPort().setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));
        sg.addNode(copyZpLsbBox);
        sg.addEdge(lsbLutPh, copyZpLsbBox, new EdgeInfo(lsbLutPh.getOutPortName(), copyZpLsbBox.getInPortName()));

        DTensorDesc msbLutOutDesc = copyZpMsbBox.getOutPort();
        // The MSB lookup takes the multiplier msbLutInMl, which DExpConversion copies from the
        // FlnBox parameters onto the ExpBox.
        NonLinActFuncBox msbNonLinBox = new NonLinActFuncBox("msbNonLinBox", originNode.getInPort(0),
                                                             msbLutOutDesc, originNode.getParamData("msbLutInMl").getDouble(), 65280, "Exp2Lut", 2);
        msbNonLinBox.calcOutDesc();
        sg.addNode(msbNonLinBox);
        sg.addEdge(inputPh, msbNonLinBox, new EdgeInfo(inputPh.getOutPortName(), msbNonLinBox.getInPortName()));
        sg.addEdge(copyZpMsbBox, msbNonLinBox, new EdgeInfo(copyZpMsbBox.getOutPortName(), msbNonLinBox.getLutPortName()));

        DTensorDesc lsbLutOutDesc = copyZpLsbBox.getOutPort();
        NonLinActFuncBox lsbNonLinBox = new NonLinActFuncBox("lsbNonLinBox", originNode.getInPort(0),
                                                             lsbLutOutDesc, originNode.getParamData("lsbLutInMl").getDouble(), 255, "Exp2Lut", 2);
        lsbNonLinBox.calcOutDesc();
        sg.addNode(lsbNonLinBox);
        sg.addEdge(inputPh, lsbNonLinBox, new EdgeInfo(inputPh.getOutPortName(), lsbNonLinBox.getInPortName()));
        sg.addEdge(copyZpLsbBox, lsbNonLinBox, new EdgeInfo(copyZpLsbBox.getOutPortName(), lsbNonLinBox.getLutPortName()));

        // Each output multiplier is the integer log2 of the max in the first min-max entry of that
        // LUT copy, and the cast drops any fraction. The MSB value is also passed as the last
        // constructor argument.
        int log2MsbOutMl = (int) Calc.log2(msbLutOutDesc.getQinfo().getMinMaxList().get(0).max);
        int log2LsbOutMl = (int) Calc.log2(lsbLutOutDesc.getQinfo().getMinMaxList().get(0).max);
        BinaryOpBox mulBox = new BinaryOpBox("multiplicationOp", "Mul", 0, 0, log2LsbOutMl, log2MsbOutMl, log2LsbOutMl, log2MsbOutMl, msbNonLinBox.getOutPortData(), lsbNonLinBox.getOutPortData(), 0, 0, false, 0.0, log2MsbOutMl);
        // The product takes over the original ExpBox output descriptor, so calcOutDesc works from
        // the shape and quantization that consumers already expect.
        mulBox.setOutPort(mulBox.getOutPortName(), originNode.getOutPort());
        mulBox.calcOutDesc();
        sg.addNode(mulBox);
        // The MSB result feeds input 0 and the LSB result feeds input 1, the same order as the two
        // data descriptors given to the constructor.
        sg.addEdge(msbNonLinBox, mulBox, new EdgeInfo(msbNonLinBox.getOutPortName(), mulBox.getInPortName(0)));
        sg.addEdge(lsbNonLinBox, mulBox, new EdgeInfo(lsbNonLinBox.getOutPortName(), mulBox.getInPortName(1)));
        portMap.put(originNode.getOutPortName(), new Tuple2<>(mulBox, mulBox.getOutPortName()));

        // originNode replace
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, originNode, sg, portMap);
        // Inference recomputes descriptors across the spliced graph before the next ExpBox is
        // handled.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

        return inferedGraph;
    }
}
