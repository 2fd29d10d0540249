/*
 * Checks the geometry of a kernel-based operation. The padded input must be at least as large as
 * the kernel, and each padding side goes through checkParamInRange with bounds 0 and 1024. The
 * kernel height must be at least 1. Unless input slicing is allowed, stride must tile the padded
 * input exactly.
 */
package network.parser.validation;

import network.parser.general.Validation;

public class GeneralValidation {
    public static void KernelBasedValidate(int H, int W, int kH, int kW, int phTop, int phLow, int pwLeft, int pwRight, int sH, int sW, boolean inputSliceAllow) {
        //check correctness of inputs

        // ph and pw are summed to consider asymmetric padding
        int zpH = phLow + phTop;
        int zpW = pwLeft + pwRight;
        int maxPaddingSize = 1024;

        Validation.checkParamsBiggerEqual("heightPadded", H + zpH, "kernelHeight", kH);
        Validation.checkParamsBiggerEqual("widthPadded", W + zpW, "kernelWidth", kW);
        Validation.checkParamsBiggerEqual("kernelHeight", kH, "1", 1);

        Validation.checkParamInRange("phLow", phLow, 0, maxPaddingSize);
        Validation.checkParamInRange("phTop", phTop, 0, maxPaddingSize);
        Validation.checkParamInRange("pwLeft", pwLeft, 0, maxPaddingSize);
        Validation.checkParamInRange("pwRight", pwRight, 0, maxPaddingSize);


        // stride alignment is only enforced when slicing of inputs is not allowed
        if ((kH >= sH && kW >= sW || kH > 1 && kW > 1) && !inputSliceAllow) {
            Validation.exception((Math.floorMod(H+zpH-kH, sH) == 0), "illegal configuration of KernelBased operation ! " +
                    "H=" + H + ",zpH=" + zpH + ",kH=" + kH + ",sH=" + sH + ", condition is not fulfilled: Math.floorMod(H+zpH-kH,sH)!=0");
            Validation.exception((Math.floorMod(W+zpW-kW, sW) == 0), "illegal configuration of KernelBased operation ! " +
                    "W=" + W + ",zpW=" + zpW + ",kW=" + kW + ",sW=" + sW + ", condition is not fulfilled: Math.floorMod(W+zpW-kW,sW)!=0");
        }
    }
}
