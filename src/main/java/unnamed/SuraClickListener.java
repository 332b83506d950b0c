package unnamed;

/** Told by SuraListAdapter when a row's download button is pressed. */
public interface SuraClickListener {
    void onSuraClick(int position);
}
