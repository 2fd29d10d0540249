package network.parser.general;

/**
 * Inputs built by FlnInfoFxp.transformDescUseSerInfo are always marked Dynamic.
 */
public enum DataType {
	/**
	 * Sizes of tensors in this layer may change at runtime
	 */
	Dynamic,
	/**
	 * Sizes of tensors in this layer are fixed
	 */
	Static
}
