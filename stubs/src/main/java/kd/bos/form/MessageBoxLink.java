// Stand-in for the platform type kd.bos.form.MessageBoxLink: not the real platform, only what the general ledger calls.
package kd.bos.form;

public class MessageBoxLink {
    private int index;
    private String url;
    private String value;
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
