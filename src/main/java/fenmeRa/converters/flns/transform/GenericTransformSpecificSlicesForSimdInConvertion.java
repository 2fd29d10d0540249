/*
 * When a permute's simd-in and simd-out dims differ, slices the main input along its simd-in dim
 * into a leading part and a last single element, then builds one permute node per slice.
 * getMainInputSlicesParams gives the slice layout, getConcatConfig maps the concat dims from
 * permute order back to output order, and getShapeBoxAfterSlices sets each new node's simd-in
 * logic size and mask and wires the slice outputs in as its inputs. exec applies this to every
 * CpPermutIntSb node through the base replaceAll.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSpecificSlicesAndConcatsConvertion;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

/**
 * if simdin != simdout, slices the simdin dim of the main input into
 * a main slice and a last reminder slice of size 1
 */
public class GenericTransformSpecificSlicesForSimdInConvertion extends GenericAddSpecificSlicesAndConcatsConvertion{


    public GenericTransformSpecificSlicesForSimdInConvertion(boolean expIsVectorFlag) {
        super(expIsVectorFlag);
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CpPermutIntSb.class.getSimpleName());

        writeOutGraph(outGraph);

        return outGraph;
    }


    @Override
    protected List<SliceParamsSpecific> getConcatConfig(SizeConstrainShapeBox origNode, List<SliceParamsSpecific> concatParams) {
        List<Integer> permuteIdxs = origNode.getParamData("permuteList").getIntList();
        //the list is of permute order
        //we need to translate them to the original concat idxs
        List<SliceParamsSpecific> newConcatParams =  new ArrayList<>(concatParams);
        //to add tha batch dim =+1 for both input and output
        for(SliceParamsSpecific concatIdxParam : newConcatParams){
            // Example: permute list [1,0] and sliceIdx 1 looks up 0, found at position 1, giving
            // 2; the list is copied but its elements are not, so the passed params change too.
            int newIndx = permuteIdxs.indexOf(concatIdxParam.sliceIdx - 1) + 1 ;
            concatIdxParam.sliceIdx = newIndx;
        }
        return newConcatParams;
    }

    @Override
    protected List<SliceParamsSpecific> getMainInputSlicesParams(SizeConstrainShapeBox origNode,List<Integer> mainInputShape,List<Integer> sliceableDims) {
        List<SliceParamsSpecific> sliceIdxParamsList = new ArrayList<>();
        int simdIn = origNode.getParamData("simdInIdx").getInt();
        int simdOut = origNode.getParamData(CpPermutIntSb.outSimdIdx).getInt();
        //nothing to slice when simd in equals simd out
        if(simdIn == simdOut){
            return sliceIdxParamsList;
       }

        // Example: simd-in size 5 gives a main slice at offset 0 of size 4 and a reminder at
        // offset 4 of size 1; size 1 yields only the reminder.
        int sliceIdx = simdIn + 1;
        //dont produce a main slice of size 0
        if(mainInputShape.get(simdIn + 1) != 1){
            int mainSliceSize = mainInputShape.get(simdIn + 1) - 1;
            int mainSliceInc  = 1;
            int mainSliceOffset = 0;
            SliceParamsSpecific mainsliceParams = new SliceParamsSpecific(sliceIdx,mainSliceOffset,mainSliceInc,mainSliceSize);
            sliceIdxParamsList.add(mainsliceParams);
        }

        int reminderSliceSize = 1;
        int reminderSliceInc =  1;
        int reminderSliceOffset = mainInputShape.get(simdIn + 1) - 1;
        SliceParamsSpecific remindersliceParams = new SliceParamsSpecific(sliceIdx,reminderSliceOffset,reminderSliceInc,reminderSliceSize);
        sliceIdxParamsList.add(remindersliceParams);

        return sliceIdxParamsList;
    }

    @Override
    protected SizeConstrainShapeBox getShapeBoxAfterSlices(List<SliceSb> sliceSbList, SizeConstrainShapeBox origNode, int sliceNum, int totalNumOfSlices) {
        int simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);
        CpPermutIntSb newNode = new CpPermutIntSb((CpPermutIntSb) origNode);
        //mod simdIn size
        boolean isLastVecIsfullVec = (origNode.getParamData("simdInLogicSize").getInt() % simdSize) == 0;
        int modSimdInDimOrigSize = isLastVecIsfullVec ? simdSize : (origNode.getParamData("simdInLogicSize").getInt() % simdSize);
        // modSimdInDimOrigSize is never 0 once the modulo above succeeds, so only the last slice
        // index decides the branch.
        if((sliceNum == totalNumOfSlices - 1) && (modSimdInDimOrigSize != 0)) {
            int mask = TransformTools.getMask(origNode.getParamData("simdInLogicSize").getInt(), simdSize);
            newNode.setParamData(CpPermutIntSb.interlMaskOut,mask);
            newNode.setParamData("simdInLogicSize",modSimdInDimOrigSize);
        }else{
            int newsimdInDimOrigSize = origNode.getParamData("simdInLogicSize").getInt() - modSimdInDimOrigSize;
            newNode.setParamData("simdInLogicSize",newsimdInDimOrigSize);
        }

        int inPortIdx = 0;
        for(SliceSb sliceSb : sliceSbList){
            // Input ports are filled in list order, slice i feeding port i, and the output shape
            // is recomputed only after all inputs are replaced.
            newNode.setInPort(newNode.getInPortName(inPortIdx),(SbData) sliceSb.getPortData(SliceSb.outPort));
            inPortIdx++;
        }
        newNode.calcOutputShape();
        return newNode;
    }
}
