package com.fendarel.massage.bean;

import com.fendarel.massage.massager.model.ProgramBean;

/**
 * A position picked for the massager. getId() is the position number 1..10 (the nameFlag the
 * commands take), getRefId() the program's own id on the server.
 */
public class PositionBean {
    private final int id;
    private final int refId;
    private final String name;
    private final String symptoms;
    private final String pasteimg;
    private final int pasteimgRes;

    public PositionBean(ProgramBean.DataBean.BuweiBean buwei) {
        id = Integer.parseInt(buwei.getNameFlag());
        refId = buwei.getId();
        name = buwei.getName();
        symptoms = buwei.getSymptoms();
        pasteimg = buwei.getPasteimg();
        pasteimgRes = buwei.getPasteimgRes();
    }

    public int getId() {
        return id;
    }

    public int getRefId() {
        return refId;
    }

    public String getName() {
        return name;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public String getPasteimg() {
        return pasteimg;
    }

    public int getPasteimgRes() {
        return pasteimgRes;
    }
}
