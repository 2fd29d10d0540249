/*
 * Holds four integers (kH, kW, ichs32, ochs8), which are set at construction and can be exported
 * as a Param map. No setters exist, so after construction the values change only through direct
 * field access inside the package.
 */
package services.conv;

import dsp.common.Param;

import java.util.LinkedHashMap;
import java.util.Map;

// Stores the parameters which define a unique implementation of a conv routine
public class ConvRoutineParams {
	/**
	 * Package-private, so code in services.conv can read and write these fields without the
	 * getters.
	 */
	int kH;
	int kW;
	int ichs32;
	int ochs8;
	
	public ConvRoutineParams(int kH, int kW, int ichs32, int ochs8) {
		this.kH = kH;
		this.kW = kW;
		this.ichs32 = ichs32;
		this.ochs8 = ochs8;
	}
	
	/**
	 * A null argument leaves all four fields at 0 instead of throwing.
	 */
	public ConvRoutineParams(ConvRoutineParams convRoutineParams) {
		if (convRoutineParams != null) {
			this.kH = convRoutineParams.getkH();
			this.kW = convRoutineParams.getkW();
			this.ichs32 = convRoutineParams.getIchs32();
			this.ochs8 = convRoutineParams.getOchs8();
		}
	}
	 public int getkH() {
		 return kH;
	 }
	 
	 public int getkW() {
		 return kW;
	 }
	 
	 public int getIchs32() {
		 return ichs32;
	 }
	 
	 public int getOchs8() {
		 return ochs8;
	 }
	 
	 /**
	  * Keys carry the class name as a prefix, so this map can be merged with other parameter maps
	  * without its short names colliding; insertion order is kept.
	  */
	 public Map<String, Param> toParam() {
			Map<String, Param> param = new LinkedHashMap<String, Param>();
			param.put("ConvRoutineParams.kH", new Param(kH));
			param.put("ConvRoutineParams.kW", new Param(kW));
			param.put("ConvRoutineParams.ichs32", new Param(ichs32));
			param.put("ConvRoutineParams.ochs8", new Param(ochs8));

			return param;
		}
}
