package network.parser.logicToPhysical.flnL2P.common.services.tools;

import dsp.common.enums.TensorLayout;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.List;
import java.util.Map;

/**
 * This class performs manipulations of C,H,W order inside C dimension for all inputs, constants and outputs
 * of FlnInfoLogic.
 */
public class ChwToHwcflnLogicConvert {

    /**
     * This method creates copy of passed flnInfoLogic and copies for each its data file
     * (inputs, constants and outputs) permuted data from CHW into HWC
     * @param flnInfoLogic       - input FlnInfoLogic
     * @param chwSupport         - interface for specific order of C dimension of layers (may vary for specific HW)
     * @return FlnInfoLogic after order transformation from CHW to HWC
     */
    public static FlnInfoLogic permuteCHWtoHWC(FlnInfoLogic flnInfoLogic, ChwSupport chwSupport){

        // The loops below touch only C_H_W and B_C_H_W entries. Tensors in any other layout keep
        // what the copy constructor gave them.
        FlnInfoLogic flnInfoLogicHWC = new FlnInfoLogic(flnInfoLogic); // create copy and set only inputs, outputs and constants

        // C_H_W becomes H_W_C and B_C_H_W becomes B_H_W_C. Both cases ask chwSupport for an order,
        // keyed by the tensor name.
        for (Map.Entry<String, TensorDescFlp> in : flnInfoLogic.getInputMap().entrySet())
            if (in.getValue().getTensorLayout().equals(TensorLayout.C_H_W))
                flnInfoLogicHWC.setInput(in.getKey(), TensorDescFlp.changeTensorDescLayout(in.getValue(), TensorLayout.H_W_C, chwSupport.getOrderToChangeLayoutFromCHWToHWC(in.getKey(), in.getValue())));
            else if (in.getValue().getTensorLayout().equals(TensorLayout.B_C_H_W))
                flnInfoLogicHWC.setInput(in.getKey(), TensorDescFlp.changeTensorDescLayout(in.getValue(), TensorLayout.B_H_W_C, chwSupport.getOrderToChangeLayoutFromCHWToHWC(in.getKey(), in.getValue())));

        // Outputs follow the same rule as inputs. Only the descriptor changes, since no data is
        // held here.
        for (Map.Entry<String, TensorDescFlp> out : flnInfoLogic.getOutputMap().entrySet())
            if (out.getValue().getTensorLayout().equals(TensorLayout.C_H_W))
                flnInfoLogicHWC.setOutput(out.getKey(), TensorDescFlp.changeTensorDescLayout(out.getValue(), TensorLayout.H_W_C, chwSupport.getOrderToChangeLayoutFromCHWToHWC(out.getKey(), out.getValue())));
            else if (out.getValue().getTensorLayout().equals(TensorLayout.B_C_H_W))
                flnInfoLogicHWC.setOutput(out.getKey(), TensorDescFlp.changeTensorDescLayout(out.getValue(), TensorLayout.B_H_W_C, chwSupport.getOrderToChangeLayoutFromCHWToHWC(out.getKey(), out.getValue())));

        // Constants hold data, so the values themselves are permuted with the order, not just the
        // descriptor's layout.
        for (Map.Entry<String, TensorFlp> constE : flnInfoLogic.getConstMap().entrySet())
            if (constE.getValue().getDesc().getTensorLayout().equals(TensorLayout.C_H_W)) {
                List<Integer> order = chwSupport.getOrderToChangeLayoutFromCHWToHWC(constE.getKey(), constE.getValue().getDesc());
                TensorFlp newTenFlp = TensorFlp.changeLayout(constE.getValue(), order, TensorLayout.H_W_C);
                flnInfoLogicHWC.setConst(constE.getKey(), newTenFlp);
            } else if (constE.getValue().getDesc().getTensorLayout().equals(TensorLayout.B_C_H_W)) {
                List<Integer> order = chwSupport.getOrderToChangeLayoutFromCHWToHWC(constE.getKey(), constE.getValue().getDesc());
                TensorFlp newTenFlp = TensorFlp.changeLayout(constE.getValue(), order, TensorLayout.B_H_W_C);
                flnInfoLogicHWC.setConst(constE.getKey(), newTenFlp);
            }
        // Entries are only read from the passed flnInfoLogic; all setters act on the copy.
        return flnInfoLogicHWC;
    }

}
