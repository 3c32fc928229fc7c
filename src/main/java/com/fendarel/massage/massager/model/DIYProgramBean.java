package com.fendarel.massage.massager.model;

import java.io.Serializable;
import java.util.List;

/**
 * A user-made (DIY) program as the server lists it: its steps (infos), the position it is for
 * (buwei, a decimal position number), its rank in the hot list (index), its author and use count.
 */
public class DIYProgramBean implements Serializable {
    private int id;
    private String name;
    private String buwei;
    private List<Info> infos;
    private int index;
    private String headimgurl;
    private String nickname;
    private int count;

    /** One step: waveform mode (1..8) for min minutes. JSON: {"mode":1,"min":5}. */
    public static class Info implements Serializable {
        private int mode;
        private int min;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getMin() {
            return min;
        }

        public void setMin(int min) {
            this.min = min;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuwei() {
        return buwei;
    }

    public void setBuwei(String buwei) {
        this.buwei = buwei;
    }

    public List<Info> getInfos() {
        return infos;
    }

    public void setInfos(List<Info> infos) {
        this.infos = infos;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
