// Stands in for the game's native code, which cannot be had here: the shadows beside this file
// record every native call that the facades make, for the tests to read.
package nativeside;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeCalls {
    /** Every native call in order: its name, then its arguments. Tests read and clear it. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<Object[]>());

    private NativeCalls() {}

    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        CALLS.add(call);
    }

    /** The arguments of each recorded call of that name, in order. */
    public static List<Object[]> of(String name) {
        List<Object[]> found = new ArrayList<>();
        synchronized (CALLS) {
            for (Object[] call : CALLS) {
                if (call[0].equals(name)) {
                    Object[] args = new Object[call.length - 1];
                    System.arraycopy(call, 1, args, 0, args.length);
                    found.add(args);
                }
            }
        }
        return found;
    }
}
