package com.fendarel.massage.bean;

/**
 * One rolling word of the massager screen, as getRollingWords returns it:
 * {"id": 1, "content": "..."}.
 */
public class ADBean {
    private int id;
    private String content;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
