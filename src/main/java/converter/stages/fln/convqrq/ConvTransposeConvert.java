/*
 * Rewrites every FlnSb node of a graph into a subgraph of stride-1 convolutions, one per output
 * phase, whose results all feed one MixerSb built with factors 1, strideH, strideW, 1. For each
 * phase, replaceOne slices the kernel with step strideH and strideW from a wrapped phase offset,
 * slices bias, residual and ofmap to match, and pads the phase by its sub-kernel length minus one.
 * Phases form a chain: the first takes its inputs directly, and each later phase gets every input
 * through a ScheduleSb that waits on the previous phase's ofmap. When a stride exceeds the kernel
 * size, CopyZpSb nodes fill the remaining mixer inputs, so the mixer receives strideH times
 * strideW inputs in all. NodeReplacer then splices the subgraph over the original node through a
 * port map, and shape inference runs on the result.
 */
package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MixerSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.ScheduleSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.StartSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.math.general.Layouts;

public class ConvTransposeConvert extends ConverterStage{
    
    /**
     * When true, each phase convolution gets its residual slice wired to its res port, directly
     * for the first phase and through a ScheduleSb for later ones; when false the residual slices
     * and placeholders are still built but stay unconnected to the convolutions.
     */
    protected boolean residualFlag = false;
    
