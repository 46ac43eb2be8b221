package app.pos.callback;

/**
 * @Describe extended action callback
 */
public interface ExtendedActionListener extends ActionListener {
}
