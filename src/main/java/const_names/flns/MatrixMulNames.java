package const_names.flns;

/**
 * Named as the convolution it runs as: the first operand is the ifmap, the second (input1) the
 * coeff; either may be a const.
 */
public class MatrixMulNames extends RegConvNames {
    public static final MatrixMulNames INSTANCE = new MatrixMulNames();

    protected MatrixMulNames() {
    }

    public String getInput1Name() {
        return getCoeffName();
    }
}
