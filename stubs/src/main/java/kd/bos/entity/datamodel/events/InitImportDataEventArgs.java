// Stand-in for the platform type kd.bos.entity.datamodel.events.InitImportDataEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends java.util.EventObject {
    private List<Map<String, Object>> sourceDataList = new ArrayList<>();
    private Map<String, Object> option = new HashMap<>();
    private Map<Integer, List<String>> cancelMessages = new HashMap<>();

    public List<Map<String, Object>> getSourceDataList() { return sourceDataList; }
    public void setSourceDataList(List<Map<String, Object>> sourceDataList) { this.sourceDataList = sourceDataList; }
    public Map<String, Object> getOption() { return option; }
    public void setOption(Map<String, Object> option) { this.option = option; }
    public Map<Integer, List<String>> getCancelMessages() { return cancelMessages; }
    public void setCancelMessages(Map<Integer, List<String>> cancelMessages) { this.cancelMessages = cancelMessages; }

    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(source);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    /** The messages of a data that is not imported, under its index in the source data (its rows startRow..endRow). */
    public void setCancelMessages(int index, int startRow, int endRow, List<String> messages) {
        cancelMessages.computeIfAbsent(index, k -> new ArrayList<>()).addAll(messages);
    }

    public void addCancelMessage(int index, int startRow, int endRow, String message) {
        List<String> one = new ArrayList<>();
        one.add(message);
        setCancelMessages(index, startRow, endRow, one);
    }
}
