package app.pos.callback;

import com.dralero.oversea.libpos.model.ActionResult;

/**
 * @Describe action callback
 */
public interface ActionListener {
    void onResult2(ActionResult ar);

    void onFinished();

}
