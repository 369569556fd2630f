// Stand-in for the platform type kd.fi.bd.util.flex.FlexDefaultValueBatchReader: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.flex;

public class FlexDefaultValueBatchReader {
}
