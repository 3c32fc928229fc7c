package com.fendarel.massage.bean;

import java.util.List;

/**
 * Red-bag task list as the server answers it (parsed with Gson): today's tasks, the share video
 * link and the QR code image shown with it.
 */
public class TaskBean {

    private List<ReturnListBean> returnList;
    private String videoUrl;
    private String codeImage;

    public List<ReturnListBean> getReturnList() {
        return returnList;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCodeImage() {
        return codeImage;
    }

    /**
     * One task. type: 0 share, 1 massage. state for today: 0 not done, 1 done and its red packet
     * not claimed, 2 claimed. money is the reward shown on the row.
     */
    public static class ReturnListBean {
        private int id;
        private int type;
        private String name;
        private String money;
        private int state;

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getMoney() {
            return money;
        }

        public int getState() {
            return state;
        }
    }
}
