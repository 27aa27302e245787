/*
 * Holds the local file to upload, plus the inherited connection values.
 */
package com.garnedor.msg.model;

import java.io.File;

public class MsgAttachmentSendBean extends BaseMsgBean {
    private File file;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
