/*
 * Sizes an output that holds dim0WithotZp slices of the input's dimension 0, packed into a
 * one-dimensional run of SIMD vectors. The count is stored as a box parameter. The full
 * constructor stores it, attaches the input descriptor and then derives the output, so the
 * parameter must be set before calcOutDesc runs. calcOutDesc joins quantisation info taken from
 * the input, a memory layout and a logic layout. The logic layout recomputes the vector count the
 * same way calcOutDesc does. toTdbox re-wraps the generic box in the typed SimdRemoveZpTdb form.
 */
package converter.stages.boxes;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.SimdRemoveZpTdb;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

public class SimdRemoveZpBox extends DBox1In1Out{

    
    /**
     * Kept alongside the parameter of the same name; every read in this class goes through the
     * parameter, not this field.
     */
    private int dim0WithotZp;
    
    public SimdRemoveZpBox(String tag) {
        super(tag);
        // Empty descriptors give both ports an entry before any real tensor description is
        // attached.
        setInPort(getInPortName(), new DTensorDesc());
        setOutPort(getOutPortName(), new DTensorDesc());
    }
    
    
    public SimdRemoveZpBox(String tag, int dim0WithotZp, DTensorDesc in) {
        this(tag);
        
        setDim0WithotZp(dim0WithotZp);        
        setInPort(getInPortName(), in);        
        calcOutDesc();
      
    }
    
    /**
     * Takes no field copy itself; getDim0WithotZp and calcOutDesc read the count from the
     * parameter map.
     */
    public SimdRemoveZpBox(SimdRemoveZpBox source) {
        super(source);
        
    }
    
    
    public int getDim0WithotZp() {
        return getParamData("dim0WithotZp").getInt();
    }

    public void setDim0WithotZp(int dim0WithotZp) {
        setParamData("dim0WithotZp", new Param(dim0WithotZp));
        this.dim0WithotZp=dim0WithotZp;
    }
    
    @Override
    public SimdRemoveZpBox copy() {
        return new SimdRemoveZpBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc inDesc = getInPort();
       
        int simdSize=inDesc.getSimdSize();
        // Elements per slice of dimension 0, e.g. shape [10,4,2] gives 80/10 = 8.
        int mantTotalSizeDimWithoutC=Calc.vecProduct(inDesc.getShape())/inDesc.getShape().get(0);
        // Rounds up so a partly filled last vector still counts: 7 kept slices of 8 elements with
        // simdSize 16 give ceil(56/16) = 4 vectors.
        int dim1Out=(int)Math.ceil((getParamData("dim0WithotZp").getInt()*mantTotalSizeDimWithoutC)/(double)simdSize);
        
        List<Integer> outShape=List.of(dim1Out);
       
        DLogicInfo outLogicInfo=calcOutLogicInfo();
        DMemInfo outMemInfo=calcOutMemInfo(outShape);
        DQinfo outQinfo=calcOutQInfo();
      
      
        DTensorDesc outDesc=new DTensorDesc(outShape, outQinfo, outMemInfo, outLogicInfo);
        
       
        setOutPort(getOutPortName(), outDesc); 

   
   
    }
    
    private DQinfo calcOutQInfo() {
        DTensorDesc inDesc = getInPort();
        DQinfo outQinfo=new DQinfo(inDesc.getQinfo()); 
        return outQinfo;
    }
    
    private DMemInfo calcOutMemInfo (List<Integer> outShape) {
        // An output memory layout already set on the port is kept; otherwise it defaults to bank
        // L2 with increments taken from the output shape's dimension distances.
        if(!isMemInfoSet(getOutPortName())) {
            DMemInfo memInfo=new DMemInfo(MemBankNames.L2);
            memInfo.setMemInc((new Shape(outShape)).getDimDistances());
            return memInfo;
        }    
        
        return ((DTensorDesc)getPortData(getOutPortName())).getMemInfo(); 
    
    }

  
    private DLogicInfo calcOutLogicInfo() {
        DTensorDesc inDesc = getInPort();
        
        int simdSize=inDesc.getSimdSize();
        int mantTotalSizeDimWithoutC=Calc.vecProduct(inDesc.getShape())/inDesc.getShape().get(0);
        // Must match the vector count in calcOutDesc, or the logic axis and the output shape would
        // disagree.
        int dim1Out=(int)Math.ceil((getParamData("dim0WithotZp").getInt()*mantTotalSizeDimWithoutC)/(double)simdSize);
        // Lanes used in the final vector: with the numbers above, 16 - (64 - 56) = 8; an exact fit
        // gives a full simdSize.
        int lastVecNumOfElements=simdSize-(dim1Out*simdSize-getParamData("dim0WithotZp").getInt()*mantTotalSizeDimWithoutC);
        
        DSimdAxis simdAxis=new DSimdAxis(0, lastVecNumOfElements, simdSize, dim1Out);
        
        
        // One SIMD axis on dimension 0, with zero padding on both sides.
        DLogicInfo outLogicInfo=new DLogicInfo(List.of(simdAxis), List.of(0), List.of(0));
        
        return  outLogicInfo;
    }
    
    @Override
    public SimdRemoveZpTdb toTdbox() {
        // The base conversion carries the tag, ports and params, which are then copied into the
        // typed box.
        TdBox tdBox=super.toTdbox();
        SimdRemoveZpTdb tdb=new SimdRemoveZpTdb(tdBox.getTag());
        tdb.setAllPortsAndParams(tdBox);
        
        return tdb;
    }
    

}
