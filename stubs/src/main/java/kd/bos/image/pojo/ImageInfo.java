// Stand-in for the platform type kd.bos.image.pojo.ImageInfo: not the real platform, only what the general ledger calls.
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String imageNo;
    private String billNo;

    public ImageInfo() {
    }

    public ImageInfo(String billId, String imageNo) {
        this.billId = billId;
        this.imageNo = imageNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
