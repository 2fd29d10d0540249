/*
 * Holds the fixed-point description of one functional layer: named maps of constants, inputs,
 * outputs and parameters, plus scratch and extra-static memory values. The static helpers turn a
 * floating-point TensorDescFlp into a physical DTensorDesc. They reorder axes by the axis list,
 * split the SIMD axis into 256-bit vectors, and build quantization info and L2 strides, with
 * addresses in 32-byte vector units. Constants are padded and tiled along the SIMD axis and
 * wrapped in DConstInfo, optionally followed by an exponent constant placed directly after the
 * mantissa vectors. generateFreeScratch hands the scratch region back to the graph's L2 mapper.
 */
package converter.stages.boxes.api;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorDescFlpAfterPhy;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.etdmodel.newdesc.TensorGeneral;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemUnit;

import network.parser.general.FlnInfoGraph;
import network.parser.general.Services;

/*
 * The Desc information of the functional layer.
 * the 'Map' data fields are computation values required be by the next level to perform it's operation
 */
public class DFlnInfoFxp  {

	/**
	 * The constructors build all four maps as LinkedHashMaps, so iteration follows insertion
	 * order. The copy constructor instead shares the source's map instances, so edits through
	 * either object are seen by both.
	 */
	private Map<String, DConstInfo> constMap;
	private Map<String, DTensorDesc> inputMap;
	private Map<String, DTensorDesc> outputMap;
	private Map<String, Param> paramMap;
	
	/**
	 * If the current map is empty, it is replaced by a fresh copy of the argument. Otherwise the
	 * entries are merged in, and a key already present takes the new value.
	 */
	public void setParamMap(Map<String, Param> paramMap) {
		if (this.paramMap.isEmpty()) 
			this.paramMap = new LinkedHashMap<>(paramMap);
		
		else {
			for (Map.Entry<String,Param> entry : paramMap.entrySet()) 
				this.paramMap.put(entry.getKey(),entry.getValue());
		}
	}


	/**
	 * Replaces the whole map with a new LinkedHashMap holding the argument's entries, so later
	 * puts into the argument do not reach this object.
	 */
	public void setConstMap(Map<String, DConstInfo> constMap) {
		this.constMap = new LinkedHashMap<>(constMap);
	}

	/**
	 * The sizes and addresses are in bytes, as the four-argument constructor's parameter names and
	 * the divide-by-32 in generateFreeScratch show.
	 */
	protected Integer scratchSize;
	protected Integer scratchAddr;
	protected Integer extraStaticSize;
	protected Integer extraStaticAddr;
	protected boolean realActionFlag = true;

	private FlnType flnType;
	private int flnId;
	private int dnnConvFlnId = 0;
	/**
	 * Stays true only when the no-argument constructor is used on its own; every other constructor
	 * except the copy constructor sets it to false.
	 */
	public boolean emptyImplementation = false;
	
	/**
	 * Creates only paramMap; the const, input and output maps stay null here. scratchAddr starts
	 * at 0, while the typed constructor resets it to null.
	 */
	public DFlnInfoFxp() {	
		this.emptyImplementation = true;
		this.paramMap = new LinkedHashMap<>();
		this.scratchSize = 0;
		this.scratchAddr = 0;
		this.extraStaticSize = 0;
		this.extraStaticAddr = null;
		this.realActionFlag = true;
		this.dnnConvFlnId= 0;
	}
	
