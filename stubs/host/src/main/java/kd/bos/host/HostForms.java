// Stand-in for the platform's runtime (no such platform class): the host's form commands (open, set, click, item, select, do, confirm, return, query, view).
package kd.bos.host;

import java.io.PrintStream;

public class HostForms {
    private final PrintStream out;

    public HostForms(PrintStream out) {
        this.out = out;
    }

    /** Runs a form command; false when the command is not a form command. */
    public boolean run(String command, String rest) {
        return false;
    }
}
