package unnamed;

import java.util.ArrayList;

/**
 * A variable of the linear system. Its id is its index in {@link VariablePool#indexedVariables}.
 */
public class SolverVariable {

    public final int id;
    public final String name;
    /** How many rows hold this variable. **/
    public int usageInRowCount = 0;
    /** The rows this variable appears in, each once. **/
    public final ArrayList<ConstraintRow> rows = new ArrayList<>();

    public SolverVariable(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public final void addToRow(ConstraintRow row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public final void removeFromRow(ConstraintRow row) {
        rows.remove(row);
    }

    @Override
    public String toString() {
        return name + "#" + id;
    }
}
