package bg.renlalio.android.wallpapermanager.model;

import java.util.Date;

public class ImageItem {

    private String url;

    private String fileName;

    private String copyright;

    private Date date;

    private boolean valid;

    private String mimeType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Valid means url and fileName are both non-null and non-empty, which parseImages relies on to
     * drop entries lacking a start date or url.
     */
    public boolean isValid() {
        return url != null && !url.equals("") && fileName != null && !fileName.equals("");
    }

}
