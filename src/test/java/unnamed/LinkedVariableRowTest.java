/*
 * Plain JUnit tests cover LinkedVariableRow, the variable list of a ConstraintRow, using variables
 * made by a VariablePool. They check that add keeps entries in variable order, sums coefficients
 * and drops near-zero results, and that each variable's rows list and usageInRowCount follow. They
 * also check that a removed slot is reused before the capacity grows from 8 to 16. Finally they
 * check substitution of another row's definition, then invert and divideByAmount.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class LinkedVariableRowTest {

    private final VariablePool pool = new VariablePool();
    private final ConstraintRow row = new ConstraintRow(pool);
    /**
     * The cast holds for a row built this way; the tests also read its capacity and variableIds
     * fields directly.
     */
    private final LinkedVariableRow vars = (LinkedVariableRow) row.variables;

    private SolverVariable[] create(int count) {
        SolverVariable[] v = new SolverVariable[count];
        for (int i = 0; i < count; i++) {
            v[i] = pool.createVariable("v" + i);
        }
        return v;
    }

    /**
     * Checks the size, the variable at each position by identity and each coefficient within 1e-6.
     */
    private void assertRow(SolverVariable[] expected, float... coefficients) {
        assertEquals(expected.length, vars.getSize());
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], vars.getVariable(i));
            assertEquals(coefficients[i], vars.getCoefficientAt(i), 1e-6f);
        }
    }

    @Test
    public void addKeepsIdOrderSumsAndUnlinksNearZero() {
        SolverVariable[] v = create(4);
        vars.add(v[2], 3f, true);
        vars.add(v[0], 1f, true);
        vars.add(v[1], 2f, true);
        // 0.0005 is treated as zero: v3 is never stored and its usage count stays 0.
        vars.add(v[3], 0.0005f, true);
        assertRow(new SolverVariable[] {v[0], v[1], v[2]}, 1f, 2f, 3f);
        assertEquals(Collections.singletonList(row), v[0].rows);
        assertEquals(0, v[3].usageInRowCount);

        // v1 becomes 2 + 0.5 = 2.5, and v0 becomes 1 - 0.9995 = 0.0005, which is dropped like v3
        // above and unlinked from v0.
        vars.add(v[1], 0.5f, true);
        vars.add(v[0], -0.9995f, true);
        assertRow(new SolverVariable[] {v[1], v[2]}, 2.5f, 3f);
        assertFalse(vars.hasVariable(v[0]));
        assertEquals(0, v[0].usageInRowCount);
        assertTrue(v[0].rows.isEmpty());

        // put replaces 3 with 7 instead of adding, and the usage count stays 1.
        vars.put(v[2], 7f);
        assertEquals(7f, vars.get(v[2]), 0f);
        assertEquals(1, v[2].usageInRowCount);
    }

    @Test
    public void removeFreesSlotThenGrowsPastEight() {
        SolverVariable[] v = create(10);
        // Coefficients 1 to 8 for v0 to v7 fill the initial capacity of 8.
        for (int i = 0; i < 8; i++) {
            vars.add(v[i], i + 1, true);
        }
        // removeVariable answers the removed coefficient: v3 was added with 3 + 1 = 4.
        assertEquals(4f, vars.removeVariable(v[3], true), 0f);
        assertTrue(v[3].rows.isEmpty());
        assertEquals(7, vars.getSize());

        // v9 takes the freed slot 3, so the capacity stays 8.
        vars.put(v[9], 10f);
        assertEquals(8, vars.capacity);
        assertEquals(9, vars.variableIds[3]);

        // The ninth entry doubles the capacity to 16 and lands in slot 8, yet getVariable still
        // yields v3 at position 3, so reads follow variable order, not slot order.
        vars.add(v[3], 4f, true);
        assertEquals(16, vars.capacity);
        assertEquals(3, vars.variableIds[8]);
        SolverVariable[] expected = Arrays.copyOf(v, 9);
        expected[8] = v[9];
        assertRow(expected, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 10f);
    }

    @Test
    public void updateFromRowSubstitutesThenInvertAndDivide() {
        SolverVariable[] v = create(3);
        SolverVariable a = v[0], b = v[1], x = v[2];
        ConstraintRow other = new ConstraintRow(pool);
        // other defines x = a + 3b.
        other.variable = x;
        other.variables.add(a, 1f, true);
        other.variables.add(b, 3f, true);
        vars.add(x, 2f, true);

        // Replacing 2x with 2(a + 3b) gives 2a + 6b, and the answer is x's old coefficient, 2.
        assertEquals(2f, vars.updateFromRow(other, true), 0f);
        assertRow(new SolverVariable[] {a, b}, 2f, 6f);
        assertTrue(x.rows.isEmpty());
        assertEquals(0, x.usageInRowCount);
        // a was linked to other first, then to this row; b is counted in both rows.
        assertEquals(Arrays.asList(other, row), a.rows);
        assertEquals(2, b.usageInRowCount);

        // Negating gives -2a - 6b, and dividing by 4 gives -0.5a - 1.5b.
        vars.invert();
        vars.divideByAmount(4f);
        assertRow(new SolverVariable[] {a, b}, -0.5f, -1.5f);
    }
}
