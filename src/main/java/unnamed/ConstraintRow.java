package unnamed;

/**
 * A row of the linear system: its own variable and the sparse list of the variables it holds.
 */
public class ConstraintRow {

    /** The variable this row defines, substituted by {@link RowVariables#updateFromRow}. **/
    public SolverVariable variable = null;
    /** The variables of this row with their coefficients. **/
    public final RowVariables variables;

    public ConstraintRow(VariablePool pool) {
        variables = new LinkedVariableRow(this, pool);
    }

    /** The variables of a row with their coefficients. **/
    public interface RowVariables {
        void clear();

        float get(SolverVariable v);

        void add(SolverVariable v, float value, boolean removeVar);

        boolean hasVariable(SolverVariable v);

        float updateFromRow(ConstraintRow anotherRow, boolean removeFromDefinition);

        void put(SolverVariable v, float value);

        float removeVariable(SolverVariable v, boolean removeFromDefinition);

        void invert();

        void divideByAmount(float amount);

        int getSize();

        SolverVariable getVariable(int index);

        float getCoefficientAt(int index);
    }
}
