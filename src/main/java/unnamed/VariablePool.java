package unnamed;

import java.util.Arrays;

/**
 * Creates the variables of the linear system and keeps them by id.
 */
public class VariablePool {

    /** The variables by id; a slot with no variable is null. **/
    public SolverVariable[] indexedVariables = new SolverVariable[32];
    private int nextId = 0;

    public SolverVariable createVariable(String name) {
        SolverVariable variable = new SolverVariable(nextId++, name);
        if (variable.id >= indexedVariables.length) {
            indexedVariables = Arrays.copyOf(indexedVariables, indexedVariables.length * 2);
        }
        indexedVariables[variable.id] = variable;
        return variable;
    }
}
