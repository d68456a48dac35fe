package app.ui;

import helpers.MessageCatalog;

public abstract class StartupMessages {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        // Registers these strings with the catalog once, when the class first loads.
        MessageCatalog.register(new String[]{"ปุ่มพักเบรก / กลับจากพัก", "รายชื่อคนที่เข้างานแล้ววันนี้"});
    }
}
