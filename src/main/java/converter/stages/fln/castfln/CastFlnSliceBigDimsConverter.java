/*
 * Adds slices and concats around CastSb blocks whose dimensions are too large. Slice parameters
 * use the default maximum dim size for the block's padding, and the increment limit is halved when
 * the input and output dim-0 sizes differ. Each sliced block along the SIMD dimension gets a new
 * simdOutPhySize derived from its slice size and the input and output bit widths. Concats take the
 * expression setting from the first cast block's vectorExp.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CastSb;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class CastFlnSliceBigDimsConverter extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph  exec(NodeGraph inGraph)
    {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CastSb.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode)
    {
        return new GenericSliceAndConcatParams(curNode, GenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()), getMaxIncSize(curNode));
    }

    /**
     * Compares dim 0 of the input and output mantissa shapes, and returns half of MAX_INC_SIZE
     * when they differ.
     */
    protected int getMaxIncSize(SizeConstrainSliceInterface origNode)
    {
        CastSb castSb = (CastSb) origNode;
        if (castSb.getInPortData(0).getMant().getDimSizes(0) != castSb.getOutPortData().getMant().getDimSizes(0))
            return GenericSliceAndConcatParams.MAX_INC_SIZE/2;
        return GenericSliceAndConcatParams.MAX_INC_SIZE;
    }


    @Override
    protected ShapeBox getShapeBoxAfterSlices( Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) 
    {
        CastSb cast = new CastSb((CastSb)origNode);
        if ( dim == cast.getSimdIndex())
        {
            // A dim-0 size of 32 is read as 8 bits, and any other size as 16 bits. The same rule
            // applies to both the input and the output.
            int inNumOfBits = cast.getInPortData(0).getMant().getDimSizes(0) == 32 ? 8: 16;
            int outNumOfBits = cast.getOutPortData().getMant().getDimSizes(0) == 32 ? 8: 16;
            int origOutputSimdSize = ((CastSb)origNode).getOutputSimdSize();
            // The slice size is read from the output port of the slice feeding the cast's input
            // port, at the sliced dimension.
            int newSliceSize  = ((SbData)sliceSbList.get(cast.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(dim);
            // Every block except the last scales the slice size by the bit-width ratio. For
            // example, a slice of 64 gives 64 for equal widths, 128 for 8 to 16 bits, and 32 for
            // 16 to 8 bits.
            if (shapeBoxNum < totalNumOfShapboxs)
            {
                int newOutputSimdDimSize = 0;
                if (inNumOfBits == outNumOfBits)
                    newOutputSimdDimSize = newSliceSize;
                else if ((inNumOfBits == 8)&&(outNumOfBits == 16))
                    newOutputSimdDimSize= newSliceSize*2;
                else //(inNumOfBits == 16)&&(outNumOfBits == 8)
                    newOutputSimdDimSize= newSliceSize/2;
                cast.setParamData("simdOutPhySize", newOutputSimdDimSize);
            }
            else
            {
                // The last block corrects by res = 2*ceil(orig/32) - ceil(orig/16). For example,
                // an orig of 40 gives 4 - 3 = 1, so a slice of 20 becomes 39 for 8 to 16 bits and
                // 11 for 16 to 8 bits. This branch runs whenever shapeBoxNum is not below
                // totalNumOfShapboxs.
                int res = (int)(2*Math.ceil(origOutputSimdSize/32.0) - Math.ceil(origOutputSimdSize/16.0));
                int newOutputSimdDimSize = 0;
                if (inNumOfBits == outNumOfBits)
                    newOutputSimdDimSize = newSliceSize;
                else if ((inNumOfBits == 8)&&(outNumOfBits == 16))
                    newOutputSimdDimSize= newSliceSize*2 - res;
                else //(inNumOfBits == 16)&&(outNumOfBits == 8)
                    newOutputSimdDimSize= newSliceSize/2 + res;
                cast.setParamData("simdOutPhySize", newOutputSimdDimSize);
            }
        }

        return cast;
    }


    @Override
    protected ConcatSb addConcats(NodeGraph sg, List<ShapeBox> listToConcat, SlicesAndConcatsParamsBase.ConcatParams concatParam)
    {
        // sliceAndConcatExp is taken from the first block in listToConcat before the inherited
        // concat building runs, so the list must not be empty.
        sliceAndConcatExp = ((CastSb)listToConcat.get(0)).getVectorExp();
        return super.addConcats(sg, listToConcat, concatParam);
    }

}
