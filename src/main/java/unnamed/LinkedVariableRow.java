/*
 * Stores one solver row's sparse map from variables to coefficients as a singly linked list. The
 * list is threaded through three parallel arrays, starts at head, and is kept in ascending
 * variable-id order. Inserts reuse slots that removeVariable marked -1, and the arrays double when
 * no slot is free. Linking a variable raises its usageInRowCount and calls addToRow with the
 * owning row; unlinking lowers the count and can call removeFromRow. Variables are read back
 * through pool.indexedVariables by their id.
 */
package unnamed;

import java.util.Arrays;

public class LinkedVariableRow implements ConstraintRow.RowVariables {

    /** Store the row variables id, this allows us to find it in the variable array **/
    public int[] variableIds;
    /** Store the row variables like a linked list where each entry holds the index of the next node **/
    public int[] nextIndex;
    /** Coefficients of a given row variable **/
    public float[] coefficients;
    /** How many variables does this row contain ? **/
    public int size = 0;
    /** The maximum of elements that can be contained in three arrays **/
    public int capacity;
    /** Index of the linked list first element **/
    public int head;
    /** The last position of the linked list (e.g the farthest index in arrays). **/
    public int tail;
    /**
     * Set once tail has reached the last array slot; from then on, tail marks a freed slot to try
     * rather than the next append position.
     */
    public boolean full;
    public SolverVariable lastVariable = null;
    /**
     * add ignores values strictly between -0.001 and 0.001, and any sum in that band is treated as
     * zero.
     */
    public static float EPSILON = 0.001f;
    /**
     * The ConstraintRow that is passed to addToRow and removeFromRow whenever a variable is linked
     * or unlinked.
     */
    public final ConstraintRow owner;
    /**
     * Resolves stored ids back to SolverVariable objects through its indexedVariables array.
     */
    public final VariablePool pool;

    public LinkedVariableRow(ConstraintRow owner, VariablePool pool) {
        capacity = 8;

        this.owner = owner;
        this.pool = pool;

        variableIds = new int[capacity];
        nextIndex = new int[capacity];
        coefficients = new float[capacity];

        head = -1;
        tail = -1;
        full = false;
    }

    @Override
    public final void clear() {
        // The walk is bounded by size as well as by the -1 link, so it stops after size nodes.
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            SolverVariable variable = pool.indexedVariables[variableIds[currentIndex]];
            if (variable != null) {
                variable.removeFromRow(owner);
            }

            currentIndex = nextIndex[currentIndex];
        }

        // Resetting head and tail makes the next insert write from index 0 again; usageInRowCount
        // is not changed here.
        head = -1;
        tail = -1;

