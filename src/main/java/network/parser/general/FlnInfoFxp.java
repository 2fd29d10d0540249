/*
 * Holds the physical description of one layer (FLN) as maps keyed by short name: constants, input
 * descriptors, exponent tensors for the inputs, output descriptors and scalar params. It also
 * holds the placement of scratch and extra static memory. Static helpers turn floating-point
 * tensors and descriptors from FlnInfoLogic into etensors laid out along a 256-bit SIMD axis.
 * setInputOrConst sends each name to either the constant map or the input and exponent maps.
 * generateFreeScratch later hands the scratch region back to the L2 memory mapper of a
 * FlnInfoGraph.
 */
package network.parser.general;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorDescFlpAfterPhy;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemUnit;

public class FlnInfoFxp {
	
	/**
	 * FLN short name to constant data (weights)
	 */
	private Map<String, ConstInfo> constMap;
	/**
	 * FLN short name to input tensor descriptor
	 */
	private Map<String, EtensorDescriptor> inputMap;
	/**
	 * FLN short name to output tensor descriptor
	 */
	private Map<String, EtensorDescriptor> outputMap;


	/**
	 * FLN short name to input tensor exponents
	 * exponent is removed and every tensor represented as etensor. this map is used to save input exponent
	 */
	private Map<String, Tensor> inputExpMap;
	
	/**
	 * FLN short name to scalar param
	 */
	private Map<String, Param> paramMap;

	private FlnType flnType;

	// Running ID unique in model, used during code generation to access different layer options
	private int flnId;
	// This is the running ID of the DnnConv that corresponds to the current FLN
	private int dnnConvFlnId;
	
