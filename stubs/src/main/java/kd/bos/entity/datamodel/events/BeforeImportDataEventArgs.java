// Stand-in for the platform type kd.bos.entity.datamodel.events.BeforeImportDataEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends java.util.EventObject {
    private Map<String, Object> sourceData = new HashMap<>();
    private Map<String, Object> option = new HashMap<>();
    private boolean cancel;
    private Map<Integer, List<String>> cancelMessages = new HashMap<>();

    public Map<String, Object> getSourceData() { return sourceData; }
    public void setSourceData(Map<String, Object> sourceData) { this.sourceData = sourceData; }
    public Map<String, Object> getOption() { return option; }
    public void setOption(Map<String, Object> option) { this.option = option; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public Map<Integer, List<String>> getCancelMessages() { return cancelMessages; }
    public void setCancelMessages(Map<Integer, List<String>> cancelMessages) { this.cancelMessages = cancelMessages; }

    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public void setCancelMessages(int startRow, int endRow, List<String> messages) {
        for (int i = startRow; i <= endRow; i++) {
            cancelMessages.computeIfAbsent(i, k -> new ArrayList<>()).addAll(messages);
        }
    }

    public void addCancelMessage(int startRow, int endRow, String message) {
        List<String> one = new ArrayList<>();
        one.add(message);
        setCancelMessages(startRow, endRow, one);
    }

    private String cancelMessage;

    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
