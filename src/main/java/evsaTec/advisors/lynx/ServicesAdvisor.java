/*
 * Builds lookup-table constants for the lynx target in two forms: a ConstInfo through
 * Services.createDynamicSizeLut, and a DConstInfo that pairs a tensor descriptor with mantissa and
 * exponent data. getNewLut reformats tables into four 80-entry segments, 320 values in all, which
 * equals 20 vectors of 16 lanes. getLutNumOfVec reports that 20 and the descriptor's SIMD axis
 * uses it, so the three sizes must change together.
 */
package evsaTec.advisors.lynx;

import evsaTec.advisors.common.ServicesAdvisorInterface;

import converter.stages.boxes.api.DConstInfo;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

import services.lut.ReluLUT;
import services.lut.nlLut;

public class ServicesAdvisor implements ServicesAdvisorInterface {

    @Override
    public ConstInfo createLut(nlLut lut, int lutByteAddr) throws RuntimeException {
        int[] newLut;
        // The match is by simple class name, so only a LUT whose runtime class is named ReluLUT
        // keeps its layout; subclasses of it are reformatted.
        if (lut.getClass().getSimpleName().equals(ReluLUT.class.getSimpleName()))
            newLut = lut.getLUT();
        else
            newLut = getNewLut(lut.getLUT());
        return Services.createDynamicSizeLut(newLut,lutByteAddr , lut.getExpOut(), lut.getEtensorType());
    }

    @Override
    public DConstInfo createLutNewDesc(nlLut lut, int lutByteAddr) {
        int lutBits = 16;
        boolean lutUnsigned = false;
        int lutSimd = 256 / lutBits;
        // Unlike createLut, this method reformats every LUT, ReLU tables included.
        int[] newLut = getNewLut(lut.getLUT());
        Tensor lutMantTensor = new Tensor(Shape.of(16, 1, 1, 20), newLut, lutBits);
        int[] lutExpData = new int[lutMantTensor.getDimSize(0)];
        Arrays.fill(lutExpData, lut.getExpOut());
        Tensor lutExpTensor = new Tensor(Shape.of(lutMantTensor.getDimSize(0),1,1,1), lutExpData, lutBits);
        Etensor lutEtensor = new Etensor(lutMantTensor, lutExpTensor);

        // A 256-bit vector is 32 bytes, so byte address 640 becomes vector 20; any address not
        // divisible by 32 is truncated.
        int lutVecAddr = lutByteAddr / 32;
        List<Integer> lutVecShape = Arrays.asList(1, 1, 20);
        List<Integer> lutMemInc = Calc.getConstList(3, 1);
        DMemInfo dMemInfo = new DMemInfo(true, MemBankNames.L2, lutMemInc, lutVecAddr);

        // The range is symmetric at plus or minus 2^expOut; for example, expOut -7 gives plus or
        // minus 1/128.
        double lutMl = Math.pow(2, lut.getExpOut());
        DQinfo dQinfo = new DQinfo(
                Arrays.asList(new DMinMax(-lutMl, lutMl)),
                Arrays.asList(),
                lutBits,
                lutUnsigned
        );

        // Axis 2 is the 20 in the vector shape, and it carries 16 lanes per vector across 20
        // vectors.
        DSimdAxis dSimdAxis = new DSimdAxis(2, lutSimd, lutSimd, getLutNumOfVec());
        List<Integer> pad = Calc.getConstList(lutVecShape.size(), 0);
        DLogicInfo dLogicInfo = new DLogicInfo(
                Arrays.asList(dSimdAxis),
                pad,
                pad
        );
        DTensorDesc lutDesc = new DTensorDesc(lutVecShape, dQinfo, dMemInfo, dLogicInfo);

        return new DConstInfo(lutDesc, lutEtensor);
    }

    // Lays the LUT out as four 80-entry segments: 65 values, zero padding and a per-segment offset value.
    public static int[] getNewLut(int[] oldLut){
        int[] newLut=new int[320];
        int newLutIdx=0;
        int[] completeWithZeros= new int[15];
        for(int i=0;i<4;i++){
            // Segments 0 to 2 copy 65 source values, which overlaps the first value of the next
            // segment. The last segment copies 64 and repeats its final value instead, so oldLut
            // must hold at least 256 entries.
            if(i!=3)
                System.arraycopy(oldLut, i*64, newLut, newLutIdx, 64+1);
            else
                System.arraycopy(oldLut, i*64, newLut, newLutIdx, 64);
            newLutIdx += 64;
            if(i==3)
                newLut[newLutIdx]=newLut[newLutIdx-1];
            newLutIdx++;
            // The zeros must be written before the offset; in the other order this copy would
            // erase it.
            System.arraycopy(completeWithZeros, 0, newLut, newLutIdx, 15);
            // The offset sits 11 entries before the segment's end. For example, i=1 puts -64 at
            // index 149, and across the four segments the values are -128, -64, 0 and 64.
            int offsetIndex=(i+1)*80-11;
            int offsetVal=-128+i*64;
            newLut[offsetIndex]=offsetVal;
            newLutIdx+=15;
        }
        return newLut;
    }

    @Override
    public int getLutNumOfVec(){
        return 20;
    }
}
