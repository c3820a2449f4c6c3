public interface Lookup {

    int lookup(int param);

    void apply(int param);

}
