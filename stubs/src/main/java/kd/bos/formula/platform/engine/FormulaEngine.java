// Stand-in of the platform's formula engine: evaluates with commons-jexl3, registered functions callable by name.
package kd.bos.formula.platform.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).strict(true).silent(false).create();
    private static final Map<String, Object> FUNCTIONS = new LinkedHashMap<>();

    /** Makes the public methods of the provider callable in formulas by their names (the last one registered wins). */
    public static synchronized void registerFunctions(Object functions) {
        FUNCTIONS.put(null, functions);
        FUNCTIONS.put(functions.getClass().getSimpleName(), functions);
    }

    /** The value of the formula with the variables; an error in the formula throws. */
    public static synchronized Object runFormula(String formula, Map<String, Object> variables) {
        Map<String, Object> functions = new LinkedHashMap<>(FUNCTIONS);
        return JEXL.createExpression(formula).evaluate(new Context(variables, functions));
    }

    private static final class Context extends MapContext implements JexlContext.NamespaceResolver {
        private final Map<String, Object> functions;

        Context(Map<String, Object> variables, Map<String, Object> functions) {
            super(new LinkedHashMap<>(variables));
            this.functions = functions;
        }

        @Override
        public Object resolveNamespace(String name) {
            return functions.get(name);
        }
    }
}
