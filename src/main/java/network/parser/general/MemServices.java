package network.parser.general;

public class MemServices {
    // calculate the required pad in order to divide a value by a certain num
    public static int getPadRequired(int num, int divide) {
        if (num % divide == 0)
            return 0;
        return divide - (num % divide);
    }

    public static int roundUp(int num, int divide) {
        return num + getPadRequired(num, divide);
    }

    /**
     * Example: ceilDiv(70, 32) = roundUp 96 / 32 = 3.
     */
    public static int ceilDiv(int num, int divisor) {
        return roundUp(num, divisor) / divisor;
    }

    /**
     * One vector unit is 32 bytes, the same unit the FlnInfoGraph constructors divide by.
     */
    public static Integer vecToByte(int size) {
        return size * 32;
    }
}
