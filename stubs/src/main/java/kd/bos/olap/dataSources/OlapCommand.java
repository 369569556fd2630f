// Stand-in for the platform type kd.bos.olap.dataSources.OlapCommand: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.Map;

import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {
    private final OlapConnection connection;
    private final CommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, CommandInfo commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    public void executeNonQuery() {
        if (!(commandInfo instanceof MetadataCommandInfo)) {
            throw new OlapServerRuntimeException("not a metadata command: " + commandInfo);
        }
        OlapServer.executeMetadata((MetadataCommandInfo) commandInfo);
    }

    public Map<String, String> executeFunction() {
        if (!(commandInfo instanceof FunctionCommandInfo)) {
            throw new OlapServerRuntimeException("not a function command: " + commandInfo);
        }
        return OlapServer.cube(connection.getCatalog()).function((FunctionCommandInfo) commandInfo);
    }

    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        if (!(commandInfo instanceof SelectCommandInfo)) {
            throw new OlapServerRuntimeException("not a select command: " + commandInfo);
        }
        return OlapServer.cube(connection.getCatalog()).select((SelectCommandInfo) commandInfo);
    }

    public OlapDataWriter CreateWriter() {
        if (!(commandInfo instanceof SaveCommandInfo)) {
            throw new OlapServerRuntimeException("not a save command: " + commandInfo);
        }
        return new OlapDataWriter(OlapServer.cube(connection.getCatalog()), (SaveCommandInfo) commandInfo);
    }
}