	/**
	 * Calls this() first and then overrides each field, so scratchAddr ends up null with
	 * scratchSize 0.
	 */
	public DFlnInfoFxp (FlnType flnType, int flnId) {	
		this();
		this.constMap = new LinkedHashMap<>();
		this.inputMap = new LinkedHashMap<>();
		this.outputMap = new LinkedHashMap<>();
		this.paramMap = new LinkedHashMap<>();
		this.flnType = flnType;
		this.flnId = flnId;
		this.scratchSize = 0;
		this.scratchAddr = null;
		this.extraStaticSize = 0;
		this.extraStaticAddr = null;
		this.dnnConvFlnId = 0;
		this.emptyImplementation = false;
		
	}

	
	/**
	 * Address and size are byte values; scratchSize above 0 makes generateFreeScratch release this
	 * region.
	 */
	public DFlnInfoFxp (FlnType flnType, int flnId, int scratchByteAddr, int scratchByteSize) {	
		this(flnType, flnId);
		this.scratchAddr = scratchByteAddr;
		this.scratchSize = scratchByteSize;
		this.emptyImplementation = false;
	}
	
	/**
	 * A shallow copy: the maps are the same objects as the source's, and only the scalar fields
	 * are duplicated.
	 */
	public DFlnInfoFxp(DFlnInfoFxp source) {

		this.constMap = source.getConstMap();
		this.inputMap = source.getInputMap();
		this.outputMap = source.getOutputMap();
		this.paramMap = source.getParamMap();
		this.flnType = source.getFlnType();
		this.flnId = source.getFlnId();
		this.scratchSize = source.scratchSize;
		this.scratchAddr = source.scratchAddr;
		this.extraStaticSize = source.extraStaticSize;
		this.extraStaticAddr = source.extraStaticAddr;
		this.realActionFlag = source.isRealActionFlag();
		this.dnnConvFlnId = source.getDnnConvFlnId();
		this.emptyImplementation = source.emptyImplementation;
	}

	public int getFlnId() {
		return flnId;
	}

	public Map<String, DConstInfo> getConstMap() {
		return constMap;
	}

	public Map<String, DTensorDesc> getInputMap() {
		return inputMap;
	}

	public Map<String, DTensorDesc> getOutputMap() {
		return outputMap;
	}

	public Map<String, Param> getParamMap() {
		return paramMap;
	}

	
	public FlnType getFlnType() {
		return flnType;
	}
	public void setFlnType(FlnType flnType) {
		this.flnType = flnType;
	}
    
    public void setConst(String name, DConstInfo val) {
    	constMap.put(name, val);
    }
    
    public DConstInfo getConst(String name) {
    	return constMap.get(name);
    }
    
    public void setInput(String name, DTensorDesc val) {
    	inputMap.put(name, val);
    }
        
    /**
     * If the logic layer holds the name as a constant, it is converted without the exponent vector
     * and only the first list element is stored. Otherwise the input descriptor is converted. Note
     * that the conversion writes nBits back into the logic layer's descriptor.
     */
    public void setInputOrConst(String name, FlnInfoLogic flnInfoLogicPtr) {
    	if (flnInfoLogicPtr.getConstMap().containsKey(name))
    		constMap.put(name, transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(name)).get(0));
    		
