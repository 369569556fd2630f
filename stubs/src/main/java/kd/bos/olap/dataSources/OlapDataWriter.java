// Stand-in for the platform type kd.bos.olap.dataSources.OlapDataWriter: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** Buffers rows (measure values first, then the save command's dimensions) until flush writes them. */
public class OlapDataWriter {
    private final OlapServer.Cube cube;
    private final SaveCommandInfo info;
    private final List<Object[]> buffer = new ArrayList<>();

    OlapDataWriter(OlapServer.Cube cube, SaveCommandInfo info) {
        this.cube = cube;
        this.info = info;
    }

    public void setValues(Object[] values) {
        buffer.add(values.clone());
    }

    public void flush() {
        for (Object[] row : buffer) {
            cube.write(info, row);
        }
        buffer.clear();
    }
}
