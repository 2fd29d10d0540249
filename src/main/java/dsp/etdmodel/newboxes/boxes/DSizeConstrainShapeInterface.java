package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

/**
 * A box whose dims may be united (and split back after it), each input united in relation to
 * the main port's unite.
 */
public interface DSizeConstrainShapeInterface {

    DBox getDBox();

    List<List<Integer>> getListOfUnitableDims();

    DTensorDesc getMainDescToUniteBy();

    List<Integer> getMainShapeToUniteBy();

    int getMaxNumOfDim();

    /**
     * The dims of the input that unite along with the main unite, (-1,-1) when the input keeps
     * its shape.
     */
    Tuple2<Integer, Integer> getInputsDimsToUniteInRelationToMainUnite(String inputName, Tuple2<Integer, Integer> mainDimsToUnite);

    /**
     * The unites of an input of inputShape that go with the main input's unites.
     */
    NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String inputName, List<Integer> inputShape, NewShapeParams mainNewShape);

    void updateListsAfterUnite(Tuple2<Integer, Integer> dimsToUnite);
}
