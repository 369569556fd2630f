// Stand-in for the platform type kd.bos.openapi.api.plugin.ApiSerializerPlugin: not the real platform, only what the general ledger calls.
package kd.bos.openapi.api.plugin;

public interface ApiSerializerPlugin {
    SerializerResult serialize(Object response, String accept, String contentType);
}