        full = false;
        size = 0;
    }

    @Override
    public final float get(SolverVariable v) {
        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            // Linear scan over the list; an absent variable reads as coefficient 0.
            if (variableIds[currentIndex] == v.id) {
                return coefficients[currentIndex];
            }

            currentIndex = nextIndex[currentIndex];
        }

        return 0;
    }

    @Override
    public void add(SolverVariable v, float value, boolean removeVar) {
        // A near-zero addition is dropped entirely: the variable is neither linked nor counted.
        if (value > -EPSILON && value < EPSILON) {
            return;
        }

        // Empty list: the new variable becomes the head
        if (head == -1) {
            // With no nodes, slot 0 is reused as the head whatever its previous contents.
            head = 0;
            coefficients[head] = value;
            variableIds[head] = v.id;
            nextIndex[head] = -1;

            v.usageInRowCount++;
            v.addToRow(owner);

            size++;

            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    tail = variableIds.length - 1;
                    full = true;
                }
            }

            return;
        }

        //Keep track of previous index to insert next index here
        int currentIndex = head;
        int previousIndex = -1;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            if (variableIds[currentIndex] == v.id) {
                float newValue = coefficients[currentIndex] + value;
                // For example, an existing 0.5 plus -0.4995 gives 0.0005, which snaps to 0 and
                // unlinks the node.
                if (newValue > -EPSILON && newValue < EPSILON) {
                    newValue = 0;
                }
                coefficients[currentIndex] = newValue;

                if (newValue == 0) {
                    if (currentIndex == head) {
                        head = nextIndex[currentIndex];
                    } else {
                        // previousIndex is the last node with a smaller id; in the sorted list
                        // that is this node's predecessor.
                        nextIndex[previousIndex] = nextIndex[currentIndex];
                    }

                    if (removeVar) {
                        v.removeFromRow(owner);
                    }

                    if (full) {
                        tail = currentIndex;
                    }

                    v.usageInRowCount--;
                    size--;
                }

                return;
            }

            // Only smaller ids advance previousIndex, so it ends at the node after which v.id
            // belongs in ascending order.
            if (variableIds[currentIndex] < v.id) {
                previousIndex = currentIndex;
            }

            currentIndex = nextIndex[currentIndex];
        }

        // Slot choice happens in order: append after tail, reuse tail if the list is full and tail
        // was freed, scan for any -1 slot, and otherwise grow.
        int availableIndex = tail + 1;
        if (full) {
            if (variableIds[tail] == -1) {
                availableIndex = tail;
            } else {
                availableIndex = variableIds.length;
            }
        }

        // The scan runs only when some slot must be free, that is, when size is below the array
        // length.
        if (availableIndex >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableIndex = i;
                    break;
                }
            }
        }

        // Doubling example: with 8 slots all in use, capacity becomes 16 and the new entry goes to
        // index 8. Arrays.copyOf pads the grown arrays with zeros.
        if (availableIndex >= variableIds.length) {
            availableIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableIndex - 1;
            coefficients = Arrays.copyOf(coefficients, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndex = Arrays.copyOf(nextIndex, capacity);
        }

        variableIds[availableIndex] = v.id;
        coefficients[availableIndex] = value;
        // Splices the new node in after its predecessor, or makes it the head when every existing
        // id is larger.
        if(previousIndex != -1){
            nextIndex[availableIndex] = nextIndex[previousIndex];
            nextIndex[previousIndex] = availableIndex;
        }else{
            // No smaller id found: insert at the head
            nextIndex[availableIndex] = head;
            head = availableIndex;
        }

        v.usageInRowCount++;
        v.addToRow(owner);

        size++;
        if (!full) {
            tail++;
        }

        // tail is clamped to the last index and marked full, so later inserts take the reuse or
        // grow path.
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public boolean hasVariable(SolverVariable v) {
        if (head == -1) {
            return false;
        }

        int currentIndex = head;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            if (variableIds[currentIndex] == v.id) {
                return true;
            }
            currentIndex = nextIndex[currentIndex];
        }

        return false;
    }

    @Override
    public float updateFromRow(ConstraintRow anotherRow, boolean removeFromDefinition) {
        // Substitutes anotherRow's definition for its variable in this row. For example, if this
        // row has x:2 and anotherRow defines x with y:3, then x is removed, y gains 6, and 2 is
        // returned.
        SolverVariable pivotCandidate = anotherRow.variable;
        float pivotCoeff = this.get(pivotCandidate);

        this.removeVariable(pivotCandidate, removeFromDefinition);

        ConstraintRow.RowVariables vars = anotherRow.variables;
        // The size is taken once before the loop; each getVariable and get call walks anotherRow's
        // entries.
        for (int i = 0, numVar = vars.getSize(); i < numVar; i++) {
            SolverVariable var = vars.getVariable(i);
            float value = vars.get(var) * pivotCoeff;

            this.add(var, value, removeFromDefinition);
        }

        return pivotCoeff;
    }

    @Override
    public final void put(SolverVariable v, float value) {
        // An exact zero unlinks the variable and always calls removeFromRow; unlike add, no
        // epsilon band applies.
        if (value == 0) {
            removeVariable(v, true);
            return;
        }

        // Empty list: the new variable becomes the head
        if (head == -1) {
            head = 0;
            coefficients[head] = value;
            variableIds[head] = v.id;
            nextIndex[head] = -1;

            v.usageInRowCount++;
            v.addToRow(owner);

            size++;

            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    tail = variableIds.length - 1;
                    full = true;
                }
            }

            return;
        }

        int currentIndex = head;
        int previousIndex = -1;
        for (int i = 0; currentIndex != -1 && i < size; i++) {
            if (variableIds[currentIndex] == v.id) {
                // An existing entry is overwritten rather than summed, and its usage count is
                // unchanged.
                coefficients[currentIndex] = value;
                return;
            }

            if (variableIds[currentIndex] < v.id) {
                previousIndex = currentIndex;
            }
            currentIndex = nextIndex[currentIndex];
        }

        int availableIndex = tail + 1;
        if (full) {
            if (variableIds[tail] == -1) {
                availableIndex = tail;
            } else {
                availableIndex = variableIds.length;
            }
        }

        if (availableIndex >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableIndex = i;
                    break;
                }
            }
        }

        if (availableIndex >= variableIds.length) {
            availableIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableIndex - 1;
            coefficients = Arrays.copyOf(coefficients, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndex = Arrays.copyOf(nextIndex, capacity);
        }

        variableIds[availableIndex] = v.id;
        coefficients[availableIndex] = value;
        if(previousIndex != -1){
            nextIndex[availableIndex] = nextIndex[previousIndex];
            nextIndex[previousIndex] = availableIndex;
        }else{
            // No smaller id found: insert at the head
            nextIndex[availableIndex] = head;
            head = availableIndex;
        }

        v.usageInRowCount++;
        v.addToRow(owner);

        size++;
        if (!full) {
            tail++;
        }

        // Unlike add, put also sets full as soon as size reaches the array length.
        if (size >= variableIds.length) {
            full = true;
        }

        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public final float removeVariable(SolverVariable v, boolean removeFromDefinition) {
        if (lastVariable == v) {
            lastVariable = null; // Avoid keeping a reference to a removed variable
        }

        if (head == -1) {
            return 0;
        }

        int currentIndex = head;
        int previousIndex = -1;
        // previousIndex tracks every visited node here, so it is always the immediate predecessor
        // when the match is unlinked.
        for (int i = 0; currentIndex != -1 && i < size; i++) {

            if (variableIds[currentIndex] == v.id) {
                if (currentIndex == head) {
                    head = nextIndex[currentIndex];
                } else {
                    nextIndex[previousIndex] = nextIndex[currentIndex];
                }

                if (removeFromDefinition) {
                    v.removeFromRow(owner);
                }

                v.usageInRowCount--;
                size--;
                // Marking the slot -1 lets later inserts find it through the tail check or the
                // scan.
                variableIds[currentIndex] = -1;

                if (full) {
                    tail = currentIndex;
                }

                // Returns the removed coefficient, which stays in the array; an absent variable
                // gives 0.
                return coefficients[currentIndex];
            }

            previousIndex = currentIndex;
            currentIndex = nextIndex[currentIndex];
        }

        return 0;
    }

    @Override
    public void invert() {
        int currentIndex = head;
        for(int i = 0; currentIndex != -1 && i < size; i++){
            // Negates every coefficient in place and leaves list order unchanged.
            coefficients[currentIndex] = coefficients[currentIndex] * -1f;
            currentIndex = nextIndex[currentIndex];
        }
    }

    @Override
    public void divideByAmount(float amount) {
        int currentIndex = head;
        for(int i = 0; currentIndex != -1 && i < size; i++){
            // Float division, so an amount of 0 yields infinities or NaN instead of an exception.
            coefficients[currentIndex] = coefficients[currentIndex] / amount;
            currentIndex = nextIndex[currentIndex];
        }
    }

    @Override
    public String toString() {
        String result = "";
        int currentIndex = head;

        for (int i = 0; currentIndex != -1 && i < size; i++) {
            // Each entry prints as " -> coefficient : variable", in ascending id order.
            result += " -> ";
            result += coefficients[currentIndex] + " : ";
            result += "" + pool.indexedVariables[variableIds[currentIndex]];
            currentIndex = nextIndex[currentIndex];
        }

        return result;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public SolverVariable getVariable(int index) {
        int currentIndex = head;

        // Index i means the i-th node in ascending id order, reached by walking the links; past
        // the end, null is returned.
        for(int i = 0; currentIndex != -1 && i < size; i++){
            if(i == index) {
                return pool.indexedVariables[variableIds[currentIndex]];
            }

            currentIndex = nextIndex[currentIndex];
        }

        return null;
    }

    @Override
    public float getCoefficientAt(int index) {
        int currentIndex = head;

        // Same walk as getVariable, returning 0 when index is past the end.
        for(int i = 0; currentIndex != -1 && i < size; i++){
            if(i == index) {
                return coefficients[currentIndex];
            }
            currentIndex = nextIndex[currentIndex];
        }

        return 0f;
    }
}
