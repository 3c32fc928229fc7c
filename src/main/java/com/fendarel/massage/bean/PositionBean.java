package com.fendarel.massage.bean;

import com.fendarel.massage.massager.model.ProgramBean;

/**
 * A position picked for the massager. getId() is the position number 1..10 (the nameFlag the
 * commands take), getRefId() the program's own id on the server.
 */
public class PositionBean extends ProgramBean.DataBean.BuweiBean {
    private int refId;

    public PositionBean(ProgramBean.DataBean.BuweiBean buwei) {
        setId(Integer.parseInt(buwei.getNameFlag()));
        setRefId(buwei.getId());
        setLanguage(buwei.getLanguage());
        setName(buwei.getName());
        setNameFlag(buwei.getNameFlag());
        setImage(buwei.getImage());
        setImgRes(buwei.getImgRes());
        setSymptoms(buwei.getSymptoms());
        setPasteimg(buwei.getPasteimg());
        setPasteimgRes(buwei.getPasteimgRes());
    }

    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }
}
