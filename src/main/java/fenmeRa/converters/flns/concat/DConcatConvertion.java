/*
 * Lowers each ConcatSizeConstrainsBox into a chain of boxes. Input 0 goes through a CopyZpBox,
 * each later input is appended to the running result by an AttachBox, and a MaskSubTensorBox may
 * close the chain. portMap sends each original input port to the box port that consumes it, and
 * the original output to the chain's tail. NodeReplacer then swaps the subgraph in, and
 * descInference re-derives descriptors. getMantShift supplies each box's mantissa shift from the
 * input and output quantization info.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;
import converter.stages.sb.blocks.CopyZpSb;

import dsp.common.Calc;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.AttachBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorBox;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.ConcatL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.replacer.NodeReplacer;

public class DConcatConvertion extends ConverterStage {

    public DConcatConvertion(){
        super("DConcatConvertion", ConcatSizeConstrainsBox.class.getSimpleName());
    }

    /**
     * calcMask results equal to this value mean no mask box is added.
     */
    private static final int NoMask=-1;

    private Integer getMantShift(DTensorDesc input, DTensorDesc output){
        // Exponents are log2 of the max of the first min/max entry, cast to int. For example,
        // input max 8 and output max 2 give 3 - 1 = 2.
        int inExp = (int) Calc.log2(((DMinMax) input.getQinfo().getMinMaxList().get(0)).max);
        int outExp = (int) Calc.log2(((DMinMax) output.getQinfo().getMinMaxList().get(0)).max);

        int mantShift = inExp - outExp;
        // Going from unsigned input to signed output takes one more off the shift, so the example
        // above would give 1.
        if(input.getQinfo().isUnsigned() && !output.getQinfo().isUnsigned()){
            mantShift--;
        }
        return mantShift;
    }


    @Override
    public NodeGraph replaceOneNode(NodeGraph inGraph, DBox origNode) {
        if(origNode instanceof ConcatSizeConstrainsBox sizeConstrainsBox){
            int nofInputs = (int) sizeConstrainsBox.getParamData("nofInputs").getInt();
            int concatDimIdx = (int) sizeConstrainsBox.getParamData(ConcatSizeConstrainsBox.concatDimIdxName).getInt();
            DTensorDesc output = sizeConstrainsBox.getOutPortData();
            int simdSize= output.getSimdSize();
            int simdIdx= (int) output.getSimdFirstDim();
            
            boolean outputUnsigned = output.getQinfo().isUnsigned();
            NodeGraph sg = new NodeGraph();
            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

            int currConcatDimSize=0;
            // node and previousOutputPort always hold the tail of the chain, which the next
            // AttachBox or the mask connects to.
            Node node=null;
            String previousOutputPort="";
            int overlapSize=0;
            for(int portNum=0;portNum<nofInputs;portNum++){
                DTensorDesc currInput = sizeConstrainsBox.getInPort(portNum);
                int mantShift = getMantShift(currInput, output);
                boolean unsigned2Signed = currInput.getQinfo().isUnsigned() && !outputUnsigned;
                List<Integer> logicalShape = currInput.getLogicShape();
                if(portNum==0){
                    CopyZpBox copZpBox = new CopyZpBox("copy",currInput,mantShift,unsigned2Signed);
                    node = copZpBox;
                    previousOutputPort = CopyZpSb.outPort;
                    sg.addNode(copZpBox);
                    portMap.put(ConcatL2P.inputName + portNum, new Tuple2<>(copZpBox, copZpBox.getInPortName()));
                }else {
                    int concatDimSize = logicalShape.get(concatDimIdx);
                    // Along the SIMD dim the element count is the dim size itself; along other
                    // dims it is scaled by simdSize. A dim of 5 with simdSize 16 gives 5 or 80.
                    int nofElements = concatDimIdx == simdIdx ? concatDimSize : concatDimSize * simdSize;
                    // The attach joins the tail's current output with this input, using the
                    // overlap computed at the end of the previous iteration.
                    AttachBox attachBox = new AttachBox("attach" + portNum, (DTensorDesc) ((DBox) node).getPortData(previousOutputPort), currInput, overlapSize, nofElements, concatDimIdx, mantShift, unsigned2Signed);

                    sg.addNode(attachBox);
                    sg.addEdge(node,attachBox,new EdgeInfo(previousOutputPort,attachBox.getInPortName(0)));
                    node=attachBox;
                    previousOutputPort=attachBox.getOutPortName();

                    // The original input port maps to the attach's second input, since its first
                    // input is fed by the chain.
                    portMap.put(ConcatL2P.inputName + portNum, new Tuple2<>(attachBox, attachBox.getInPortName(1)));

                }
                currConcatDimSize+=logicalShape.get(concatDimIdx);
                // The overlap is computed after adding this input's size to the running total, and
                // it is consumed by the next input's attach. It stays 0 unless the concat runs
                // along the SIMD dim.
                overlapSize = concatDimIdx == simdIdx ? Services.getPadRequired(currConcatDimSize,simdSize) : 0 ;
            }

            // The argument is simdSize minus the last vector's element count mod simdSize:
            // simdSize 16 with 10 elements gives 6, and a full vector of 16 gives 16.
            int maskVal = DSimdAddZpConvert.calcMask(simdSize-((DSimdAxis) output.getLogicInfo().getSimdAxis().get(0)).lastVecNofElements%simdSize,simdSize);
            // A mask box is added only for concats along the SIMD dim whose mask is not NoMask;
            // otherwise the output maps straight to the chain's tail.
            if(concatDimIdx==simdIdx && maskVal!=NoMask) {
                    MaskSubTensorBox maskSubTensorBox = new MaskSubTensorBox("MaskOut", (DTensorDesc) ((DBox) node).getPortData(previousOutputPort), maskVal, 1, concatDimIdx);
                    sg.addNode(maskSubTensorBox);
                    sg.addEdge(node, maskSubTensorBox, new EdgeInfo(previousOutputPort, maskSubTensorBox.getInPortName()));
                    portMap.put(sizeConstrainsBox.getOutPortName(), new Tuple2<>(maskSubTensorBox, maskSubTensorBox.getOutPortName()));
                }
                else{
                    portMap.put(sizeConstrainsBox.getOutPortName(), new Tuple2<>(node, previousOutputPort));
                }



            NodeReplacer replaceNode = new NodeReplacer();
            NodeGraph newGraph = replaceNode.exec(inGraph, sizeConstrainsBox, sg, portMap, true);
            NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
            return inferedGraph;
        }
        // Boxes of any other type leave the graph unchanged.
        return inGraph;
    }
}