    public ConvTransposeConvert(boolean resFlag){
        super("ConvTrpConvert");
        this.residualFlag=resFlag;
    }
    
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // The replacement runs between the base class's writeInGraph and writeOutGraph calls, in
        // that order, and the replaced graph is returned.
        super.writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        super.writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Works on a copy of inGraph. All FlnSb tags are collected once before any replacement, so the
     * phase convolutions that replaceOne inserts, which are FlnSb nodes too, are never found and
     * split again.
     */
    public NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Conversion of Conv output Channels");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for(int idx=0;idx<foundTags.size();idx++){
            // outGraph is reassigned to replaceOne's result after each step, so each node is
            // looked up by tag in that current graph rather than in inGraph.
            FlnSb curNode = (FlnSb)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph,curNode);
        }
        return outGraph;
    }
    
    /**
     * With kernel kH and strideH there are min(strideH,kH) real H phases; phase h takes kernel
     * rows from floorMod(kH-1,strideH)-h, wrapped by adding strideH when negative, stepping by
     * strideH, and writes ofmap rows h, h+strideH and so on. W works the same way, with W phases
     * in the outer loop and H phases inside.
     */
    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){
        
        SbData coeff = (SbData)origNode.getPortData(ConvQrQL2P.coeffName);
        SbData bias = (SbData)origNode.getPortData(ConvQrQL2P.biasName);
        SbData ifmap = (SbData)origNode.getPortData(ConvQrQL2P.ifmapName);
        SbData deltaQInfo = (SbData)origNode.getPortData("deltaQInfo");
        SbData ofmap = (SbData)origNode.getPortData(ConvQrQL2P.ofmapName);
        SbData lut = (SbData)origNode.getPortData("lut");
        SbData res = (SbData)origNode.getPortData(ConvQrQL2P.resName);
        
        // The node tagged with the ifmap port name must be a StartSb; its unsigned mantissa flag
        // lets the advisor decide whether each phase's bias is taken at its kernel offsets (see
        // biasOffset).
        boolean ifmapUnsigned = ((StartSb)inGraph.getNodeByTag(ConvQrQL2P.ifmapName)).getDescriptor().getMant().getUnsigned();
        boolean unsignedBiasCompensation = Provider.converterProvider.getConvQReluQAdvisor().addUnsignedIfmapBiasCompensation(ifmapUnsigned);
        int strideH = origNode.getParamData("strideH").getInt();
        int strideW = origNode.getParamData("strideW").getInt();
        int outExpValue = origNode.getParamData("outExpValue").getInt();
        int ifmapH = ifmap.getDimSizes(1);
        int ifmapW = ifmap.getDimSizes(2);
        int ochGrps = ofmap.getDimSizes(3);
        int ofmapSimd = ofmap.getDimSizes(0);
        int coeffSimd = coeff.getDimSizes(0);
        int residualSimd = res.getDimSizes(0);
        int residualOch = res.getDimSizes(3);
       
        int kH = coeff.getDimSizes(1);
        int kW = coeff.getDimSizes(2);
        // Kernel tap offset of the first phase, e.g. kH=5, strideH=2 gives floorMod(4,2)=0, while
        // kH=4, strideH=2 gives 1.
        int phase0H = Calc.trustedFloorMod(kH-1, strideH);
        int phase0W = Calc.trustedFloorMod(kW-1, strideW);
        Shape coeffShape = coeff.getMant();
        Shape biasShape = bias.getMant();
        NodeGraph sg = new NodeGraph();
        // Maps the original node's port names to subgraph nodes and ports for NodeReplacer; lut
        // and res are entered here, the other ports after the loops.
        Map<String,Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        // Outer-facing placeholders: each takes one original input and fans it out to the
        // per-phase slices or placeholders.
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh",coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh",bias);
        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh",deltaQInfo);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh",ifmap);
        PlaceHolderSb lutPh = new PlaceHolderSb("lutPh",lut);
        PlaceHolderSb resPh = new PlaceHolderSb("resPh",res);
        
        portMap.put(QReluQSb.lutPort, new Tuple2(lutPh,PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.resName, new Tuple2(resPh,PlaceHolderSb.inPort));
        
        
        // Collects every phase output; its input ports are filled in order through mixerInIdx, and
        // its output becomes the replaced node's ofmap.
        MixerSb mixer = new MixerSb("mixer", Arrays.asList(1,strideH,strideW,1));
        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(deltaQInfoPh);
        sg.addNode(mixer);
        sg.addNode(lutPh);
        sg.addNode(resPh);
        
        // Dummy phases appear only when a stride exceeds the kernel, and real plus dummy counts
        // always add up to the stride, e.g. strideH=3, kH=2 gives two real and one dummy H phase,
        // while strideH=2, kH=5 gives two real and none.
        int nofDummyConvH = Math.max(strideH-kH,0);
        int nofDummyConvW = Math.max(strideW-kW,0);
        
        int nofRealConvH = Math.min(strideH, kH);
        int nofRealConvW = Math.min(strideW, kW);
        
        int mixerInIdx=0;
        
        int coeffIncH = strideH;
        int coeffIncW = strideW;
        int coeffOffsetW = phase0W;
        // Holds the phase built in the previous iteration across both loops, so the scheduling
        // chain runs through all real phases; phase (0,0) comes first and never reads it.
        FlnSb prevPhase = new FlnSb("");
        
        // real phase convolutions
        for(int wPhase=0;wPhase<nofRealConvW;wPhase++){
            // Reset for every W phase, so each column of H phases starts again from phase0H.
            int coeffOffsetH = phase0H;
            for(int hPhase=0;hPhase<nofRealConvH;hPhase++){
             
                int coeffLengthH = getKernelPhase(kH,strideH,hPhase);
                int coeffLengthW = getKernelPhase(kW,strideW,wPhase);
                int padH = coeffLengthH-1;
                int padW = coeffLengthW-1;
                int pHTop = padH;
                int pHLow = padH;
                int pWLeft = padW;
                int pWRight = padW;
                ConvParams newConvParams = new ConvParams(1,1,pHTop,pHLow,pWLeft,pWRight,false);

                int coeffOffsetUsedH = coeffOffsetH;
                int coeffOffsetUsedW = coeffOffsetW;
                // With at most stride phases, an offset falls no lower than phase0 minus stride
                // plus one, so one addition of the stride brings it into range. E.g. kH=5,
                // strideH=2: phase 0 uses offset 0 and length 3 (taps 0,2,4); phase 1 wraps -1 to
                // 1 with length 2 (taps 1,3).
                if(coeffOffsetUsedH<0) coeffOffsetUsedH+=strideH;
                if(coeffOffsetUsedW<0) coeffOffsetUsedW+=strideW;
                Shape coeffOffset = Shape.setByIndexList(Layouts.cHWCM.asList(), Arrays.asList(0,coeffOffsetUsedH,coeffOffsetUsedW,0,0));
                // Residual and ofmap share offset and step, so phase (h,w) covers rows h,
                // h+strideH, and so on, and columns w, w+strideW, and so on; the kernel offset
                // plays no part here.
                Shape residualOffset = Shape.setByIndexList(Layouts.mHWM.asList(),Arrays.asList(0,hPhase,wPhase,0));
                Shape ofmapOffset = Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(0,hPhase,wPhase,0));
                Shape coeffInc = Shape.setByIndexList(Layouts.cHWCM.asList(), Arrays.asList(1,coeffIncH,coeffIncW,1,1));
                Shape residualInc = Shape.setByIndexList(Layouts.mHWM.asList(),Arrays.asList(1,coeffIncH,coeffIncW,1));
                Shape ofmapInc = Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(1,coeffIncH,coeffIncW,1));
                Shape coeffLength = Shape.setByIndexList(Layouts.cHWCM.asList(), Arrays.asList(coeffSimd,coeffLengthH,coeffLengthW,coeffShape.getDimSizes(3),coeffShape.getDimSizes(4)));
                
                // The phase's output height and width come from ConvParams for the same stride-1,
                // padded setup and size both the residual and ofmap slices.
                Tuple2<Integer,Integer> phaseHW = ConvParams.getOfmapHW(new ConvParams(1,1,coeffLengthH-1,coeffLengthH-1,coeffLengthW-1,coeffLengthW-1), coeffLengthH, coeffLengthW, ifmapH, ifmapW);
                Shape residualLength = Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(residualSimd,phaseHW.first,phaseHW.second,residualOch));
                Shape ofmapLength = Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(ofmapSimd,phaseHW.first,phaseHW.second,ochGrps));
                // With unsigned bias compensation the bias slice is taken at this phase's wrapped
                // kernel offsets; otherwise every phase takes position zero. Either way it is one
                // position high and wide and keeps the first and last bias dimensions.
                Shape biasOffset = unsignedBiasCompensation ? Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(0,coeffOffsetUsedH,coeffOffsetUsedW,0))  : Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(0,0,0,0));
                Shape biasInc = Shape.setByIndexList(Layouts.mHWM.asList(), Arrays.asList(1,1,1,1));
                List<Integer> biasDimSizes = Arrays.asList(biasShape.getDimSizes(0),1,1, biasShape.getDimSizes(biasShape.getNumOfDim()-1));
                Shape biasLength = new Shape(biasDimSizes);
                // Tags join the H and W phase digits with the wrapped kernel offsets, e.g. hPhase
                // 1, wPhase 0 with offsets 1 and 0 gives CoeffTrpPhase10_10.
                String phaseIdx = Integer.toString(hPhase)+Integer.toString(wPhase);
                String kernelPhaseIdx = Integer.toString(coeffOffsetUsedH)+Integer.toString(coeffOffsetUsedW);
                String biasSliceTag = "BiasTrpPhase"+phaseIdx+"_"+kernelPhaseIdx;
                String coeffSliceTag = "CoeffTrpPhase"+phaseIdx+"_"+kernelPhaseIdx;
                String residualSliceTag = "ResidualTrpPhase" + phaseIdx+ "_"+kernelPhaseIdx;
                String ofmapSliceTag = "OfmapTrpPhase" + phaseIdx + "_" + kernelPhaseIdx;
                String convQrQTag = "IfmapTrpPhase" + phaseIdx + "_" + kernelPhaseIdx;
                SliceSb biasSlice = new SliceSb(biasSliceTag,biasOffset,biasInc,biasLength,bias);
                SliceSb coeffSlice = new SliceSb(coeffSliceTag,coeffOffset,coeffInc,coeffLength,coeff);
                SliceSb ofmapSlice = new SliceSb(ofmapSliceTag,ofmapOffset,ofmapInc,ofmapLength,ofmap);
                SliceSb residualSlice = null;
                
                // Every phase reads the whole ifmap; only the kernel, bias, residual and ofmap are
                // sliced per phase.
                PlaceHolderSb ifmapPhasePh = new PlaceHolderSb("ifmapPh",ifmap,true);
                PlaceHolderSb coeffPhasePh = new PlaceHolderSb("coeffPhasePh",(SbData)coeffSlice.getPortData(SliceSb.outPort),true);
                PlaceHolderSb deltaQInfoPhasePh = new PlaceHolderSb("deltaQInfoPhasePh",deltaQInfo,true);
                PlaceHolderSb residualPhasePh = null;
                PlaceHolderSb biasPhasePh = new PlaceHolderSb("biasPhasePh",(SbData)biasSlice.getPortData(SliceSb.outPort),true);
                
                // Built from the original node, then given this phase's tag, conv parameters and
                // sliced ports.
                FlnSb curConvQrQ = new FlnSb(origNode);
                curConvQrQ.setTag(convQrQTag);
                curConvQrQ.setParamData(newConvParams.toParam());
                curConvQrQ.setInPort(ConvQrQL2P.coeffName, (SbData)coeffSlice.getPortData(SliceSb.outPort));
                curConvQrQ.setInPort(ConvQrQL2P.biasName, (SbData)biasSlice.getPortData(SliceSb.outPort));
                curConvQrQ.setOutPort(ConvQrQL2P.ofmapName, (SbData)ofmapSlice.getPortData(SliceSb.outPort));
                curConvQrQ.setInPort("lut",lut);
                
                sg.addNode(curConvQrQ);
                
                // The residual slice and its placeholder are built for every phase whatever
                // residualFlag is; only the edge into the convolution depends on the flag.
                residualSlice = new SliceSb(residualSliceTag,residualOffset,residualInc,residualLength,res);
                sg.addNode(residualSlice);
                sg.addEdge(resPh, residualSlice, new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));
                residualPhasePh = new PlaceHolderSb("residualPhasePh",(SbData)residualSlice.getPortData(SliceSb.outPort),true);
                sg.addNode(residualPhasePh);
                curConvQrQ.setInPort(ConvQrQL2P.resName, (SbData)residualSlice.getPortData(SliceSb.outPort));
                sg.addEdge(residualSlice, residualPhasePh,new EdgeInfo(SliceSb.outPort,PlaceHolderSb.inPort));
                curConvQrQ.calcOutputShape();
                
                sg.addNode(coeffSlice);
                sg.addNode(ifmapPhasePh);
                sg.addNode(coeffPhasePh);
                sg.addNode(deltaQInfoPhasePh);
                sg.addNode(biasSlice);
                sg.addNode(biasPhasePh);

                sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));
                sg.addEdge(biasPh, biasSlice, new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));
                sg.addEdge(ifmapPh, ifmapPhasePh, new EdgeInfo(PlaceHolderSb.outPort,PlaceHolderSb.inPort));
                sg.addEdge(coeffSlice, coeffPhasePh, new EdgeInfo(SliceSb.outPort,PlaceHolderSb.inPort));
                sg.addEdge(deltaQInfoPh, deltaQInfoPhasePh, new EdgeInfo(PlaceHolderSb.outPort,PlaceHolderSb.inPort));
                sg.addEdge(biasSlice, biasPhasePh, new EdgeInfo(SliceSb.outPort,PlaceHolderSb.inPort));
                
                // The first phase has nothing to wait for, so its inputs connect straight to the
                // convolution.
                if(hPhase==0 && wPhase==0){
                    sg.addEdge(lutPh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort,"lut"));
                    sg.addEdge(ifmapPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort,ConvQrQL2P.ifmapName));
                    sg.addEdge(deltaQInfoPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort,"deltaQInfo"));
                    sg.addEdge(coeffPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort,ConvQrQL2P.coeffName));
                    sg.addEdge(biasPhasePh, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort,ConvQrQL2P.biasName));
                    if(this.residualFlag) sg.addEdge(residualPhasePh, curConvQrQ , new EdgeInfo(PlaceHolderSb.outPort,ConvQrQL2P.resName));
                } 
                else{
                    // every input of a later phase waits for the previous phase's ofmap
                    ScheduleSb scheduleIfmapSb = new ScheduleSb("scheduleIfmap_" + hPhase + "_" + wPhase, (SbData)ifmapPhasePh.getPortData(PlaceHolderSb.outPort), (SbData)prevPhase.getPortData(ConvQrQL2P.ofmapName) );
                    sg.addEdge(ifmapPhasePh, scheduleIfmapSb, new EdgeInfo(PlaceHolderSb.outPort,ScheduleSb.inPort));
                    // prevPhase is the phase built just before this one, so these waits link all
                    // phases into a single chain in loop order: wPhase outer, hPhase inner.
                    sg.addEdge(prevPhase, scheduleIfmapSb, new EdgeInfo(ConvQrQL2P.ofmapName,ScheduleSb.waitPort));
                    sg.addEdge(scheduleIfmapSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort,ConvQrQL2P.ifmapName));
                    
                    ScheduleSb scheduleCoeffSb = new ScheduleSb("scheduleCoeff_" + hPhase + "_" + wPhase, (SbData)coeffSlice.getPortData(SliceSb.outPort), (SbData)prevPhase.getPortData(ConvQrQL2P.ofmapName) );
                    sg.addEdge(coeffPhasePh, scheduleCoeffSb, new EdgeInfo(PlaceHolderSb.outPort,ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleCoeffSb, new EdgeInfo(ConvQrQL2P.ofmapName,ScheduleSb.waitPort));
                    sg.addEdge(scheduleCoeffSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort,ConvQrQL2P.coeffName));
                    
                    ScheduleSb scheduleDeltaQInfoSb = new ScheduleSb("scheduleCoeffExp_" + hPhase + "_" + wPhase, (SbData)deltaQInfoPh.getPortData(PlaceHolderSb.outPort), (SbData)prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(deltaQInfoPhasePh, scheduleDeltaQInfoSb, new EdgeInfo(PlaceHolderSb.outPort,ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleDeltaQInfoSb, new EdgeInfo(ConvQrQL2P.ofmapName,ScheduleSb.waitPort));
                    sg.addEdge(scheduleDeltaQInfoSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort,"deltaQInfo"));
                    
                    ScheduleSb scheduleBiasSb = new ScheduleSb("scheduleBias_" + hPhase + "_" + wPhase, (SbData)biasSlice.getPortData(SliceSb.outPort), (SbData)prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(biasPhasePh, scheduleBiasSb, new EdgeInfo(PlaceHolderSb.outPort,ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleBiasSb, new EdgeInfo(ConvQrQL2P.ofmapName,ScheduleSb.waitPort));
                    sg.addEdge(scheduleBiasSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort,ConvQrQL2P.biasName));
                    
                    // The lut has no per-phase placeholder, so its ScheduleSb is fed from the
                    // outer lutPh.
                    ScheduleSb scheduleLutSb = new ScheduleSb("scheduleLut_" + hPhase + "_" + wPhase, (SbData)lutPh.getPortData(PlaceHolderSb.outPort), (SbData)prevPhase.getPortData(ConvQrQL2P.ofmapName));
                    sg.addEdge(lutPh, scheduleLutSb, new EdgeInfo(PlaceHolderSb.outPort,ScheduleSb.inPort));
                    sg.addEdge(prevPhase, scheduleLutSb, new EdgeInfo(ConvQrQL2P.ofmapName,ScheduleSb.waitPort));
                    sg.addEdge(scheduleLutSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort, "lut"));
                    
                    if(this.residualFlag){
                        ScheduleSb scheduleResidualSb = new ScheduleSb("scheduleResidualSb" + hPhase + "_" + wPhase, (SbData)residualPhasePh.getPortData(PlaceHolderSb.outPort), (SbData)prevPhase.getPortData(ConvQrQL2P.ofmapName));
                        sg.addEdge(residualPhasePh, scheduleResidualSb, new EdgeInfo(PlaceHolderSb.outPort,ScheduleSb.inPort));
                        sg.addEdge(prevPhase, scheduleResidualSb, new EdgeInfo(ConvQrQL2P.ofmapName,ScheduleSb.waitPort));
                        sg.addEdge(scheduleResidualSb, curConvQrQ, new EdgeInfo(ScheduleSb.outPort,ConvQrQL2P.resName)); 
                    }
                }
                // Phase outputs take mixer inputs in creation order; the dummy W loop relies on
                // the first column of phases holding inputs 0 to strideH-1.
                sg.addEdge(curConvQrQ, mixer, new EdgeInfo(ConvQrQL2P.ofmapName,mixer.getInPortNames().get(mixerInIdx)));
                Tuple2<Integer,Integer> ofmapHW = newConvParams.getOfmapHW(coeffLengthH, coeffLengthW, ifmapH, ifmapW);
                // Records this phase's output height, width and ochGrps on the mixer input, which
                // the dummy loops read back from dims 1 and 2.
                SbData mixerInSbData = new SbData(Shape.of(32,ofmapHW.first,ofmapHW.second,ochGrps),Shape.of(32,1,1,1));
                mixer.setInPort(mixer.getInPortName(mixerInIdx), mixerInSbData);
                mixerInIdx++;
                // Steps one tap down for the next H phase; any wrap into range is applied to the
                // used copy, not to this counter.
                coeffOffsetH--;
                prevPhase = curConvQrQ;
            }
            // dummy phases for the H axes
            for(int dummyHIdx = 0;dummyHIdx<nofDummyConvH;dummyHIdx++){
                // Counts on from kH and is used only in the tag.
                int phaseHIdx = dummyHIdx + kH;
                String tag = "copyDummy" + phaseHIdx + wPhase;
                int wSize = ((SbData)mixer.getPortData(mixer.getInPortName(mixerInIdx-1))).getDimSizes(2);
                List<Integer> beforePad = Arrays.asList(0,ifmapH-1,wSize,ochGrps);
                List<Integer> afterPad = Arrays.asList(0,0,0,0);
                List<Boolean> padExp = Arrays.asList(false,false,false,false);
                List<Integer> sliceOffset = Arrays.asList(0,0,0,0);
                List<Integer> sliceInc = Arrays.asList(1,1,1,1);
                List<Integer> sliceLength = Arrays.asList(32,ifmapH-1,wSize,ochGrps);
                CopyZpSb copy = new CopyZpSb(tag,beforePad, afterPad, padExp, sliceOffset, sliceInc, sliceLength,-outExpValue,ifmap);
                copy.setMemConstraintsIdx(1);
                String mixerInPortName = mixer.getInPortName(mixerInIdx);
                sg.addNode(copy);
                sg.addEdge(copy, mixer, new EdgeInfo(CopyZpSb.outPort, mixerInPortName));
                mixer.setInPort(mixer.getInPortName(mixerInIdx), (SbData)copy.getPortData(CopyZpSb.outPort));
                mixerInIdx++;
            }
            coeffOffsetW--;
        }
        // dummy phases for the W axes
        for(int dummyWIdx = 0;dummyWIdx<nofDummyConvW;dummyWIdx++){
            int phaseWIdx = dummyWIdx + kW;
            for(int hIdx=0;hIdx<strideH;hIdx++){
                String tag = "copyDummy" + hIdx + phaseWIdx;
                // Mixer input hIdx belongs to the first column (wPhase 0), so each copy takes the
                // height of its own row phase.
                int hSize = ((SbData)mixer.getPortData(mixer.getInPortName(hIdx))).getDimSizes(1);
                List<Integer> beforePad = Arrays.asList(0,hSize,ifmapW-1,ochGrps);
                List<Integer> afterPad = Arrays.asList(0,0,0,0);
                List<Boolean> padExp = Arrays.asList(false,false,false,false);
                List<Integer> sliceOffset = Arrays.asList(0,0,0,0);
                List<Integer> sliceInc = Arrays.asList(1,1,1,1);
                List<Integer> sliceLength = Arrays.asList(32,hSize,ifmapW-1,ochGrps);
                CopyZpSb copy = new CopyZpSb(tag,beforePad, afterPad, padExp, sliceOffset, sliceInc, sliceLength,-outExpValue,ifmap);
                copy.setMemConstraintsIdx(1);
                String mixerInPortName = mixer.getInPortName(mixerInIdx);
                sg.addNode(copy);
                sg.addEdge(copy, mixer, new EdgeInfo(CopyZpSb.outPort, mixerInPortName));
                mixer.setInPort(mixer.getInPortName(mixerInIdx), (SbData)copy.getPortData(CopyZpSb.outPort));
                mixerInIdx++;
            }
        }

        // The remaining outer ports; ofmap maps to the mixer output, so consumers of the original
        // node read the combined result.
        portMap.put(ConvQrQL2P.coeffName,new Tuple2(coeffPh,PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.biasName,new Tuple2(biasPh,PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.ifmapName,new Tuple2(ifmapPh,PlaceHolderSb.inPort));
        portMap.put("deltaQInfo",new Tuple2(deltaQInfoPh,PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.ofmapName, new Tuple2(mixer,MixerSb.outPort));
        
        
        
        NodeReplacer nodeRep = new NodeReplacer();
        // NodeReplacer puts sg in place of origNode and reconnects outer edges through portMap;
        // shape inference then recomputes shapes over the new graph.
        NodeGraph newGraph = nodeRep.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
    
    /**
     * Number of kernel taps in phase phaseIdx when taps are taken every stride positions: the
     * first kernel mod stride phases get ceil(kernel/stride), the rest floor. E.g. kernel 5,
     * stride 2 gives 3 then 2, and kernel 4, stride 2 gives 2 and 2. A kernel shorter than the
     * stride gives 1 per phase, matching the min(stride,kernel) real phases the caller builds.
     */
    private static int getKernelPhase(int kernel, int stride, int phaseIdx){
        if(kernel<stride){
            return 1;
        }
        if(phaseIdx<Math.floorMod(kernel, stride)){
            return (int)Math.ceil((double)kernel/stride);
        }
        else return kernel/stride;
    }
}
