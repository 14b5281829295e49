/*
 * A list of parameters. find returns the first one whose name matches, ignoring case, or null when
 * none does.
 */
package LanteRio;

import java.util.ArrayList;

public class ParameterList extends ArrayList<Parameter> {
    public Parameter find(String name) {
        for (Parameter parameter : this) {
            if (parameter.getName().equalsIgnoreCase(name))
                return parameter;
        }
        return null;
    }
}
