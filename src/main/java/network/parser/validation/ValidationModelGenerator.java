/*
 * Validates a whole network when constructed. Each fln gets the validator registered for its type
 * and runs it with the overlap check on. The first failure ends the loop and is rethrown with the
 * fln id and its layers prepended to the message.
 */
package network.parser.validation;

import dsp.logic.FlnInfoLogic;
import dsp.logic.LogicModelPerNetwork;

import network.parser.general.ValidationException;
import network.parser.nw.FlnSelectorMap;

public class ValidationModelGenerator {
    public ValidationModelGenerator(LogicModelPerNetwork logicModelPerNetwork) throws RuntimeException {
        for (FlnInfoLogic flnLogicInfo : logicModelPerNetwork.getFlnInfoLogicList()) {
            FlnValidation validation = FlnSelectorMap.getFlnValidationByType(flnLogicInfo.getFlnType());
            try{
                validation.exec(
                        flnLogicInfo,
                        true
                );
            } catch (ValidationException e) {
                String newMsg = "FlnId:" + flnLogicInfo.getDnnConvFlnId() + " Layers:" + flnLogicInfo.getLayersOfFln() +
                        " Error:" + e.getLocalizedMessage();
                ValidationException newE = new ValidationException(newMsg);
                newE.setStackTrace(e.getStackTrace());
                // The rebuilt exception keeps the original stack trace and is wrapped once more,
                // so the prefixed message sits in the cause of the thrown ValidationException.
                throw new ValidationException(newE);
            } catch (Throwable e) {
                String newMsg = "FlnId:" + flnLogicInfo.getDnnConvFlnId() + " Layers:" + flnLogicInfo.getLayersOfFln() +
                        " Error:" + e.getLocalizedMessage();
                RuntimeException newE = new RuntimeException(newMsg);
                newE.setStackTrace(e.getStackTrace());
                throw new RuntimeException(newE);
            }

        }
    }
}
