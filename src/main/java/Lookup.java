/**
 * Maps an integer parameter to a result and reports errors by label number.
 */
public interface Lookup {

    int lookup(int param);

    void showError(int label);

}
