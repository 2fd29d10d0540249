/*
 * Declares resize decisions: promote-shift enabling, multiple-input disabling, and crop-resize
 * output signedness and exponent.
 */
package evsaTec.advisors.common.flns.resize;

public interface AdvisorInterface {
    boolean promoteShiftEn(int lutIfExpOut);
    boolean multipleInputsDis(boolean enablePad);
    boolean cropResizeOutUnsigned(boolean isUnsignedIfmap);
    int cropResizeOutExp(int choppedExp, int choppedData);
}
