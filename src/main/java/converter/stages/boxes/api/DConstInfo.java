/*
 * Pairs a tensor descriptor with the element data it describes, and builds such a pair for a
 * 16-bit lookup table held in the L2 bank. The two-argument constructor checks two things: the
 * data's mantissa shape must be the descriptor shape with the SIMD lane count put in front, and
 * the bit widths must agree. A mismatch trips an assertion when assertions are enabled. createLut
 * fills the mantissa from the table, gives every lane the table's single output exponent, and
 * derives the vector address and quantisation range for the descriptor.
 */
package converter.stages.boxes.api;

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

import services.lut.nlLut;

public class DConstInfo {
    
    public DTensorDesc descriptor;
    public Etensor etensor;
    
    public DConstInfo() {
        
    }
    
    public DConstInfo(DTensorDesc descriptor, Etensor etensor) {
        this.descriptor=descriptor;
        this.etensor=etensor;
        
        // The boolean result is not kept, so with assertions off a mismatched pair is still built.
        checkValidity();
    }
    
    public DTensorDesc getDescriptor() {
        return descriptor;
    }
    public void setDescriptor(DTensorDesc descriptor) {
        this.descriptor = descriptor;
    }
    public Etensor getEtensor() {
        return etensor;
    }
    public void setEtensor(Etensor etensor) {
        this.etensor = etensor;
    }

    @Override
    public String toString() {
        return "ConstInfo [descriptor=" + descriptor + ", etensor: mantShape=" + etensor.getMant().getShape() + "+]";
    }
       
    public boolean checkValidity() {
        // For the table built below, simd 16 and shape [1,1,16] give [16,1,1,16], which matches
        // its mantissa tensor.
        List<Integer> scalarShape=Calc.concatenateInt(Arrays.asList(descriptor.getSimdSize()), descriptor.getShape());
        
        if (!scalarShape.equals(etensor.getMant().getShape().getDimSizes())) {
            assert(false) : "etensor mantShape="+etensor.getMant().getShape().toString()+
                    " descriptor mantShape="+scalarShape.toString();
            
            return false;
        }
        
        // The bit width in the quantisation info must equal the mantissa element width.
        if (descriptor.getQinfo().getnBits()!=etensor.getMant().getNofBits()) {
            assert(false) : "etensor exp bits="+etensor.getExp().getNofBits()+
                    " descriptor exp bits="+descriptor.getQinfo().getnBits();
            return false;
        }
       
        return true;
    }
    
    public static DConstInfo createLut(nlLut lut, int lutByteAddr) throws RuntimeException {
        
        //LUT is stored as 16-bit values (2xbyte)
        int lutBits=16;
        boolean lutUnsigned=false;
        // A 256-bit vector of 16-bit entries gives 16 lanes; with 16 vectors the table holds 256
        // entries.
        int lutSimd=256/lutBits;
        int lutNofVecs=16;
        
        //LUT mant and exp 
        Tensor lutMantTensor=new Tensor(Shape.of(lutSimd, 1, 1, lutNofVecs), lut.getLUT(), lutBits);          
        // The exponent tensor has one entry per lane, sized from the mantissa's first dimension,
        // and every entry holds the same value.
        int[] lutExpData=new int[lutMantTensor.getDimSize(0)]; //1 exp for whole LUT        
        Arrays.fill(lutExpData, lut.getExpOut());            
        Tensor lutExpTensor=new Tensor(Shape.of(lutMantTensor.getDimSize(0), 1, 1, 1), lutExpData, lutBits); //1 exp for whole LUT
        
        Etensor lutEtensor=new Etensor(lutMantTensor, lutExpTensor);
        
        //Descriptor
        // Address converted to vector length resolution
        int lutVecAddr=lutByteAddr/32;           
                
        List<Integer> lutVecShape=Arrays.asList(1,1,16);
        // An increment of 1 in each of the three dimensions.
        List<Integer> lutMemInc=Calc.getConstList(lutVecShape.size(), 1); 
        DMemInfo dMemInfo=new DMemInfo(true, MemBankNames.L2, lutMemInc, lutVecAddr); 
        
        //QInfo from exp (interpreted as shift from int16 values)
        double lutMl=Math.pow(2, lut.getExpOut());
        // The range is plus or minus 2 to the exponent, e.g. an exponent of 3 gives -8 to 8.
        DQinfo dQinfo=new DQinfo(Arrays.asList(new DMinMax(-lutMl, lutMl)),
                Arrays.asList(),
                lutBits, lutUnsigned);
        
        // Lanes run along dimension 2 of the [1,1,16] shape, and the last of the 16 vectors is
        // full.
        DSimdAxis dSimdAxis=new DSimdAxis(2, lutSimd, lutSimd, lutNofVecs);
        
        // No padding before or after in any dimension.
        List<Integer> pad=Calc.getConstList(lutVecShape.size(), 0); 
        DLogicInfo dLogicInfo=new DLogicInfo(Arrays.asList(dSimdAxis), pad, pad);
        
        DTensorDesc lutDesc=new DTensorDesc(lutVecShape, dQinfo, dMemInfo, dLogicInfo);        
        
        
        return new DConstInfo(lutDesc, lutEtensor);
    }
}