    	else {
        	DTensorDesc input = transformDescUseSerInfo(flnInfoLogicPtr.getInput(name));
        	inputMap.put(name, input);    		
    	}	
    }
    
    public DTensorDesc getInput(String name) {
    	return inputMap.get(name);
    }
    
    /**
     * Inputs win over constants with the same key. The key must be in one of the two maps, because
     * a missing constant makes constMap.get return null and the field access then throws a
     * NullPointerException.
     */
    public DTensorDesc getInputOrConst(String key) {
    	if (inputMap.containsKey(key)) {
    		return inputMap.get(key);
    	}
    	
    	return constMap.get(key).descriptor;
    }
    
    public int getDnnConvFlnId() {
		return dnnConvFlnId;
	}

	public void setDnnConvFlnId(int dnnConvFlnId) {
		this.dnnConvFlnId = dnnConvFlnId;
	}

	public void setOutput(String name, DTensorDesc val) {
    	outputMap.put(name, val);
    }
    
    public DTensorDesc getOutput(String name) {
    	return outputMap.get(name);
    }
    
    public void setParam(String name, Param val) {
    	paramMap.put(name, val);
    }
    
    public Param getParam(String name) {
    	return paramMap.get(name);
    }
    
    public void setParam(String name, int val) {
    	setParam(name, new Param(val));
    }
    

    public void setParam(String name, boolean val) {
    	setParam(name, new Param(val));
    }

    public void setParam(String name, Double val) {
    	setParam(name, new Param(val));
    }

    public void setParam(String name, List<Integer> val) {
    	setParam(name, new Param(val));
    }
    
    public void setParam(String name, String val) {
    	setParam(name, new Param(val));
    }
    
    public boolean isRealActionFlag() {
		return realActionFlag;
	}

	/*
     * Converts a constant tensor into its SIMD-tiled const info, without the exponent vector.
     */
    public static List<DConstInfo> transformTensorFlpToConstInfo(TensorFlp tensorFlp) {
    	return transformTensorFlpToConstInfo(tensorFlp, false);
    }

    
    /**
     * With mlVecFlag false, the result holds one DConstInfo, the tiled mantissa. With mlVecFlag
     * true, it also holds a second DConstInfo for the exponent, placed right after the mantissa in
     * static memory.
     */
    public static List<DConstInfo> transformTensorFlpToConstInfo(TensorFlp tensorFlp, boolean mlVecFlag){
    	

		Etensor etensor0 = Services.tensorFlpToEtensor(tensorFlp,true);

		// physical index of the SIMD axis
	    int simdAxis = getPhySimdIndex(tensorFlp.getDesc());
    	// One 256-bit vector holds 32 lanes of 8-bit data or 16 lanes of 16-bit data.
    	int simdSize  = 256 / etensor0.getMant().getNofBits();
		int padForSimdRequired = Services.getPadRequired(etensor0.getMant().getDimSize(simdAxis), simdSize);
		
		boolean padExponentInSimdAxis = false;
		// The exponent is padded together with the mantissa along the SIMD axis only when there
		// are several ml values and they are either one per element or lie on the SIMD axis
		// itself.
		if (tensorFlp.getDesc().getMl().size() >1 && (tensorFlp.getMl().size() == Calc.vecProduct(tensorFlp.getShape()) || tensorFlp.getDesc().getMlAxis() == tensorFlp.getDesc().getSimdAxis() )) {
			padExponentInSimdAxis = true;
		}
		
		Etensor etensor2 = Etensor.padding(etensor0, (int)simdAxis, 0, padForSimdRequired,0,0, padExponentInSimdAxis);
		Etensor coeffEtensorSimd = Services.scalar2Simd(etensor2, (int)simdAxis); // etensor tiling
		// With an ml vector, the exponent tensor is repeated by the mantissa-to-exponent shape
		// ratio so that both tensors share one shape.
		if (tensorFlp.getDesc().getMl().size() > 1) {
			Shape repExp = Shape.div(coeffEtensorSimd.getMant().getShape(), coeffEtensorSimd.getExp().getShape());
			coeffEtensorSimd = new Etensor(coeffEtensorSimd.getMant(), Tensor.rep(coeffEtensorSimd.getExp(),repExp));
		}
		
		DTensorDesc dTensorDesc = transformDescUseSerInfo(tensorFlp.getDesc()); 
		
		DConstInfo constInfo = new DConstInfo(dTensorDesc, coeffEtensorSimd);
		List<DConstInfo> outputs = new ArrayList<>();
		outputs.add(constInfo);
		// The exponent address is the mantissa's static address in vectors plus the mantissa's
		// vector count. For example, a static address of 640 bytes is vector 20, and with 12
		// mantissa vectors the exponent starts at vector 32.
		if (mlVecFlag) {
			int offsetAddr = constInfo.getDescriptor().getTotalVecSize();
			DConstInfo expConstInfo = createExpConstInfo(constInfo,  tensorFlp.getDesc().getStaticAddr()/32+offsetAddr);
			outputs.add(expConstInfo);
		}
		return outputs;
		
    }

    public static  DTensorDesc transformDescUseSerInfo (TensorDescFlp descFlp)
    {
		return transformDescUseSerInfo(descFlp, descFlp.getNBits());
    }
    
    /**
     * Both the lane count and the SIMD padding use numOfBits, not the descriptor's own width. The
     * resulting descriptor has the physical shape, the SIMD logic info, the quantization info and
     * L2 memory info.
     */
    public static  DTensorDesc transformDescUseSerInfo (TensorDescFlp descFlp, int numOfBits)
    {
        //Define args
	    boolean constFlag = descFlp.getConstFlag();
	    int nofDim = descFlp.getShape().size();
		
        //Calculation 
        int simdIdx = descFlp.getSimdAxis(); 
    	// Lane count and simdPad below both use the requested bit width.
    	int simd = 256 / numOfBits;
	    int logicSizeInSimd = descFlp.getShape().get(simdIdx);
    	int simdPad = Services.getPadRequired(logicSizeInSimd, simd);
    	
    	// This changes the caller's descriptor, and it must happen before getNBits is read for the
    	// DQinfo below, so that the quantization width matches numOfBits.
    	descFlp.setNBits(numOfBits);
    	
    	int simdAxisPhySizeVecs = (logicSizeInSimd + simdPad) / simd;
	    // The physical position of the SIMD axis is where its logical index appears in the axis
	    // list.
	    int phySimdAxis = descFlp.getAxisList().indexOf((Integer)simdIdx);
	    
	    
	    // The physical shape includes pre- and post-padding in logical order and is then
	    // reordered. After that, the SIMD axis entry is replaced by its vector count.
	    List<Integer> withPrePad  = Calc.vecAdd(descFlp.getShape(), descFlp.getPrePad());
	    List<Integer> withPad =  Calc.vecAdd(withPrePad,descFlp.getPostPad());
	    //Calculate the shape
	    List<Integer> phyShape = Calc.reorder(withPad, descFlp.getAxisList());
	    phyShape.set(phySimdAxis, simdAxisPhySizeVecs);
	    
	    
	    
	    // Gives the number of used lanes in the last vector. For example, 50 elements with 32
	    // lanes gives 18, and 64 elements gives 0, which the check below turns into a full 32.
	    int nofElementsLastVec = Math.floorMod(logicSizeInSimd, simd);
	    //Corner case where 0 elements are on the last vec.
	    //In this case there are full vectors. 
	    if(nofElementsLastVec==0)
	    	nofElementsLastVec = simd;
	    
	    //Calculate the logic info 
	    DSimdAxis dSimdAxis = new DSimdAxis(phySimdAxis, nofElementsLastVec, simd, simdAxisPhySizeVecs);
	    List<Integer> phyPrePad = Calc.reorder(descFlp.getPrePad(), descFlp.getAxisList());
	    List<Integer> phyPostPad = Calc.reorder(descFlp.getPostPad(), descFlp.getAxisList());
	    DLogicInfo dLogicInfo = new DLogicInfo(Arrays.asList(dSimdAxis), phyPrePad, phyPostPad);
	    
	    //Calculate the quant info
	    List<Integer> qInfoShape = Calc.getConstList(nofDim, 1);
	    int dataNofElements = Calc.vecProduct(descFlp.getShape());
	    
		
	    List<Integer> phyQinfoAxesNotOrdered = new ArrayList<>();
	    // A single ml value means no quantization axes. One ml per element means every axis.
	    // Otherwise only the physical position of the fixed ml axis is used.
	    if (descFlp.getMl().size() > 1) {
	    	int mlAxis = descFlp.getFixedMlAxis();
		    if (descFlp.getMl().size() == dataNofElements) {  // full shape mlVector 
		    	phyQinfoAxesNotOrdered = Calc.getSequencedList(nofDim);
	    	}
	    	else {
	    		phyQinfoAxesNotOrdered.add(descFlp.getAxisList().indexOf(mlAxis));
	    	
	    	}
	    }
	    List<Integer> phyQinfoAxes = new ArrayList<>();
	    // Rebuilding the list in physical axis order sorts it ascending, and any index outside
	    // 0..nofDim-1, such as -1 from indexOf, is dropped.
	    for (int phyAxis = 0; phyAxis < nofDim; ++phyAxis) {
	    	if (phyQinfoAxesNotOrdered.contains(phyAxis)) {
	    			phyQinfoAxes.add(phyAxis);
	    	}
	    }

	    List<DMinMax> dMinMaxList = new ArrayList<>();
	    // A symmetric range of -ml to +ml is recorded only for a single scalar ml; with an ml
	    // vector the min/max list stays empty.
	    if (descFlp.getMl().size() == 1) {
			double ml = (double)descFlp.getMl().get(0);
		    dMinMaxList.add(new DMinMax(-ml,ml));
	    }
	    
	    DQinfo dQinfo = new DQinfo(dMinMaxList , phyQinfoAxes, descFlp.getNBits(), descFlp.getUnsigned());
	    
	    //Calculate memory info
	    int vecAddress = constFlag ? descFlp.getStaticAddr() / 32 : descFlp.getDynamicAddr() / 32;
		List<Integer> memInc = new ArrayList<>();
	    int prevProduct = 1;
	    // The strides are in vectors, with physical axis 0 as the fastest. For example, phyShape
	    // [2,3,4] gives memInc [1,2,6].
	    for (int axis = 0; axis < nofDim; ++axis) {
	    	memInc.add(prevProduct);
	    	prevProduct *= phyShape.get(axis);
	    }	    
	    DMemInfo dMemInfo = new DMemInfo(true, MemBankNames.L2, memInc, vecAddress);
	    
	    DTensorDesc dTensorDesc = new DTensorDesc(phyShape, dQinfo , dMemInfo, dLogicInfo);
	    return dTensorDesc;
    }
    
    /**
     * The mantissa's exponent tensor is repeated to the mantissa shape and stored as a signed
     * tensor, with exponent element 0 set to numOfBits-1. The result reuses the mantissa's shape
     * and logic info with a copied mem info. The address argument is used as given, already in
     * vector units.
     */
    public static DConstInfo createExpConstInfo(DConstInfo constInfo, int staticAddres){
    	
    	Shape repExp = Shape.div(constInfo.getEtensor().getMant().getShape(), constInfo.getEtensor().getExp().getShape());
    	Etensor expEtensor = new Etensor(Tensor.rep(constInfo.getEtensor().getExp(),repExp));
    	expEtensor.getMant().setUnsigned(false);
		int numOfBits = expEtensor.getMant().getNofBits();
		int exp = numOfBits-1;
		expEtensor.getExp().setDataElement(0,exp);
		expEtensor = Services.repeatExp(expEtensor, 0);
		
		DTensorDesc mantDescriptor = constInfo.getDescriptor();
		
		DMemInfo currMemInfo = new DMemInfo(mantDescriptor.getMemInfo());
		
		currMemInfo.setAddress(staticAddres); 
		
		List<DMinMax> dMinMaxList = new ArrayList<>();
		// The range is plus or minus 2^(numOfBits-1); for example, 8 bits gives -128 to 128.
		double ml = 	(int)Math.pow(2,numOfBits-1);;
	    dMinMaxList.add(new DMinMax(-ml,ml));
	    
		List<Integer> noAxes = new ArrayList<>();
		DQinfo currQinfo = new DQinfo(dMinMaxList, noAxes, numOfBits, false );
		
		DTensorDesc expDescriptor = new  DTensorDesc(mantDescriptor.getShape(),currQinfo,currMemInfo,mantDescriptor.getLogicInfo());
		
    	return new DConstInfo(expDescriptor, expEtensor);
    }
    
    
    
    /**
     * Builds the exponent constant from the descriptor's ml values instead of a tiled Etensor.
     * Shape and logic info are taken from inputDesc, and staticAddres is in bytes here, since it
     * is divided by 32 below.
     */
    public static DConstInfo createExpConstInfo(TensorDescFlp descFlp, DTensorDesc inputDesc,  int staticAddres){
    	
    	
        //Define args
	    int nofDim = descFlp.getShape().size();
		// Starts as all ones. For a per-element ml it becomes the full shape; otherwise the fixed
		// ml axis gets the ml count.
		List<Integer> qInfoShape = Calc.getConstList(nofDim, 1);
	    int dataNofElements = Calc.vecProduct(descFlp.getShape());
	    
	    int simdAxis = descFlp.getSimdAxis(); 
	    int simdAxisPhy = descFlp.getAxisList().indexOf((Integer)simdAxis);
	    int simdSize  = 256 / descFlp.getNBits();
		
	    List<Integer> phyQinfoAxesNotOrdered = new ArrayList<>();
	    if (descFlp.getMl().size() > 1) {
	    	int mlAxis = descFlp.getFixedMlAxis();
		    if (descFlp.getMl().size() == dataNofElements) {  // full shape mlVector 
		    	qInfoShape = new ArrayList<>(descFlp.getShape());
		    	phyQinfoAxesNotOrdered = Calc.getSequencedList(nofDim);
	    	}
	    	else {
	    		qInfoShape.set(mlAxis, descFlp.getMl().size());
	    		phyQinfoAxesNotOrdered.add(descFlp.getAxisList().indexOf(mlAxis));
	    	
	    	}
	    }
	    List<Integer> phyQinfoAxes = new ArrayList<>();
	    for (int phyAxis = 0; phyAxis < nofDim; ++phyAxis) {
	    	if (phyQinfoAxesNotOrdered.contains(phyAxis)) {
	    			phyQinfoAxes.add(phyAxis);
	    	}
	    }
	    
	    int numOfBits = descFlp.getNBits();
	    Tensor expTensor;
	    // For a single ml, the tensor holds one value, log2(ml) cast to int.
	    if (descFlp.getMl().size() == 1) {
	    	double ml = (double) descFlp.getMl().get(0);
	    	expTensor = new Tensor(new Shape(qInfoShape),new int[] {(int)Calc.log2(ml)},numOfBits);
	    }
    	else {
    		
    		
            // The flat ml list is laid out over the reversed shape, permuted, and then wrapped
            // again in qInfoShape order.
            TensorGeneral<Double> mlTensorRight2Left = new TensorGeneral<Double>(Calc.reverse(qInfoShape), Calc.dblToDbl(Calc.listToarray(descFlp.getMl())));
            TensorGeneral<Double> mlTensorLeft2Right = mlTensorRight2Left.permute(Calc.getSeries(nofDim-1, -1, nofDim));
    		TensorGeneral<Double> mlTensor = new TensorGeneral<Double>(qInfoShape, Calc.dblToDbl(Calc.listToarray(mlTensorLeft2Right.getDataList())));
    		
	    	
	    	TensorGeneral<Double> mlTensorPadded = mlTensor;
	    	mlTensorPadded = mlTensorPadded.permute(descFlp.getAxisList());
	    	// With more than one ml value, the SIMD axis must fill whole vectors. If ml varies
	    	// along that axis, it is padded with 1.0; if not, each value is repeated simdSize
	    	// times across the lanes.
	    	if (mlTensor.getTotalSize() > 1) {
	    		if (phyQinfoAxes.contains(simdAxisPhy)) {
		    		List<Integer> beforePaddingMl = Calc.getConstList(nofDim,0);
		    		List<Integer> afterPaddingMl = Calc.getConstList(nofDim,0);
			    	int padForSimdRequired = Services.getPadRequired(mlTensorPadded.getShape().get(simdAxisPhy), simdSize);
			    	afterPaddingMl.set(simdAxisPhy, padForSimdRequired);
			    	mlTensorPadded = mlTensorPadded.padding(beforePaddingMl, afterPaddingMl, 1.0) ;
	    		}
	    		else {
	    			List<Integer> repShape = Calc.getConstList(mlTensorPadded.getShape().size(), 1);
	    			repShape.set(simdAxisPhy, simdSize);
	    			mlTensorPadded = mlTensorPadded.rep(repShape);
	    		}
	    	}  
	    	
	    	// The SIMD axis is split by simdSize, and that axis index is moved to the front of the
	    	// permutation, so the lane dimension comes first.
	    	mlTensorPadded.splitDim(simdAxisPhy, simdSize);
	    	ArrayList<Integer> premutaionForSimd = new ArrayList<Integer>(Calc.getSequencedList(mlTensorPadded.getShape().size()));
	    	premutaionForSimd.remove((Integer)simdAxisPhy);
	    	premutaionForSimd.add(0, simdAxisPhy);
	    	mlTensorPadded = mlTensorPadded.permute(premutaionForSimd);
    		int[] expData = new int[mlTensorPadded.getTotalSize()];
		    for (int mlIdx = 0; mlIdx < mlTensorPadded.getTotalSize();++mlIdx) {
		    	double ml = mlTensorPadded.getDataElement(mlIdx);
		    	// The int cast truncates any fractional part of the base-2 logarithm.
		    	expData[mlIdx] = (int) Calc.log2(ml);
		    }
		    expTensor = new Tensor(new Shape(mlTensorPadded.getShape()),expData,numOfBits);
    	}
		
		Etensor expEtensor = new Etensor(expTensor);
    	expEtensor.getMant().setUnsigned(false);
		int exp = numOfBits-1;
		expEtensor.getExp().setDataElement(0,exp);
		expEtensor = Services.repeatExp(expEtensor, 0);
		
		DTensorDesc mantDescriptor = inputDesc;
		
		DMemInfo currMemInfo = new DMemInfo(mantDescriptor.getMemInfo());
		
		// Unlike the other overload, this one converts the byte address to vector units itself.
		currMemInfo.setAddress(staticAddres/32); 
		
		
		List<DMinMax> dMinMaxList = new ArrayList<>();
		double ml = 	(int)Math.pow(2,numOfBits-1);;
	    dMinMaxList.add(new DMinMax(-ml,ml));
	    
		List<Integer> noAxes = new ArrayList<>();
		DQinfo currQinfo = new DQinfo(dMinMaxList, noAxes, numOfBits, false );
		
		DTensorDesc expDescriptor = new  DTensorDesc(mantDescriptor.getShape(),currQinfo,currMemInfo,mantDescriptor.getLogicInfo());
		
    	return new DConstInfo(expDescriptor, expEtensor);
    }

    /**
     * Builds the exponent tensor in physical SIMD layout, with at least 8 bits per value. For an
     * ml vector, the exponent is expanded to the full shape, permuted into physical order and
     * tiled. For a scalar ml, a rank nofDim+1 tensor is repeated simd times on dimension 0; for
     * example, three dimensions at 8 bits give repeat dims [32,1,1,1].
     */
    public static Tensor getExp (TensorDescFlp descFlp) {
    	
        //Define args
	    int nofDim = descFlp.getShape().size();
		TensorDescFlpAfterPhy newDescFlp = new TensorDescFlpAfterPhy(descFlp);
    	int simd = 256 / newDescFlp.getNBits();
    	int expNumOfBits = Math.max(8, descFlp.getNBits());
    	Tensor expTensorSimd;
    	if (descFlp.getMl().size() > 1) {
    	
    		List<Integer> oldExpShape = new ArrayList<>(descFlp.getShape());
    		// Without braces, the whole loop is the body of this if. For a per-element ml, the
    		// exponent shape stays the full shape; otherwise every axis except the fixed ml axis
    		// becomes 1.
    		if (descFlp.getMl().size() !=  Calc.vecProduct(descFlp.getShape()))
    			for (int i = 0 ; i < nofDim; ++i)
    				if (i!=descFlp.getFixedMlAxis()) {
					oldExpShape.set(i, 1);
				}
    		
    		
    		Tensor expTensor = new Tensor(new Shape(oldExpShape), descFlp.getExp(), expNumOfBits);
        	expTensor = Tensor.rep(expTensor, Shape.div(new Shape(descFlp.getShape()), expTensor.getShape()));
        	expTensor = Tensor.permute(expTensor, descFlp.getAxisList());
        	expTensorSimd = expTensor.tensorLogicToPhysical(expTensor, newDescFlp.getSimdAxis(), simd);
    	}
    	else {
    		Tensor expTensor = new Tensor(Shape.getConst(nofDim + 1, 1), descFlp.getExp(), expNumOfBits);
    		List<Integer> expDims = new ArrayList<>();
    		expDims.addAll(Collections.nCopies(descFlp.getShape().size(), 1));
    		expDims.add(0, simd);
    		expTensorSimd = Tensor.rep(expTensor, new Shape(expDims));    		
    	}
    	
    	return expTensorSimd;
    }
    
    
    
    
	/**
	 * Maps the physical SIMD index back through the axis list to the logical axis and returns its
	 * unpadded logical size. For example, with axisList [2,0,1] and SIMD axis 0, the physical
	 * index is 1, axisList.get(1) is 0, and shape[0] is returned.
	 */
	public static int getPhySimdDim( TensorDescFlp tensorDesc){
		
		int simdIdx = getPhySimdIndex(tensorDesc);
		
		
		return tensorDesc.getShape().get(
				tensorDesc.getAxisList().get(simdIdx));
	}
	
	public static int getPhySimdIndex(TensorDescFlp tensorDesc){
		return logicIdxToPhyIdx(tensorDesc, tensorDesc.getSimdAxis());
	}  
	
	/**
	 * Returns the position of the logical axis in the axis list, or -1 if it is absent.
	 */
	public static int logicIdxToPhyIdx(TensorDescFlp descFlp, int index){
		// an index of -1 stands for the last logical axis
		int usedIdx = index == -1 ? descFlp.getShape().size() - 1 : index;
		return descFlp.getAxisList().indexOf(usedIdx);
	}

	
    @Override
    public String toString() {
        // The scratch, extra-static and flag fields are left out of this text.
        return "DFlnInfoFxp [constMap=" + constMap + ", inputMap=" + inputMap + ", outputMap=" + outputMap + ", paramMap=" + paramMap
                + ", flnType=" + flnType + ", flnId=" + flnId + "]";
    }
    
	public Integer getScratchSize() {
		return scratchSize;
	}

	public void setScratchSize(Integer scratchSize) {
		this.scratchSize = scratchSize;
	}

	public Integer getScratchAddr() {
		return scratchAddr;
	}

	public void setScratchAddr(Integer scratchAddr) {
		this.scratchAddr = scratchAddr;
	}

	public void setExtraStaticSize(Integer extraStaticSize) {
		this.extraStaticSize = extraStaticSize;
	}

	public Integer getExtraStaticAddr() {
		return extraStaticAddr;
	}

	public void setExtraStaticAddr(Integer extraStaticAddr) {
		this.extraStaticAddr = extraStaticAddr;
	}

	/**
	 * Releases the scratch region only when scratchSize is above 0, and scratchAddr must then be
	 * non-null. Bytes are converted to vectors; for example, address 1024 and size 256 give a
	 * MemUnit at vector 32 spanning 8 vectors.
	 */
	public void generateFreeScratch(FlnInfoGraph flnInfoGraph) {
		if (scratchSize > 0) {
			int freeAddr = scratchAddr  / 32;
			int freeSize = scratchSize  / 32;
			MemUnit memUnit = new MemUnit(freeAddr,
					freeSize);

			flnInfoGraph.getMemoriesManager().memMapper
					.get(MemBankNames.L2).busyToFree(memUnit);
		}
		
	}
   
}
