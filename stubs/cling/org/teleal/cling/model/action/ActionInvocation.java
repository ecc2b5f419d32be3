/*
 * Part of stubs/cling, a small working replacement for the UPnP library Cling 1.0 (which no
 * registry serves) with only what HiShare calls: not the library itself.
 */
package org.teleal.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Action;

/** One call of an action: its input values, and the output values of the answer. */
public class ActionInvocation {
    private final Action action;
    private final Map<String, String> input = new LinkedHashMap<String, String>();
    private final Map<String, String> output = new LinkedHashMap<String, String>();

    public ActionInvocation(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public void setInput(String name, Object value) {
        input.put(name, String.valueOf(value));
    }

    public Map<String, String> getInput() {
        return input;
    }

    public void setOutput(String name, String value) {
        output.put(name, value);
    }

    /** @return the output value of that name, or null */
    public String getOutput(String name) {
        return output.get(name);
    }
}
