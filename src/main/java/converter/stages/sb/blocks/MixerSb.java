/*
 * Describes a mixer block at the shape stage: one stride per dimension sets how many input ports
 * it has, named input0 upward, and it has one output port. The constructor taking a list of inputs
 * fills the ports, checks the input count and then calls calcOutputShape. That method checks the
 * inputs against the strides and sums mantissa sizes along each dimension to size the output.
 * toTdBox turns the block into a MixerTdb built from the strides after dim 0 and from descriptors
 * of the leading inputs.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.MixerTdb;

import java.util.ArrayList;
import java.util.List;

public class MixerSb extends ShapeBox {
	
	// params
	private List<Integer> strideList; // table of strides, one in each dim
	
	// ports
	private List<String>  inPortNames;
	/**
	 * Name of the only output port; the first constructor gives it empty data and calcOutputShape
	 * replaces it.
	 */
	public static String outPort = "output";	

	/**
	 * Registers the strides first, then opens as many input ports as Calc.vecProduct gives for
	 * them, each with empty SbData, so no shape is known until the ports are filled and
	 * calcOutputShape runs.
	 */
	public MixerSb(String tag,  List<Integer> strideList) {
		super(tag);
		setStrideList(strideList);
		int nofInputs = Calc.vecProduct(strideList);
		inPortNames = new ArrayList<>();
		for (int idx=0; idx < nofInputs; idx++) {
			String portName = "input" + idx;
			inPortNames.add(portName);
			setInPort(portName, new SbData());
		}
		setOutPort(outPort, new SbData());
	}
	
	/**
	 * Ports are filled in list order, so inputs.get(i) lands on input i; the assertion runs before
	 * any port is overwritten, and the output shape is computed last because it reads every filled
	 * port.
	 */
	public MixerSb(String tag,  List<Integer> strideList, List<SbData> inputs) {
		this(tag, strideList);
		int nofInputs = Calc.vecProduct(strideList);
		TestOptions.getInstance().assertion(nofInputs == inputs.size(),
			"number of inputs must be equal to strideList product");
		for (int idx=0; idx < nofInputs; idx++) {
			setInPort(inPortNames.get(idx), inputs.get(idx));
		}
		calcOutputShape();
	}
	
	/**
	 * Takes the stride list and port-name list objects from other instead of building new lists,
	 * so a change to either list through one box is seen through the other.
	 */
	public MixerSb(MixerSb other) {
		super(other);
		strideList = other.getStrideList();
		inPortNames = other.getInPortNames();
	}	
	
	//--------------------------------------------------
	// SbBox interface
	//--------------------------------------------------
	@Override
	public MixerSb copy() {
		return new MixerSb(this);
	}

	@Override
	public void calcOutputShape() {
		
		List<Integer> strideList = getStrideList();	
		// The dim count comes from input0's mantissa. The check below requires one stride per dim,
		// and because it sits in a loop starting at input 1 it is made only when there are at
		// least two inputs.
		int nofDim = ((SbData)getPortData(inPortNames.get(0))).getMant().getNumOfDim();
		int nofInputs = Calc.vecProduct(strideList);
		
		// assertions
		for(int idx=1; idx < nofInputs; idx++) {
			TestOptions.getInstance().assertion(nofDim == strideList.size(),
						"stride length must be equal to number of dim", 
						"MixerSb.calcOutputShape");
		}	
		
		// check dims, if stride of dim is different from 1, then all inputs shall have exps=ones
		for(int dimIdx=0; dimIdx < nofDim; dimIdx++) {
			int stride = strideList.get(dimIdx);
			// With stride 1 only offset 0 is summed below, so the output keeps input0's size in
			// this dim and every mantissa must match it; any larger stride instead requires each
			// input's exponent size in this dim to be 1.
			if(stride == 1) {
				// find out what is the dim size in input0 mant in this dim and verify inputs have the same
				int expectedDimSize = ((SbData)getPortData(inPortNames.get(0))).getMant().getDimSizes(dimIdx);
				for(int idx=1; idx < nofInputs; idx++) {
					int curDimMantSize = ((SbData)getPortData(inPortNames.get(idx))).getMant().getDimSizes(dimIdx);
					TestOptions.getInstance().assertion(expectedDimSize == curDimMantSize,
							"dim Size of all inputs must be equal when stride=1", 
							"MixerSb.calcOutputShape");
				}
			}
			else {
				for(int idx=0; idx < nofInputs; idx++) {
					// examine all exps in this dim, shall be ones 
					int curDimExpSize = ((SbData)getPortData(inPortNames.get(idx))).getExp().getDimSizes(dimIdx);
					TestOptions.getInstance().assertion(curDimExpSize == 1,
							"exp must be equal to 1 when stride is different from 1", 
							"MixerSb.calcOutputShape");
				}
			}
			
		}
		
		// compute mant shape
		List<Integer> outMantDimSizes = new ArrayList<>();
		// nofPrevInputs is the product of the strides of the dims already handled, so offsetIdx *
		// nofPrevInputs picks the inputs lying along this dim; with strides [2,3], dim 0 sums
		// inputs 0 and 1, then dim 1 sums inputs 0, 2 and 4.
		int nofPrevInputs = 1;
		for (int dimIdx=0; dimIdx < nofDim; dimIdx++) {
			int stride = strideList.get(dimIdx);
			int outMantSize = 0;
			for (int offsetIdx=0; offsetIdx < stride; offsetIdx++) {
				int inputIdx = offsetIdx * nofPrevInputs;
				outMantSize += ((SbData)getPortData(inPortNames.get(inputIdx))).getMant().getDimSizes(dimIdx);
			}
			outMantDimSizes.add(outMantSize);
			nofPrevInputs = nofPrevInputs * stride;
		}
		// The exponent shape is taken from input0 alone; the checks above force exponent size 1 in
		// every dim whose stride is not 1.
		Shape outExpShape = ((SbData)getPortData(inPortNames.get(0))).getExp();
		SbData output = new SbData(new Shape(outMantDimSizes), new Shape(outExpShape));
		setOutPort(outPort, output);
	}

	@Override
	public MixerTdb toTdBox() {
		// 1 - build stride list and input descriptors list
		List<Integer> strideListTdb = new ArrayList<>();
		// Starts at dim 1, so the stride of dim 0 is not passed on. With strides [1,2,2] the
		// MixerTdb gets [2,2] and descriptors for as many inputs as Calc.vecProduct gives for that
		// list, taken from input0 upward.
		for (int dimIdx=1; dimIdx < getStrideList().size(); dimIdx++) {
			strideListTdb.add(getStrideList().get(dimIdx));
		}
		int nofInputs = Calc.vecProduct(strideListTdb);
		List<EtensorDescriptor> inputDescs = new ArrayList<>();
		for(int i=0; i < nofInputs; i++) {
			inputDescs.add(new EtensorDescriptor((SbData)this.getPortData(getInPortName(i))));
		}

		// 2 - create mixer tdb
		MixerTdb mixerTdb = new MixerTdb(getTag(), strideListTdb, inputDescs);
		return mixerTdb;
	}
	
	//--------------------------------------------------
	// getters and setters
	//--------------------------------------------------
	public List<Integer> getStrideList() {
		return strideList;
	}

	/**
	 * Stores the list both as the strideList param and in the field, so the param map and
	 * getStrideList agree; the first constructor calls this before counting ports.
	 */
	public void setStrideList(List<Integer> strideList) {
		this.setParamData("strideList", new Param(strideList));
		this.strideList = strideList;
	}
	
	public List<String> getInPortNames() {
		return inPortNames;
	}

	public String  getInPortName(int index) {
		return getInPortNames().get(index);
	}
	
}
