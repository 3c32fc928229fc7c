package com.fendarel.massage.massager.model;

import java.util.List;

/**
 * The program list of one language as HttpService.getSite returns it: the positions (buwei), the
 * hot plans the hot tab shows (fangan) and the help page address (detail).
 */
public class ProgramBean {

    public static class DataBean {
        private List<BuweiBean> buwei;
        private List<FangAnBean> fangan;
        private String detail;

        public List<BuweiBean> getBuwei() {
            return buwei;
        }

        public List<FangAnBean> getFangan() {
            return fangan;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * One body position: the server's id, its number 1..10 in nameFlag, and its pictures as
         * addresses (image, pasteimg) or, for the local list, as drawable ids (imgRes,
         * pasteimgRes).
         */
        public static class BuweiBean {
            private int id;
            private String language;
            private String name;
            private String nameFlag;
            private String image;
            private int imgRes;
            private String symptoms;
            private String pasteimg;
            private int pasteimgRes;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getLanguage() {
                return language;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getNameFlag() {
                return nameFlag;
            }

            public void setNameFlag(String nameFlag) {
                this.nameFlag = nameFlag;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public int getImgRes() {
                return imgRes;
            }

            public void setImgRes(int imgRes) {
                this.imgRes = imgRes;
            }

            public String getSymptoms() {
                return symptoms;
            }

            public void setSymptoms(String symptoms) {
                this.symptoms = symptoms;
            }

            public String getPasteimg() {
                return pasteimg;
            }

            public void setPasteimg(String pasteimg) {
                this.pasteimg = pasteimg;
            }

            public int getPasteimgRes() {
                return pasteimgRes;
            }

            public void setPasteimgRes(int pasteimgRes) {
                this.pasteimgRes = pasteimgRes;
            }
        }

        /**
         * One hot plan of the hot tab: the shared DIY programs of one position (buwei, its
         * number 1..10), with that position's name and picture.
         */
        public static class FangAnBean {
            private String name;
            private String buwei;
            private String image;

            public String getName() {
                return name;
            }

            public String getBuwei() {
                return buwei;
            }

            public String getImage() {
                return image;
            }
        }
    }
}