	/**
	 * When the current map is empty, it is replaced by a copy of the argument. Otherwise the
	 * entries are merged: keys in the argument overwrite existing ones, and keys not in the
	 * argument are kept. An overwritten key keeps its original insertion position.
	 */
	public void setParamMap(Map<String, Param> paramMap) {
		if(this.paramMap.isEmpty()) {
			this.paramMap = new LinkedHashMap<>(paramMap);
		}
		else {
			for(Map.Entry<String ,Param> entry: paramMap.entrySet()) {
				this.paramMap.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Copies into a new LinkedHashMap, so later changes to the caller's map are not seen here; the
	 * ConstInfo objects themselves are shared.
	 */
	public void setConstMap(Map<String, ConstInfo> constMap) {
		this.constMap = new LinkedHashMap<>(constMap);
	}

	/**
	 * These fields are boxed so an address can be null while it is still unassigned. Unboxing a
	 * null address, for example in generateFreeScratch, throws NullPointerException.
	 */
	protected Integer scratchSize;
	protected Integer scratchAddr;
	protected Integer extraStaticSize;
	protected Integer extraStaticAddr;
	protected boolean realActionFlag = true;
	
	/**
	 * Only paramMap is created here. constMap, inputMap, outputMap and inputExpMap stay null, so
	 * setConst, setInput, setOutput and the other map accessors throw NullPointerException on an
	 * object built only by this constructor. This constructor sets scratchAddr to 0, while the
	 * two-argument constructor sets it to null.
	 */
	public FlnInfoFxp() {
		super();
		this.paramMap = new LinkedHashMap<>();
		this.scratchSize = 0;
		this.scratchAddr = 0;
		this.extraStaticSize = 0;
		this.extraStaticAddr = null;
		this.realActionFlag = true;
		this.dnnConvFlnId = 0;
	}

	
	/**
	 * Creates all five maps empty and in insertion order. It then overrides scratchAddr with null,
	 * so the address counts as unassigned until it is set.
	 */
	public FlnInfoFxp(FlnType flnType, int flnId) {
		this();
		this.constMap = new LinkedHashMap<>();
		this.inputMap = new LinkedHashMap<>();
		this.inputExpMap = new LinkedHashMap<>();
		this.outputMap = new LinkedHashMap<>();
		this.paramMap = new LinkedHashMap<>();
		this.flnType = flnType;
		this.flnId = flnId;
		this.scratchSize = 0;
		this.scratchAddr = null;
		this.extraStaticSize = 0;
		this.extraStaticAddr = null;
		this.dnnConvFlnId = 0;
	}

	/**
	 * The byte address and size arguments are stored as the scratch address and size.
	 */
	public FlnInfoFxp(FlnType flnType, int flnId, int scratchByteAddr, int scratchByteSize) {
		this(flnType, flnId);
		this.scratchAddr = scratchByteAddr;
		this.scratchSize = scratchByteSize;
	}

	/**
	 * Shares the other object's map instances, because the getters return the fields themselves. A
	 * put through either object is therefore visible in both. The scalar fields are copied.
	 */
	public FlnInfoFxp(FlnInfoFxp flnInfoPhyOther) {
		this.constMap = flnInfoPhyOther.getConstMap();
		this.inputMap = flnInfoPhyOther.getInputMap();
		this.outputMap = flnInfoPhyOther.getOutputMap();
		this.inputExpMap = flnInfoPhyOther.getInputExpMap();
		this.paramMap = flnInfoPhyOther.getParamMap();
		this.flnType = flnInfoPhyOther.getFlnType();
		this.flnId = flnInfoPhyOther.getFlnId();
		this.scratchSize = flnInfoPhyOther.scratchSize;
		this.scratchAddr = flnInfoPhyOther.scratchAddr;
		this.extraStaticSize = flnInfoPhyOther.extraStaticSize;
		this.extraStaticAddr = flnInfoPhyOther.extraStaticAddr;
		this.realActionFlag = flnInfoPhyOther.isRealActionFlag();
		this.dnnConvFlnId = flnInfoPhyOther.getDnnConvFlnId();
	}

	public Map<String, Tensor> getInputExpMap() {
		return inputExpMap;
	}

	public void setInputExpMap(Map<String, Tensor> inputExpMap) {
		this.inputExpMap = inputExpMap;
	}

	public int getFlnId() {
		return flnId;
	}
	
	public Map<String, ConstInfo> getConstMap() {
		return constMap;
	}
	
	public Map<String, EtensorDescriptor> getInputMap() {
		return inputMap;
	}
	
	public Map<String, EtensorDescriptor> getOutputMap() {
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

	public void setConst(String name, ConstInfo val) {
		constMap.put(name, val);
	}
	
	public ConstInfo getConst(String name) {
		return constMap.get(name);
	}
	
	public void setInput(String name, EtensorDescriptor val) {
		inputMap.put(name, val);
	}

	/**
	 * Writes the descriptor and its exponent tensor under the same name, which keeps the keys of
	 * inputMap and inputExpMap aligned. The single-descriptor overload updates only inputMap.
	 */
	public void setInput(String name, EtensorDescriptor desc, Tensor tensor) {
		this.inputMap.put(name, desc);
		this.inputExpMap.put(name, tensor);
	}

	public void setInput(String name, Tuple2<EtensorDescriptor, Tensor> tuple) {
		this.inputMap.put(name, tuple.first);
		this.inputExpMap.put(name, tuple.second);
	}

    /**
     * Determines if the input is a constant or dynamic input, transforms the data and sets the appropriate field
     * @param name
     * @param flnInfoLogicPtr
     */
	public void setInputOrConst(String name, FlnInfoLogic flnInfoLogicPtr) {
		// Decide constant or dynamic input
		if(flnInfoLogicPtr.getConstMap().containsKey(name)){
        	// The constant path uses exponentInL2 false, which gives type FLP_VIRTUAL, and a
        	// scalar (non-vector) ML.
        	this.constMap.put(name, transformTensorFlpToConstInfo(flnInfoLogicPtr.getConst(name), false));
		}
		else{
			// The dynamic path uses FLP_VIRTUAL and a scalar ML; the exponent tensor is kept apart
			// from the descriptor.
			Tuple2<EtensorDescriptor, Tensor> input = transformDescUseSerInfo(flnInfoLogicPtr.getInput(name));
			this.inputMap.put(name, input.first);
			this.inputExpMap.put(name, input.second);
		}
    }
	
	public EtensorDescriptor getInput(String name) {
		return inputMap.get(name);
	}

	/**
	 * Falls back to constMap. If the name is in neither map, constMap.get returns null and reading
	 * .descriptor throws NullPointerException.
	 */
	public EtensorDescriptor getInputOrConst(String name){
		if (inputMap.containsKey(name)){
			return inputMap.get(name);
		}
		else{
			return constMap.get(name).descriptor;
		}
	}
	
	public void setInputExp(String name, Tensor val) {
		inputExpMap.put(name, val);
	}
	
	public Tensor getInputExp(String name) {
		return inputExpMap.get(name);
	}

	public int getDnnConvFlnId() {
		return dnnConvFlnId;
	}

	public void setDnnConvFlnId(int dnnConvFlnId) {
		this.dnnConvFlnId = dnnConvFlnId;
	}

	public void setOutput(String name, EtensorDescriptor val) {
		outputMap.put(name, val);
	}
	
	public EtensorDescriptor getOutput(String name) {
		return outputMap.get(name);
	}
	
	public void setParam(String name, Param val) {
		paramMap.put(name, val);
	}
	
	public Param getParam(String name) {
		return paramMap.get(name);
	}
	
	public void setParam(String name, int val) {
		setParam(name, new Param(Integer.valueOf(val)));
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

	public void removeParam(String name) {
		if (paramMap.containsKey(name)) {
			paramMap.remove(name);
		}
	}

	public boolean isRealActionFlag() {
		return realActionFlag;
	}

	public void setRealActionFlag(boolean realActionFlag) {
		this.realActionFlag = realActionFlag;
	}

	/**
	 * Same as the three-argument form with mlVector false, so a scalar exponent is not expanded to
	 * the mantissa shape.
	 */
	public static ConstInfo transformTensorFlpToConstInfo(TensorFlp tensorFlp, boolean exponentInL2) {
		return transformTensorFlpToConstInfo(tensorFlp, exponentInL2, false);
	}

	public static ConstInfo transformTensorFlpToConstInfo(TensorFlp tensorFlp, boolean exponentInL2, boolean mlVector) {
		Etensor etensor = Services.tensorFlpToEtensor(tensorFlp, true);
		int simdAxis = getPhySimdIndex(tensorFlp.getDesc());
		// The number of mantissa elements that fit in one 256-bit SIMD word: 8-bit mantissas give
		// 32 and 16-bit mantissas give 16.
		int simdSize = 256 / etensor.getMant().getNofBits();

		//pad exponent if more than 1 ML and ML is per element of exponent
		int padForSimdRequired = Services.getPadRequired(etensor.getMant().getDimSize(simdAxis), simdSize);
		boolean padExponentInSimdAxis = false;
		// Example: shape [2,3] with 6 MLs is per element, so the exponent is padded along with the
		// mantissa. Shape [2,3] with 3 MLs whose ML axis equals the SIMD axis also pads the
		// exponent. A single ML leaves the exponent unpadded.
		boolean mlPerElement = tensorFlp.getDesc().getMl().size() > 1 && tensorFlp.getDesc().getMl().size() == Calc.vecProduct(tensorFlp.getShape());
		boolean mlPerAxisInSimd = !mlPerElement && tensorFlp.getDesc().getMl().size() > 1 && tensorFlp.getDesc().getMlAxis() == tensorFlp.getDesc().getSimdAxis();
		if (mlPerElement || mlPerAxisInSimd) {
			padExponentInSimdAxis = true;
		}
		// Pads only after the end of the physical SIMD axis, by the amount Services.getPadRequired
		// returns for that axis size and simdSize.
		Etensor paddedEtensor = Etensor.padding(etensor, simdAxis, 0, padForSimdRequired, 0, 0, padExponentInSimdAxis);
		Etensor coeffEtensorSimd = Services.scalar2Simd(paddedEtensor, simdAxis);

		int mantAddr = tensorFlp.getDesc().getStaticAddr();

		EtensorType etensorType = EtensorType.FLP_VIRTUAL;
		// FLP_MEMORY marks an exponent held in L2; otherwise the type stays FLP_VIRTUAL.
		if (exponentInL2) {
			etensorType = EtensorType.FLP_MEMORY;
		}

		// If several MLs, the exponent is repped and saved as a full tensor, no rep multiplier
		if (mlVector) {
			// Mant shape is at least as large as exponent
			Shape repExp = Shape.div(coeffEtensorSimd.getMant().getShape(), coeffEtensorSimd.getExp().getShape());
			coeffEtensorSimd = new Etensor(coeffEtensorSimd.getMant(),
					Tensor.rep(coeffEtensorSimd.getExp(), repExp));
		}
		EtensorDescriptor etensorDescriptor = Services.createDescriptor(coeffEtensorSimd, mantAddr, etensorType, simdAxis + 1);

		// The ConstInfo constructor runs checkValidity. A descriptor that disagrees with the
		// padded, SIMD-laid-out etensor is caught here when assertions are enabled.
		ConstInfo constInfo = new ConstInfo(etensorDescriptor, coeffEtensorSimd);

		return constInfo;
	}

	public static Tuple2<EtensorDescriptor, Tensor> transformDescUseSerInfo(TensorDescFlp descFlp) {
		return transformDescUseSerInfo(descFlp, EtensorType.FLP_VIRTUAL, false);
	}

	public static Tuple2<EtensorDescriptor, Tensor> transformDescUseSerInfo(TensorDescFlp descFlp, boolean vectorMl) {
		return transformDescUseSerInfo(descFlp, EtensorType.FLP_VIRTUAL, vectorMl);
	}

	public static Tuple2<EtensorDescriptor, Tensor> transformDescUseSerInfo(TensorDescFlp descFlp, EtensorType etensorType, boolean vectorMl) {
		int nofDim = descFlp.getShape().size();
		TensorDescFlpAfterPhy newDescFlp = new TensorDescFlpAfterPhy(descFlp);
		int simdIdx;
		simdIdx = newDescFlp.getSimdAxis();
		// SIMD width comes from the descriptor's bit count; 256 / 8 gives 32 lanes.
		int simd = 256 / newDescFlp.getNBits();
		EtensorDescriptor etensorDescriptor = Services.createDescriptor(newDescFlp, simdIdx, simd, etensorType, DataType.Dynamic);
		TensorDescriptor expDesc = etensorDescriptor.getExp();
		Tensor expTensorSimd;
		if (vectorMl) {
			// If several MLs, the exponent is repped and saved as a full tensor, no rep multiplier
            List<Integer> oldExpShape = new ArrayList<Integer>(descFlp.getShape());
			// If the shape of the exponent is smaller than the regular shape, insert 1 in the appropriate locations
			if (descFlp.getMl().size() != Calc.vecProduct(descFlp.getShape())) {
				for (int i = 0; i < nofDim; i++) {
					if (i != descFlp.getFixedMlAxis()) {
						oldExpShape.set(i, 1);
					}
				}
			}
			Tensor expTensor = new Tensor(new Shape(oldExpShape), descFlp.getExp(), expDesc.getBits());
			expTensor = Tensor.rep(expTensor, Shape.div(new Shape(descFlp.getShape()), expTensor.getShape()));
			// Reorders the exponent into physical axis order before the SIMD layout, so that it
			// lines up element for element with the mantissa.
			expTensor = Tensor.permute(expTensor, descFlp.getAxisList());
			expTensorSimd = expTensor.tensorLogicToPhysical(expTensor, newDescFlp.getSimdAxis(), simd);
			// Exponent is saved as a full tensor with the mant shape
			expDesc.setShape(etensorDescriptor.getMant().getShape());
			etensorDescriptor.setExp(expDesc);
		} else {
			// Single exponent element repped to the descriptor's exponent shape
			Tensor expTensor = new Tensor(Shape.getConst(nofDim + 1, 1), descFlp.getExp(), expDesc.getBits());
			Shape expShape = etensorDescriptor.getExp().getScalarShape();
			expTensorSimd = Tensor.rep(expTensor, expShape);
		}
		return new Tuple2<>(etensorDescriptor, expTensorSimd);
	}
	
	public static int getPhySimdDim(TensorDescFlp tensorDesc) {
		int simdIdx = getPhySimdIndex(tensorDesc);
		// The axis list maps a physical position to a logical axis. For example, with axisList
		// [2,0,1] and SIMD axis 0, the physical index is 1 and the result is shape[0].
		return tensorDesc.getShape().get(tensorDesc.getAxisList().get(simdIdx));
	}
	
	public static int getPhySimdIndex(TensorDescFlp tensorDesc) {
		return logicIdxToPhyIdx(tensorDesc, tensorDesc.getSimdAxis());
	}
	
	public static int logicIdxToPhyIdx(TensorDescFlp descFlp, int index) {
		// An index of -1 means the last logical axis. indexOf returns -1 when the axis is not in
		// the axis list.
		int usedIdx = (index == -1)? descFlp.getShape().size() - 1 : index;
		return descFlp.getAxisList().indexOf(usedIdx);
	}

	public static List<Integer> logicIndicesToPhyIndices(TensorDescFlp descFlp, List<Integer> params) {
		return Calc.reorder(params, descFlp.getAxisList());
	}

	@Override
	public String toString() {
		return "FlnInfoFxp [constMap=" + constMap + ", inputMap=" + inputMap + ", outputMap=" + outputMap
				+ ", paramMap=" + paramMap + ", flnType=" + flnType + ", flnId=" + flnId + "]";
	}
	
	/**
	 * Builds a new list and leaves the input untouched. For example, 3 and [0,1,2] give [3,2,1].
	 */
	public static List<Integer> Subtract(int scalar, List<Integer> vec) {
		ArrayList<Integer> res = new ArrayList<Integer>();
		for (int i = 0; i < vec.size(); i++)
			res.add(scalar - vec.get(i));
		return res;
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

	public Integer getExtraStaticSize() {
		return extraStaticSize;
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
	 * Does nothing when scratchSize is 0. Otherwise scratchAddr must be set, or unboxing it throws
	 * NullPointerException.
	 */
	public void generateFreeScratch(FlnInfoGraph flnInfoGraph) {
		// Free scratch
		if (scratchSize > 0) {
			// Integer division by 32 converts the stored byte values into MemUnit units. For
			// example, address 1024 and size 100 become 32 and 3, and the remaining 4 bytes are
			// dropped.
			int freeAddr = scratchAddr / 32;
			int freeSize = scratchSize / 32;

			MemUnit memUnit = new MemUnit(freeAddr,freeSize);
			// Marks that range free in the L2 mapper of the graph's memoriesManager, so the range
			// can be handed out again.
			flnInfoGraph.memoriesManager.memMapper.get(MemBankNames.L2).busyToFree(memUnit);
		}
	}
}
