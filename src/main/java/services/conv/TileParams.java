/*
 * Describes one tile as offsets, increments and lengths along height and width, plus a convolution
 * type. The six geometry values round-trip through a string-keyed Param map, but the type is not
 * part of that map. Public fields and getters and setters reach the same state, so a change
 * through either path is seen by both.
 */
package services.conv;

import dsp.common.Param;

import java.util.LinkedHashMap;
import java.util.Map;

public class TileParams {
	public int hOffset;
	public int wOffset;
	public int hInc, wInc;
	public int hLength;
	public int wLength;
	
	/**
	 * Defaults to CONV2D and changes only through the seven-argument constructor, the copy
	 * constructor or setConvType.
	 */
	private ConvTypeEnum convType = ConvTypeEnum.CONV2D;
	
	/**
	 * Key names shared by toParam and fromParam; changing one changes the map format in both
	 * directions.
	 */
	public static final String hOffsetName = "hOffset";
	public static final String wOffsetName = "wOffset";
	public static final String hIncName = "hInc";
	public static final String wIncName = "wInc";
	public static final String hLengthName = "hLength";
	public static final String wLengthName = "wLength";

	/**
	 * Leaves convType at its CONV2D default.
	 */
	public TileParams(int hOffset, int wOffset, int hInc, int wInc, int hLength, int wLength) {
		super();
		this.hOffset = hOffset;
		this.wOffset = wOffset;
		this.hInc = hInc;
		this.wInc = wInc;
		this.hLength = hLength;
		this.wLength = wLength;
	}
	
	/**
	 * Copies all seven fields including convType; a null argument throws NullPointerException.
	 */
	public TileParams(TileParams other) {
		this.hOffset = other.hOffset;
		this.wOffset = other.wOffset;
		this.hInc = other.hInc;
		this.wInc = other.wInc;
		this.hLength = other.hLength;
		this.wLength = other.wLength;
		this.convType = other.convType;
	}
	
	public TileParams(int hOffset, int wOffset, int hInc, int wInc, int hLength, int wLength, ConvTypeEnum convT) {
		super();
		this.hOffset = hOffset;
		this.wOffset = wOffset;
		this.hInc = hInc;
		this.wInc = wInc;
		this.hLength = hLength;
		this.wLength = wLength;
		this.convType = convT;
	}
	
	public ConvTypeEnum getConvType() {
		return convType;
	}

	public void setConvType(ConvTypeEnum convType) {
		this.convType = convType;
	}

	/**
	 * Writes the six geometry values in insertion order. convType is left out, so it is lost on a
	 * round trip through fromParam.
	 */
	public Map<String, Param> toParam(){
		Map<String, Param> param = new LinkedHashMap<String, Param>();
		
		param.put(hOffsetName, new Param(hOffset));
		param.put(wOffsetName, new Param(wOffset));
		param.put(hIncName, new Param(hInc));
		param.put(wIncName, new Param(wInc));
		param.put(hLengthName, new Param(hLength));
		param.put(wLengthName, new Param(wLength));
		
		return param;
	}

	public int gethOffset() {
		return hOffset;
	}

	public void sethOffset(int hOffset) {
		this.hOffset = hOffset;
	}

	public int getwOffset() {
		return wOffset;
	}

	public void setwOffset(int wOffset) {
		this.wOffset = wOffset;
	}

	public int gethInc() {
		return hInc;
	}

	public void sethInc(int hInc) {
		this.hInc = hInc;
	}

	public int getwInc() {
		return wInc;
	}

	public void setwInc(int wInc) {
		this.wInc = wInc;
	}

	public int gethLength() {
		return hLength;
	}

	public void sethLength(int hLength) {
		this.hLength = hLength;
	}

	public int getwLength() {
		return wLength;
	}

	public void setwLength(int wLength) {
		this.wLength = wLength;
	}
	
	/**
	 * Rebuilds through the six-argument constructor, so the result's convType is always CONV2D. A
	 * missing key makes get return null, and getInt then throws NullPointerException.
	 */
	public static TileParams fromParam(Map<String, Param> params) {
		int hOffset = params.get(hOffsetName).getInt();
		int wOffset = params.get(wOffsetName).getInt();
		int hInc = params.get(hIncName).getInt();
		int wInc = params.get(wIncName).getInt();
		int hLength = params.get(hLengthName).getInt();
		// hWidth holds the wLengthName entry and goes into the wLength position of the
		// constructor.
		int hWidth = params.get(wLengthName).getInt();

		return new TileParams(hOffset, wOffset, hInc, wInc, hLength, hWidth);
	}

	@Override
	public String toString() {
		return "TileParams [hOffset=" + hOffset + ", wOffset=" + wOffset + ", hInc=" + hInc + ", wInc=" + wInc + ", hLength="
		       + hLength + ", wLength=" + wLength + "]";
	}
	
	
}
